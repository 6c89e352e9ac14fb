/*
 * Lays out a pair of offer buttons in one of four arrangements chosen from an OfferViewModel, then
 * styles them and wires their clicks back to the model. Margin settings are read from XML
 * attributes at construction. When enabled, the extra horizontal margin is added to the view's own
 * layout params before the chosen button layout is inflated into it. After binding, a posted task
 * equalizes the two buttons' heights once they have been measured. setOfferButtonViewModel is the
 * single entry point and needs this view's layout params to be LinearLayout.LayoutParams.
 */
package com.raltetia.roktsdk.internal.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import androidx.lifecycle.viewModelScope

import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.internal.util.setButtonStyle
import com.raltetia.roktsdk.internal.util.throttleFirst
import com.raltetia.roktsdk.internal.viewmodel.OfferViewModel

import kotlinx.coroutines.CoroutineScope

import kotlin.reflect.KFunction

internal class OfferButtonLayoutView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * The margin is captured on first access, which happens in applyMarginParams, so later calls
     * add to the original margin rather than to an already enlarged one. The cast requires the
     * params to be LinearLayout.LayoutParams.
     */
    private val initialMarginStart: Int by lazy {
        (layoutParams as LinearLayout.LayoutParams).marginStart
    }
    private val initialMarginEnd: Int by lazy {
        (layoutParams as LinearLayout.LayoutParams).marginEnd
    }

    private val shouldAddHorizontalMargins: Boolean
    private val additionalHorizontalMargin: Int

    init {
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.OfferButtonLayoutView,
            0,
            0
        )
        // Both attributes are optional: if they are missing, no extra margin is added and the
        // offset is zero.
        shouldAddHorizontalMargins = attributes.getBoolean(R.styleable.OfferButtonLayoutView_addHorizontalMargins, false)
        additionalHorizontalMargin = attributes.getDimensionPixelOffset(
            R.styleable.OfferButtonLayoutView_additionalHorizontalMargin,
            0
        )
        // The TypedArray is recycled after both values are read and must not be accessed
        // afterwards.
        attributes.recycle()
    }

    fun setOfferButtonViewModel(offerViewModel: OfferViewModel) {
        // The buttons exist only after this inflation, so the findViewById calls below must follow
        // it, and each of the four layouts must define both button ids.
        useProperLayoutForLayoutCode(offerViewModel.isPositiveButtonFirst, offerViewModel.isButtonsStacked)

        val positiveButton: Button = findViewById(R.id.positive_button)
        positiveButton.setClickListenerThrottled(coroutineScope = offerViewModel.viewModelScope, offerViewModel::onPositiveClicked)
        positiveButton.setButtonStyle(
            buttonStyle = offerViewModel.offerViewData.positiveButton,
            errorHandler = offerViewModel.errorHandler
        )

        val negativeButton: Button = findViewById(R.id.negative_button)
        negativeButton.setClickListenerThrottled(coroutineScope = offerViewModel.viewModelScope, offerViewModel::onNegativeClicked)
        negativeButton.setButtonStyle(
            buttonStyle = offerViewModel.offerViewData.negativeButton,
            errorHandler = offerViewModel.errorHandler
        )

        positiveButton.post {
            // This is a workaround for Button's inconsistent padding. Some buttons might have
            // larger heights, probably due to their _internal_ padding.
            // Matching them by setting a fixed height is currently the only way of making them
            // equal.
            if (positiveButton.height != negativeButton.height) {
                // Heights differ inside this branch, so the fallback picks the negative button
                // only when it is the taller one. For example, a positive height of 120 px and a
                // negative height of 96 px sets both to 120.
                val tallerButton = positiveButton.takeIf { it.height > negativeButton.height } ?: negativeButton
                val toHeight = tallerButton.height

                positiveButton.layoutParams = positiveButton.layoutParams.apply { height = toHeight }
                negativeButton.layoutParams = negativeButton.layoutParams.apply { height = toHeight }
            }
        }
    }

    private fun Button.setClickListenerThrottled(coroutineScope: CoroutineScope, destinationFunction: KFunction<Unit>) {
        val destinationFunctionThrottled = throttleFirst(
            coroutineScope = coroutineScope,
            destinationFunction = destinationFunction
        )
        // The throttled wrapper is built once per button and reused for every click on that
        // button.
        setOnClickListener { destinationFunctionThrottled() }
    }

    private fun useProperLayoutForLayoutCode(positiveButtonFirst: Boolean, buttonsStacked: Boolean) {
        // Stacking is checked before order. For example, stacked buttons with the positive button
        // not first give the vertical layout with the negative button on top.
        when {
            buttonsStacked && positiveButtonFirst -> useVerticalLayoutWithPositiveTop()
            buttonsStacked -> useVerticalLayoutWithNegativeTop()
            positiveButtonFirst -> useHorizontalLayoutWithPositiveLeft()
            else -> useHorizontalLayoutWithNegativeLeft()
        }
    }

    private fun useHorizontalLayoutWithPositiveLeft() {
        applyMarginParams()
        inflate(context, R.layout.rokt_v_buttons_horizontal_positive_left, this)
    }

    private fun useHorizontalLayoutWithNegativeLeft() {
        applyMarginParams()
        inflate(context, R.layout.rokt_v_buttons_horizontal_negative_left, this)
    }

    private fun useVerticalLayoutWithPositiveTop() {
        applyMarginParams()
        inflate(context, R.layout.rokt_v_buttons_vertical_positive_top, this)
    }

    private fun useVerticalLayoutWithNegativeTop() {
        applyMarginParams()
        inflate(context, R.layout.rokt_v_buttons_vertical_negative_top, this)
    }

    private fun applyMarginParams() {
        if (shouldAddHorizontalMargins) {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                // For example, an initial start margin of 16 px plus an additional 8 px gives 24
                // px, and a repeated call still gives 24 because the initial value is cached.
                marginStart = initialMarginStart + additionalHorizontalMargin
                marginEnd = initialMarginEnd + additionalHorizontalMargin
            }
        }
    }
}
