/*
 * Shows one view at a time from an ordered list of weakly held views, and animates each switch and
 * the widget's closing. currentIndex is the shared state: showFirstView resets it to 0,
 * showNextView advances it, and showViewAtIndex sets it directly. Each change opens a delayed
 * transition on the parent first and then edits visibility or bounds, so the transition framework
 * animates those edits. Views that have been garbage collected are skipped silently.
 */
package com.raltetia.roktsdk.internal.util

import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.raltetia.roktsdk.internal.dagger.widget.WidgetScope
import java.lang.ref.WeakReference
import javax.inject.Inject

@WidgetScope
internal class WidgetAnimator @Inject constructor() {

    /**
     * Index into viewList of the view currently shown; it may point past the end, which shows
     * nothing.
     */
    private var currentIndex: Int = 0
    private var viewList = ArrayList<WeakReference<View>>()

    internal fun addView(offer: WeakReference<View>) {
        viewList.add(offer)
    }

    internal fun showFirstView(
        parentLayout: ViewGroup,
        otherViews: List<View>? = null,
        onEnd: (() -> Unit)? = null,
    ) {
        // Unlike showViewAtIndex, this hides no views and only makes the first one visible.
        currentIndex = 0
        TransitionManager.beginDelayedTransition(
            parentLayout,
            showNextOfferAnimation(onEnd),
        )
        showCurrentView()
        otherViews?.forEach {
            it.visibility = View.VISIBLE
        }
    }

    internal fun showNextView(parentLayout: ViewGroup, onEnd: (() -> Unit)? = null) {
        currentIndex += 1
        // Past the last view, every view is hidden and none is shown, since getView returns null.
        showViewAtIndex(currentIndex, parentLayout, onEnd)
    }

    internal fun animateWidgetClose(
        parentLayout: ViewGroup,
        onEnd: (() -> Unit)? = null,
    ) {
        TransitionManager.beginDelayedTransition(
            parentLayout,
            widgetCloseAnimation(onEnd),
        )
        // Collapsing the bottom edge to 0 gives ChangeBounds a height change to animate alongside
        // the fade.
        parentLayout.bottom = 0
    }

    internal fun showViewAtIndex(index: Int, parentLayout: ViewGroup, onEnd: (() -> Unit)? = null) {
        currentIndex = index
        TransitionManager.beginDelayedTransition(
            parentLayout,
            showNextOfferAnimation(onEnd),
        )
        hideAllViews()
        showCurrentView()
    }

    /**
     * Returns null both for an index at or beyond the list size and for a view that has been
     * collected.
     */
    internal fun getView(index: Int) = if (index < viewList.size) viewList[index].get() else null

    private fun showCurrentView() {
        getView(currentIndex)?.visibility = View.VISIBLE
    }

    private fun hideAllViews() {
        viewList.forEach {
            it.get()?.visibility = View.GONE
        }
    }

    private fun showNextOfferAnimation(onEnd: (() -> Unit)? = null): TransitionSet {
        val transitionSet = TransitionSet()
        transitionSet.addTransition(Fade())
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                // onEnd fires only on normal completion; a cancelled transition never calls it.
                onEnd?.invoke()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })
        return transitionSet
    }

    private fun widgetCloseAnimation(onEnd: (() -> Unit)? = null): TransitionSet {
        val transitionSet = TransitionSet()
        transitionSet.addTransition(Fade())
        // Adds bounds animation to the fade, which the view-switching transition does not use.
        transitionSet.addTransition(ChangeBounds())
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                onEnd?.invoke()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })
        return transitionSet
    }
}
