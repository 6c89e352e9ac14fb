/*
 * Drives the embedded placement into the example host's widget and checks the texts shown, the
 * events and callbacks sent, dimension reports, button layout, links, theming and bad input. Each
 * offer is a child of offers_container, and only the current one is VISIBLE. That is why the click
 * helper searches the visible child, while the layout test can still reach hidden offers by index.
 */
package com.raltetia.roktsdk

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetia.roktsdk.example.ExampleHostActivity
import com.raltetia.roktsdk.example.idleUntil
import com.raltetia.roktsdk.example.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A Widget populated through Rokt's execute. */
class WidgetTest : RoktTestBase() {
    private val firstTitle = "Save 20% on your next trip"
    private val secondTitle = "A free month of music"

    /**
     * single fails the test unless exactly one offer is visible.
     */
    private fun ExampleHostActivity.click(id: Int) {
        widget.findViewById<ViewGroup>(R.id.offers_container).let { offers ->
            (0 until offers.childCount).map { offers.getChildAt(it) }.single { it.visibility == View.VISIBLE }
        }.findViewById<View>(id).performClick()
        idleUntil { true }
    }

    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        // A lone ACTION_DOWN is enough for the SDK to count a first interaction, as the next test
        // shows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    @Test
    fun executePopulatesTheWidget() {
        init()
        val heights = mutableListOf<Int>()
        val margins = mutableListOf<List<Int>>()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Registered before populate so the first margin report is captured.
        host.widget.registerDimensionListener(object : RoktWidgetDimensionCallBack {
            override fun onHeightChanged(height: Int) { heights += height }
            override fun onWidthChanged(width: Int) {}
            override fun onMarginChanged(start: Int, top: Int, end: Int, bottom: Int) { margins += listOf(start, top, end, bottom) }
        })
        populate(host)

        val shown = shownTexts(host.widget)
        assertTrue(shown.containsAll(listOf(firstTitle, "Yes please", "Privacy policy", "Partner privacy")))
        // The second offer is present but not yet visible.
        assertFalse(shown.contains(secondTitle))
        // The first margin report is 4 on every side.
        assertEquals(listOf(4, 4, 4, 4), margins.first())
        assertTrue(heights.last() > 0)
        assertEquals(listOf("Impression"), events())
        assertEquals(listOf("load"), callbacks)
    }

    @Test
    fun eventsOfInteractionAndVisibility() {
        init()
        val host = populate()
        touch(host.widget)
        touch(host.widget)
        // Two touches give one FirstUserInteraction, so it is sent once per population.
        assertEquals(1, events().count { it == "FirstUserInteraction" })
        populate(host)
        touch(host.widget)
        // Populating again resets the count, so the third touch makes it 2.
        assertEquals(2, events().count { it == "FirstUserInteraction" })

        // This widget is never attached to a window. It is still populated, but NotShown is sent.
        val detached = Widget(host)
        execute(detached)
        idleUntil { detached.childCount > 0 }
        assertTrue(events().contains("NotShown"))

        // Built on the application context with no activity, this widget stays empty.
        val withoutActivity = Widget(app)
        execute(withoutActivity)
        idleUntil { false }
        assertEquals(0, withoutActivity.childCount)

        // An empty placement makes execute answer 500, and the widget stays empty.
        placement = ""
        val failed = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        populate(failed)
        assertEquals(0, failed.widget.childCount)
    }

    @Test
    fun responsesShowTheNextOfferThenTheEndMessage() {
        init()
        val host = populate()
        // The positive response on the first offer shows the second offer.
        host.click(R.id.positive_button)
        assertTrue(shownTexts(host.widget).contains(secondTitle))
        assertEquals("PositiveResponse", events().last())

        // A response on the last offer shows the end message when the placement has one.
        host.click(R.id.negative_button)
        assertTrue(shownTexts(host.widget).containsAll(listOf("Thank you", "Your choices were saved.")))
        assertEquals("NegativeResponse", events().last())
    }

    @Test
    fun lastResponseWithoutEndMessageCollapsesAndDoubleClickCountsOnce() {
        init()
        // Deletes from the "endMessage" key to the end of that line, so the placement has no end
        // message.
        placement = placement.replace(Regex("\"endMessage\".*\n"), "")
        val host = populate()
        val positive = host.widget.findViewById<View>(R.id.positive_button)
        positive.performClick()
        // Both clicks land before the looper runs, yet only one PositiveResponse is sent and the
        // view moves on one offer only.
        positive.performClick()
        idleUntil { true }
        assertEquals(1, events().count { it == "PositiveResponse" })
        assertTrue(shownTexts(host.widget).contains(secondTitle))

        host.click(R.id.positive_button)
        // Robolectric draws no frame for the collapse's invalidate alone; a layout pass stands in for it.
        host.widget.requestLayout()
        idleUntil { true }
        // Once the last offer is answered with no end message, the widget empties, its top margin
        // drops to 0 and unload is called.
        assertEquals(0, host.widget.childCount)
        assertEquals(0, (host.widget.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(listOf("load", "unload"), callbacks)
    }

    @Test
    fun buttonLayoutFollowsTheOfferCodes() {
        init()
        // Each pair is (positiveButtonFirst, buttonsStacked), one per offer, covering all four
        // combinations.
        val codes = listOf(true to true, false to true, true to false, false to false)
        val offers = codes.joinToString(",") { (positiveFirst, stacked) ->
            """{"title":{"text":"t"},"content":{"text":"c"},"positiveButton":{"text":"p"},"negativeButton":{"text":"n"},
               "positiveButtonFirst":$positiveFirst,"buttonsStacked":$stacked}"""
        }
        placement = """{"placementId":"p","targetElement":"RoktEmbedded1","overlay":false,"offers":[$offers]}"""
        val offerViews = populate().widget.findViewById<ViewGroup>(R.id.offers_container)

        codes.forEachIndexed { index, (positiveFirst, stacked) ->
            val buttons = offerViews.getChildAt(index).findViewById<View>(R.id.positive_button).parent as LinearLayout
            assertEquals(if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, buttons.orientation)
            // For example, the second pair (false, true) gives a VERTICAL row with the negative
            // button first.
            assertEquals(if (positiveFirst) R.id.positive_button else R.id.negative_button, buttons.getChildAt(0).id)
        }
    }

    @Test
    fun footerLinkOpensTheBrowser() {
        init()
        val host = populate()
        host.widget.findViewById<View>(R.id.partner_privacy_policy).performClick()
        // The link handler started an ACTION_VIEW activity from the host, which Robolectric
        // records instead of opening.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/partner", intent.dataString)
    }

    @Test
    fun themeColoursFontsAndBadValues() {
        init("/fonts/dejavu" to "DejaVuSans")
        val host = populate()
        RuntimeEnvironment.setQualifiers("+night")
        host.widget.dispatchConfigurationChanged(host.resources.configuration)
        // The night-mode colour, which the placement string replaced below also contains.
        assertEquals(0xFF202124.toInt(), (host.widget.background as ColorDrawable).color)

        val title = host.widget.findViewById<TextView>(R.id.offer_title)
        // The title uses the font downloaded at init under the name given there.
        assertEquals("DejaVuSans", shadowOf(title.typeface).fontDescription.familyName)

        placement = placement.replace("#FFF4F1EA", "nonsense").replace("#FF202124", "nonsense")
        val bad = populate()
        assertNull(bad.widget.background)
        // single also proves that the first populate sent no diagnostic.
        assertTrue(requests("/diagnostics").single().contains("\"errorType\":\"VIEW\""))
    }
}
