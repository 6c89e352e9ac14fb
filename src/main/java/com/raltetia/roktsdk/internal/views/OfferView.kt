/*
 * Builds one offer's view and adds it to the container. The texts pass through setTextViewData
 * first, and only then are the content's URL spans swapped, because the swap works on the styled
 * result. applyTexts reruns the whole sequence on every configurationChangedStatus emission, so
 * each restyle gets fresh clickable links. The same view model is then handed to the button row.
 */
package com.raltetia.roktsdk.internal.views

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.LiveData
import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.internal.util.ErrorHandler
import com.raltetia.roktsdk.internal.util.LinkClickHandler
import com.raltetia.roktsdk.internal.util.setTextViewData
import com.raltetia.roktsdk.internal.viewmodel.OfferViewModel

/**
 * Inflates [layout] into [container], hidden, with the offer's texts (styled again on each
 * configuration change) and buttons. Links in the content open through [linkClickHandler].
 */
internal fun setupOfferView(
    container: ViewGroup,
    @LayoutRes layout: Int,
    offerViewModel: OfferViewModel,
    errorHandler: ErrorHandler,
    linkClickHandler: LinkClickHandler,
    configurationChangedStatus: LiveData<Unit>,
): View? {
    // With attachToRoot false, the container only supplies layout params. The view is added at the
    // end, once it is filled and set GONE.
    val offerView = LayoutInflater.from(container.context).inflate(layout, container, false)
    val title = offerView.findViewById<TextView>(R.id.offer_title)
    val content = offerView.findViewById<TextView>(R.id.offer_content)
    val applyTexts = {
        title.setTextViewData(offerViewModel.offerViewData.title, errorHandler)
        content.setTextViewData(offerViewModel.offerViewData.content, errorHandler)
        val text = SpannableString(content.text)
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val link = object : ClickableSpan() {
                // Reads span.url from the captured URLSpan, which is the URL it had when
                // applyTexts ran.
                override fun onClick(widget: View) = linkClickHandler.openUrl(span.url)
            }
            // The replacement covers exactly the range of the URLSpan it replaces.
            text.setSpan(link, text.getSpanStart(span), text.getSpanEnd(span), 0)
            // Once the URLSpan is removed, a tap reaches only the handler and not URLSpan's own
            // onClick, which starts an ACTION_VIEW activity.
            text.removeSpan(span)
        }
        content.movementMethod = LinkMovementMethod.getInstance()
        content.text = text
    }
    applyTexts()
    // If the LiveData already holds a value, it is delivered to the new observer at once, so
    // applyTexts may run a second time immediately.
    configurationChangedStatus.observeForever { applyTexts() }
    offerView.visibility = View.GONE
    // The buttons read from the same OfferViewModel as the texts.
    offerView.findViewById<OfferButtonLayoutView>(R.id.offer_buttons).setOfferButtonViewModel(offerViewModel)
    container.addView(offerView)
    return offerView
}
