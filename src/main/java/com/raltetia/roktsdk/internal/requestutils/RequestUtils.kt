/*
 * Small injectable helpers for request work: access to RxJava schedulers, a shared init flag, and
 * a fire-and-forget diagnostics call.
 */
package com.raltetia.roktsdk.internal.requestutils

import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.api.models.DiagnosticsRequest
import com.raltetia.roktsdk.internal.util.Constants
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton

internal class SchedulerProvider @Inject constructor() {
    fun io() = Schedulers.io()
    fun computation() = Schedulers.computation()
}

/** Whether init succeeded; a failed font download sets it back to false. */
@Singleton
internal class InitStatus @Inject constructor() {
    /**
     * Volatile because Rokt.init sets it on an io thread while other threads read it.
     */
    @Volatile
    private var initialised = false

    fun setInitialised(value: Boolean) {
        initialised = value
    }

    fun isInitialised() = initialised
}

internal class DiagnosticsRequestHandler @Inject constructor(
    private val api: RoktAPI,
    private val schedulers: SchedulerProvider,
) {
    fun postDiagnostics(errorType: Constants.DiagnosticsErrorType, message: String) {
        // Runs on io and swallows any failure with onErrorComplete, so a failed report is dropped
        // silently; errorType.name sends "FONT" or "VIEW".
        api.postDiagnostics(DiagnosticsRequest(errorType.name, message))
            .subscribeOn(schedulers.io())
            .onErrorComplete()
            .subscribe()
    }
}
