/*
 * Per-placement state and events. The placement's view data is read once into properties, and each
 * offer gets an OfferViewModel wired back to onOfferResponse; button responses advance
 * currentOfferIndex and signal the views through LiveData. Every lifecycle step posts a named
 * event to the server, tagged with the execute id and the placement id. The execute id starts
 * empty, so setExecuteId must run before the first event is posted, or that event is sent without
 * it. Host callbacks fire on load and on unload.
 */
package com.raltetia.roktsdk.internal.viewmodel

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.raltetia.roktsdk.Rokt
import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.api.models.EventRequest
import com.raltetia.roktsdk.internal.api.models.PlacementResponse
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider
import com.raltetia.roktsdk.internal.util.ErrorHandler
import com.raltetia.roktsdk.internal.util.LinkClickHandler

/** The state and events of one placement, shown in a Widget or in the overlay activity. */
public class RoktWidgetViewModel internal constructor(
    private val placement: PlacementResponse,
    private val callback: Rokt.RoktCallback?,
    private val api: RoktAPI,
    private val schedulers: SchedulerProvider,
    internal val errorHandler: ErrorHandler,
    internal val linkClickHandler: LinkClickHandler,
) {
    private var executeId = ""
    /**
     * 0 is the first offer; a value equal to offerViewModels.size means the end message is
     * showing.
     */
    internal var currentOfferIndex = 0

    /**
     * Setting value on these LiveData objects must happen on the main thread. Observers only learn
     * that something changed and read the rest from this view model.
     */
    internal val offerChangedStatus = MutableLiveData<Unit>()
    internal val collapseEmbeddedStatus = MutableLiveData<Unit>()
    internal val configurationChangedStatus = MutableLiveData<Unit>()

    internal val placementBackgroundColor = placement.backgroundColor
    internal val placementPadding = placement.padding
    internal val embeddedMargin = placement.margin
    internal val titleViewData = placement.title
    internal val endMessageViewData = placement.endMessage
    /**
     * Every offer gets a reference to the same onOfferResponse, so a response on any offer
     * advances the same index.
     */
    internal val offerViewModels = placement.offers.map { OfferViewModel(it, errorHandler, ::onOfferResponse) }
    internal val footerViewModel = FooterViewModel(placement.footer, errorHandler, linkClickHandler)

    internal fun setExecuteId(executeId: String) {
        this.executeId = executeId
    }

    internal fun shouldShowEndMessage() = endMessageViewData != null

    internal fun closeButtonCircleVisibility() = if (titleViewData?.closeButtonCircleColor != null) View.VISIBLE else View.GONE

    internal fun onWidgetLoaded() {
        postEvent("Impression")
        callback?.onLoad()
    }

    internal fun onFirstUserInteraction() = postEvent("FirstUserInteraction")

    internal fun sendWidgetNotShowedEvent() = postEvent("NotShown")

    internal fun onDismiss() = postEvent("Dismiss")

    internal fun onFinish() = postEvent("Finish")

    internal fun sendUnloadCallback() {
        callback?.onUnload()
    }

    internal fun onConfigurationChanged() {
        configurationChangedStatus.value = Unit
    }

    /** The next offer shows, then the end message if there is one; past that, the widget collapses. */
    private fun onOfferResponse(positive: Boolean) {
        postEvent(if (positive) "PositiveResponse" else "NegativeResponse")
        currentOfferIndex += 1
        // With 2 offers and an end message, lastIndex is 2: responses move the index to 1, then to
        // 2 (the end message), and the widget collapses only after that. Without an end message
        // lastIndex is 1, and the second response collapses the widget.
        val lastIndex = if (shouldShowEndMessage()) offerViewModels.size else offerViewModels.lastIndex
        if (currentOfferIndex <= lastIndex) {
            offerChangedStatus.value = Unit
        } else {
            collapseEmbeddedStatus.value = Unit
        }
    }

    private fun postEvent(eventType: String) {
        // Fire-and-forget on io with errors swallowed, so a failed event is never seen by the
        // views.
        api.postEvent(EventRequest(executeId, placement.placementId, eventType))
            .subscribeOn(schedulers.io())
            .onErrorComplete()
            .subscribe()
    }
}
