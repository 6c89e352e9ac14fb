/*
 * Retrofit endpoints, relative to the base URL set in AppModule, that return RxJava 2 types. init
 * and execute each emit one parsed body, while the event and diagnostics calls only complete or
 * fail.
 */
package com.raltetia.roktsdk.internal.api

import com.raltetia.roktsdk.internal.api.models.DiagnosticsRequest
import com.raltetia.roktsdk.internal.api.models.EventRequest
import com.raltetia.roktsdk.internal.api.models.ExecuteRequest
import com.raltetia.roktsdk.internal.api.models.InitResponse
import com.raltetia.roktsdk.internal.api.models.PlacementResponse
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

internal interface RoktAPI {
    @GET("init/{tagId}")
    fun init(@Path("tagId") tagId: String): Observable<InitResponse>

    @POST("execute")
    fun execute(@Body request: ExecuteRequest): Observable<PlacementResponse>

    @POST("events")
    fun postEvent(@Body event: EventRequest): Completable

    @POST("diagnostics")
    fun postDiagnostics(@Body diagnostics: DiagnosticsRequest): Completable

    @Streaming
    @GET
    fun getCustomFont(@Url url: String?): Observable<ResponseBody>
}
