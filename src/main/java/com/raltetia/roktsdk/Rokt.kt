/*
 * Entry point the host calls. init reads the server address from the application meta-data, builds
 * the Dagger app component and asks the server for init data on the io scheduler. execute then
 * sends a request for each view name and, on the main thread, stores the placement under a fresh
 * execute id before it either starts the overlay activity or populates the named Widget. The
 * overlay and the widget are built later and find their placement through that stored entry, so
 * the entry must exist before they are created. execute needs only the component that init built;
 * it does not wait for the init call to answer.
 */
package com.raltetia.roktsdk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.raltetia.roktsdk.internal.api.models.ExecuteRequest
import com.raltetia.roktsdk.internal.api.models.PlacementResponse
import com.raltetia.roktsdk.internal.dagger.app.AppComponent
import com.raltetia.roktsdk.internal.dagger.app.AppModule
import com.raltetia.roktsdk.internal.dagger.app.DaggerAppComponent
import com.raltetia.roktsdk.internal.overlay.OverlayActivity
import com.raltetia.roktsdk.internal.overlay.RoktOverlayActivity
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.UUID

/** The host's start: [init] once, then [execute] for each placement. */
public object Rokt {
    /** The application meta-data that holds the server address. */
    public const val SERVER_URL_KEY: String = "com.raltetia.roktsdk.SERVER_URL"
    private const val TAG = "ROKTSDK"

    /**
     * Null until init runs, and execute does nothing while it is null. A later init replaces it.
     */
    internal var appComponent: AppComponent? = null
    /**
     * Keyed by execute id. WidgetModule reads it with getValue, so an id must be stored here
     * before a component is built for it. Entries are written on the main thread.
     */
    internal val executeResults = mutableMapOf<String, ExecuteResult>()
    private var tagId = ""

    internal class ExecuteResult(val placement: PlacementResponse, val callback: RoktCallback?)

    public interface RoktCallback {
        public fun onLoad()

        public fun onUnload()
    }

    /** Builds the app component, calls the server's init and downloads the fonts that it lists. */
    public fun init(roktTagId: String, context: Context) {
        val appContext = context.applicationContext
        // A missing meta-data bundle or key gives null, and checkNotNull then throws
        // IllegalStateException to the caller before any state changes.
        val serverUrl = appContext.packageManager
            .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(SERVER_URL_KEY)
        checkNotNull(serverUrl) { "The application meta-data $SERVER_URL_KEY is missing" }
        tagId = roktTagId
        val component = DaggerAppComponent.builder().appModule(AppModule(appContext, serverUrl)).build()
        appComponent = component
        // There is no observeOn, so the success and error handlers run on an io thread.
        component.api().init(roktTagId)
            .subscribeOn(component.schedulers().io())
            .subscribe(
                {
                    component.initStatus().setInitialised(true)
                    component.fontManager().downloadFonts(it.fonts)
                },
                { component.logger().log(TAG, "init failed: $it") },
            )
    }

    /**
     * Asks the server for the placement of [viewName]. An embedded placement populates the
     * placeholder that it names, an overlay placement starts the overlay activity.
     */
    public fun execute(
        viewName: String,
        attributes: Map<String, String>,
        placeholders: Map<String, WeakReference<Widget>>,
        callback: RoktCallback? = null,
    ) {
        val component = appComponent ?: return
        val context = component.context()
        // Network work runs on io. Results come back on the main executor because starting an
        // activity and adding views must happen there.
        component.api().execute(ExecuteRequest(tagId, viewName, attributes))
            .subscribeOn(component.schedulers().io())
            .observeOn(Schedulers.from(ContextCompat.getMainExecutor(context)))
            .subscribe(
                { placement ->
                    val executeId = UUID.randomUUID().toString()
                    // Stored before the activity starts or the widget populates, because both look
                    // the result up by this id.
                    executeResults[executeId] = ExecuteResult(placement, callback)
                    if (placement.overlay) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application
                        // context, not an activity.
                        context.startActivity(
                            Intent(context, RoktOverlayActivity::class.java)
                                .putExtra(OverlayActivity.EXECUTE_ID_KEY, executeId)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } else {
                        // A null targetElement, a name that is not in placeholders, or a widget
                        // that was already collected leaves nothing shown, though the result stays
                        // stored.
                        placeholders[placement.targetElement]?.get()?.populateWidget(executeId)
                    }
                },
                { component.logger().log(TAG, "execute failed: $it") },
            )
    }

    internal fun isExecuteSuccess(executeId: String) = executeId in executeResults
}
