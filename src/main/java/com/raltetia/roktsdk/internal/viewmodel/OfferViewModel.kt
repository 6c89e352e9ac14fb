/*
 * Holds one offer's view data and layout flags, and forwards a positive or negative button click
 * to the callback supplied by the parent widget view model, which advances the placement.
 */
package com.raltetia.roktsdk.internal.viewmodel

import androidx.lifecycle.ViewModel
import com.raltetia.roktsdk.internal.util.ErrorHandler
import com.raltetia.roktsdk.internal.viewdata.OfferViewData

/** One offer; a response is handed to [onResponse] (true for positive). */
internal class OfferViewModel(
    val offerViewData: OfferViewData,
    val errorHandler: ErrorHandler,
    private val onResponse: (positive: Boolean) -> Unit,
) : ViewModel() {
    val isPositiveButtonFirst get() = offerViewData.positiveButtonFirst
    val isButtonsStacked get() = offerViewData.buttonsStacked

    fun onPositiveClicked() = onResponse(true)

    fun onNegativeClicked() = onResponse(false)
}
