/*
 * Dagger graph for one shown placement, built on top of AppComponent. WidgetModule turns an
 * execute id into a RoktWidgetViewModel from the result that Rokt.execute stored. The component
 * then injects that view model into a Widget or into the overlay activity.
 */
package com.raltetia.roktsdk.internal.dagger.widget

import android.content.Context
import com.raltetia.roktsdk.Rokt
import com.raltetia.roktsdk.Widget
import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.dagger.app.AppComponent
import com.raltetia.roktsdk.internal.overlay.OverlayActivity
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider
import com.raltetia.roktsdk.internal.util.ErrorHandler
import com.raltetia.roktsdk.internal.util.LinkClickHandler
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Scope

/**
 * Scoping the provider to this annotation gives one view model per WidgetComponent, shared by
 * every injection from that component.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class WidgetScope

@WidgetScope
@Component(dependencies = [AppComponent::class], modules = [WidgetModule::class])
internal interface WidgetComponent {
    fun inject(widget: Widget)
    fun inject(activity: OverlayActivity)
}

/** Builds the view model from what the execute call [executeId] brought; [context] opens links. */
@Module
internal class WidgetModule(private val context: Context, private val executeId: String) {
    @Provides
    @WidgetScope
    fun provideRoktWidgetViewModel(
        api: RoktAPI,
        schedulers: SchedulerProvider,
        diagnosticsRequestHandler: DiagnosticsRequestHandler,
    ): RoktWidgetViewModel {
        // getValue throws NoSuchElementException for an id that Rokt.execute never stored. The
        // execute id is not passed to the view model here; setExecuteId has to be called
        // separately, and until then its events carry an empty id.
        val result = Rokt.executeResults.getValue(executeId)
        return RoktWidgetViewModel(
            result.placement,
            result.callback,
            api,
            schedulers,
            ErrorHandler(diagnosticsRequestHandler),
            LinkClickHandler(context),
        )
    }
}
