/*
 * Runs the overlay placement end to end. Execute asks for an activity, which Robolectric only
 * records, so startOverlay takes the recorded intent and builds the activity from it. Each test
 * then reads the texts in the window and the events and callbacks recorded by RoktTestBase.
 */
package com.raltetia.roktsdk

import android.content.Intent
import android.view.View
import com.raltetia.roktsdk.example.idleUntil
import com.raltetia.roktsdk.example.shownTexts
import com.raltetia.roktsdk.internal.overlay.OverlayActivity
import com.raltetia.roktsdk.internal.overlay.RoktOverlayActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** An overlay placement executed through Rokt. */
class OverlayTest : RoktTestBase() {
    private fun startOverlay(): ActivityController<RoktOverlayActivity> {
        init()
        Rokt.execute("overlay", emptyMap(), emptyMap(), callback)
        // peek does not consume the intent, so the nextStartedActivity call below still gets it.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // setup drives the activity through create, start and resume.
        val controller = Robolectric.buildActivity(RoktOverlayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleUntil { true }
        return controller
    }

    /**
     * Reading from the decor view covers the whole window.
     */
    private fun ActivityController<RoktOverlayActivity>.shown() = shownTexts(get().window.decorView)

    @Test
    fun executeStartsTheOverlayAndCloseDismissesIt() {
        placement = File("example/overlay.json").readText()
        val overlay = startOverlay()
        assertTrue(overlay.shown().containsAll(listOf("Offers for you", "Upgrade to a window seat", "Upgrade")))
        assertEquals(View.VISIBLE, overlay.get().findViewById<View>(R.id.imgCloseButtonBackground).visibility)

        // Closing only finishes the activity. Dismiss and unload are checked after the remaining
        // lifecycle below has run.
        overlay.get().findViewById<View>(R.id.close).performClick()
        assertTrue(overlay.get().isFinishing)
        overlay.pause().stop().destroy()
        assertEquals(listOf("Impression", "Dismiss"), events())
        assertEquals(listOf("load", "unload"), callbacks)
    }

    @Test
    fun recreationKeepsTheOfferAndAnUnknownIdFinishes() {
        // The default placement, embedded.json, is turned into an overlay by flipping its flag.
        placement = placement.replace("\"overlay\": false", "\"overlay\": true")
        val overlay = startOverlay()
        // The positive response moves on to the second offer before recreation.
        overlay.get().findViewById<View>(R.id.positive_button).performClick()
        idleUntil { true }
        overlay.recreate()
        idleUntil { true }
        assertTrue(overlay.shown().contains("A free month of music"))
        assertFalse(overlay.shown().contains("Save 20% on your next trip"))
        // Recreation keeps the current offer and does not send a second Impression.
        assertEquals(1, events().count { it == "Impression" })

        // An execute id with no known execution makes the activity finish as soon as it is
        // created.
        val intent = Intent(app, RoktOverlayActivity::class.java).putExtra(OverlayActivity.EXECUTE_ID_KEY, "unknown")
        assertTrue(Robolectric.buildActivity(RoktOverlayActivity::class.java, intent).create().get().isFinishing)
    }
}
