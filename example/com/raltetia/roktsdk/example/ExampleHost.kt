/*
 * Drives the SDK end to end under Robolectric as a host app would. It sets the server address in
 * the app's meta-data, starts an activity that holds a Widget placeholder, calls Rokt.init, and
 * then calls Rokt.execute for an embedded placement and an overlay placement. Between steps,
 * idleUntil pumps the main looper while the network calls run on other threads, shownTexts
 * collects what each screen shows, and screenshot writes each screen to a PNG. pointAtServer must
 * run before Rokt.init, which reads the address, and the overlay activity is built by hand from
 * the intent that execute started.
 */
package com.raltetia.roktsdk.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.Rokt
import com.raltetia.roktsdk.Widget
import com.raltetia.roktsdk.internal.overlay.RoktOverlayActivity
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The example host app's screen: a layout that holds a Widget placeholder. */
class ExampleHostActivity : Activity() {
    /**
     * Set in onCreate, so it can be read only after the activity is set up; the test hands it to
     * Rokt.execute as the placeholder.
     */
    lateinit var widget: Widget

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widget = Widget(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = "Example host" })
        layout.addView(widget, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(layout)
    }
}

/** Sets the server address as a host app's manifest meta-data would. */
fun pointAtServer(url: String) {
    // Rokt.init reads the address from the application info's meta-data, so this has to run before
    // Rokt.init; it replaces the whole meta-data bundle.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
        Bundle().apply { putString(Rokt.SERVER_URL_KEY, url) }
}

/** Runs the main looper until [condition] holds (false after about 10 s), then lets transitions end. */
fun idleUntil(condition: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    // 200 passes with a 50 ms sleep each give the limit of roughly 10 s. The sleep lets work on
    // background threads, such as network calls, finish, because idling the main looper does not
    // wait for it.
    repeat(200) {
        looper.idle()
        if (condition()) {
            // Advancing the clock by a second runs delayed main-thread work posted by the step
            // that made the condition true.
            looper.idleFor(Duration.ofSeconds(1))
            return true
        }
        Thread.sleep(50)
    }
    return false
}

/** The texts of the TextViews (buttons too) that show under [view]. */
fun shownTexts(view: View): List<String> = when {
    // isShown is false when the view or any ancestor is not visible or the view is detached, so
    // hidden branches are skipped; a Button is a TextView and is caught by the next case.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The example host: run with the stand-in server up (see README). Calls the real init and execute, prints
 * what the widget and the overlay show, and writes their screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The rokt.server system property overrides the default address.
        pointAtServer(System.getProperty("rokt.server", "http://localhost:8099/"))
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val callback = object : Rokt.RoktCallback {
            override fun onLoad() = println("host: placement loaded")
            override fun onUnload() = println("host: placement unloaded")
        }

        Rokt.init("example-tag", host)
        // Any file in the app's files directory is taken as a downloaded font. If init fails, the
        // wait just ends after about 10 s and the result is not checked.
        idleUntil { app.fileList().isNotEmpty() }
        println("host: fonts downloaded: ${app.fileList().toList()}")

        // The key must equal the placement's targetElement, or the widget stays empty and the next
        // check throws IllegalStateException.
        Rokt.execute("embedded", mapOf("email" to "jenny@example.com"), mapOf("RoktEmbedded1" to WeakReference(host.widget)), callback)
        check(idleUntil { host.widget.childCount > 0 }) { "the widget was not populated" }
        println("widget shows: ${shownTexts(host.widget)}")
        screenshot(host.widget, "example-widget.png")

        Rokt.execute("overlay", emptyMap(), emptyMap(), callback)
        check(idleUntil { shadowOf(app).peekNextStartedActivity() != null }) { "the overlay was not started" }
        // Robolectric only records the started intent, so the overlay activity is built from that
        // intent by hand, which keeps the execute id extra it needs.
        val overlay = Robolectric.buildActivity(RoktOverlayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleUntil { true }
        val overlayView = overlay.get().window.decorView
        println("overlay shows: ${shownTexts(overlayView)}")
        screenshot(overlayView, "example-overlay.png")
        overlay.get().findViewById<View>(R.id.close).performClick()
        // Ending the lifecycle lets the activity's teardown run before the test finishes.
        overlay.pause().stop().destroy()
        idleUntil { true }
    }

    private fun screenshot(view: View, name: String) {
        // A view that was never laid out has zero width or height, and createBitmap throws for
        // that. NATIVE graphics mode makes draw produce real pixels. The target directory must
        // already exist.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
