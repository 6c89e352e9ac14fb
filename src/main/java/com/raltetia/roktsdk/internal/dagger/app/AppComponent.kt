/*
 * Dagger graph for one Rokt.init. AppModule supplies the application context and a RoktAPI built
 * by Retrofit, and Dagger builds the classes that have @Inject constructors itself. The
 * Singleton-scoped bindings, the API and InitStatus, are shared for the component's lifetime, so
 * each call of initStatus() returns the same object.
 */
package com.raltetia.roktsdk.internal.dagger.app

import android.content.Context
import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler
import com.raltetia.roktsdk.internal.requestutils.InitStatus
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider
import com.raltetia.roktsdk.internal.util.FontManager
import com.raltetia.roktsdk.internal.util.Logger
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Built by Rokt.init; what it provides here is what Rokt and the widget component use. */
@Singleton
@Component(modules = [AppModule::class])
internal interface AppComponent {
    /**
     * These provision methods are also the only app bindings that WidgetComponent, which depends
     * on this component, can reach.
     */
    fun context(): Context
    fun api(): RoktAPI
    fun schedulers(): SchedulerProvider
    fun logger(): Logger
    fun initStatus(): InitStatus
    fun fontManager(): FontManager
    fun diagnosticsRequestHandler(): DiagnosticsRequestHandler
}

/** [baseUrl] is the server address, a setting that Rokt.init reads. */
@Module
internal class AppModule(private val context: Context, private val baseUrl: String) {
    @Provides
    fun provideContext(): Context = context

    @Provides
    @Singleton
    fun provideRoktAPI(): RoktAPI = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(RoktAPI::class.java)
}
