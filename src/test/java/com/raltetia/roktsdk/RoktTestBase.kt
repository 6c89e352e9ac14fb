/*
 * Before each test, a MockWebServer answers by path and the SDK is pointed at it. Init gets the
 * fonts from the last init call; execute gets placement, or a 500 when placement is empty;
 * /fonts/missing gets a 404; other font paths get the font file; everything else gets an empty
 * 200. Every request is recorded as its path and body. RxJava's io work runs on the test thread,
 * so a call's requests are recorded by the time it returns.
 */
package com.raltetia.roktsdk

import com.raltetia.roktsdk.example.ExampleHostActivity
import com.raltetia.roktsdk.example.idleUntil
import com.raltetia.roktsdk.example.pointAtServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A local server in place of the ad service; requests run on the test's thread. */
@RunWith(RobolectricTestRunner::class)
abstract class RoktTestBase {
    private val server = MockWebServer()
    /**
     * Synchronized because the dispatcher runs on the server's threads while the test thread reads
     * the list.
     */
    private val received = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Comma-joined JSON items. When empty, init answers with an empty fonts array.
     */
    private var initFonts = ""
    val app get() = RuntimeEnvironment.getApplication()
    val fontFile = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
    /**
     * Read on each request, so a test can change it between executes.
     */
    var placement = File("example/embedded.json").readText()
    val callbacks = mutableListOf<String>()
    val callback = object : Rokt.RoktCallback {
        override fun onLoad() { callbacks += "load" }
        override fun onUnload() { callbacks += "unload" }
    }

    @Before
    fun startServer() {
        // With trampoline, scheduled work runs immediately on the thread that schedules it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Entries read like "/events {…}", which lets requests() match them by path
                // prefix.
                received += "$path ${request.body.readUtf8()}"
                return when {
                    path.startsWith("/init/") -> MockResponse().setBody("""{"fonts":[$initFonts]}""")
                    path == "/execute" && placement.isEmpty() -> MockResponse().setResponseCode(500)
                    path == "/execute" -> MockResponse().setBody(placement)
                    path.startsWith("/fonts/missing") -> MockResponse().setResponseCode(404)
                    path.startsWith("/fonts/") -> MockResponse().setBody(Buffer().write(fontFile.readBytes()))
                    else -> MockResponse()
                }
            }
        }
        server.start()
        pointAtServer(server.url("/").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
        // The reset restores the default schedulers for the next test.
        RxJavaPlugins.reset()
    }

    /** Init with the fonts listed as (path on this server, name). */
    fun init(vararg fonts: Pair<String, String>) {
        // For example, "/fonts/a" to "FontA" becomes a fontUrl with the server's absolute URL for
        // /fonts/a, while a blank path gives fontUrl "".
        initFonts = fonts.joinToString(",") { (path, name) ->
            val url = if (path.isBlank()) "" else server.url(path).toString()
            """{"fontUrl":"$url","fontName":"$name"}"""
        }
        Rokt.init("tag", app)
    }

    fun requests(prefix: String) = received.filter { it.startsWith(prefix) }

    /**
     * Yields the first eventType of each /events body. The !! fails the test if a body has none.
     */
    fun events() = requests("/events").map { Regex("\"eventType\":\"(\\w+)\"").find(it)!!.groupValues[1] }

    /** Executes [placement] into a new host's Widget and runs the main looper until it shows. */
    fun populate(host: ExampleHostActivity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()): ExampleHostActivity {
        // The default host is a fresh activity that setup has taken to resumed.
        execute(host.widget)
        idleUntil { host.widget.childCount > 0 }
        return host
    }

    fun execute(widget: Widget) {
        // The "RoktEmbedded1" key must match the placement's targetElement.
        Rokt.execute("embedded", emptyMap(), mapOf("RoktEmbedded1" to WeakReference(widget)), callback)
    }
}
