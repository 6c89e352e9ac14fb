/*
 * Overlay screen for an overlay placement: it inflates its own layout as the root view, paints it
 * with the placement's background colour, and repaints it on configuration changes.
 */
package com.raltetia.roktsdk.internal.overlay

import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.internal.util.setBackgroundColorMap

/** The overlay activity that Rokt.execute starts for an overlay placement. */
internal class RoktOverlayActivity : OverlayActivity() {
    override fun setRootView() {
        mRootView = layoutInflater.inflate(R.layout.rokt_a_overlay, null)
        setContentView(mRootView)
        onConfigurationChange()
    }

    /** The screen around the placement takes the placement's background too. */
    override fun onConfigurationChange() {
        // Reading the theme again here picks the dark or light colour anew after a night-mode
        // switch.
        setBackgroundColorMap(mRootView, roktWidgetViewModel.placementBackgroundColor, roktWidgetViewModel.errorHandler)
    }
}
