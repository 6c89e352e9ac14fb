/*
 * Binds a FooterViewModel onto a footer layout that the view inflates into itself at construction.
 * setViewModel looks up the separator, the background container and two privacy-policy text views
 * by id. It copies visibility, colours, text style, HTML-parsed text and gravity from the model
 * onto them, passing the model's errorHandler to the colour and style helpers. Taps on each policy
 * text go to the model's matching click handler.
 */
package com.raltetia.roktsdk.internal.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.internal.util.setBackgroundColorMap
import com.raltetia.roktsdk.internal.util.setTextStyleViewData
import com.raltetia.roktsdk.internal.viewmodel.FooterViewModel

internal class FooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        // Inflation must come before setViewModel, because its findViewById lookups need these ids
        // to already be children of this view.
        inflate(context, R.layout.rokt_v_footer, this)
    }

    fun setViewModel(footerViewModel: FooterViewModel) {
        findViewById<View>(R.id.footer_vertical_separator).apply {
            visibility = footerViewModel.buttonSeparatorVisibility
            // The separator colour is applied only when the model supplies one; otherwise the
            // separator keeps its existing background.
            footerViewModel.buttonSeparatorBackgroundColor?.let {
                setBackgroundColorMap(it, footerViewModel.errorHandler)
            }
        }

        findViewById<View>(R.id.footerViewContainer).apply {
            setBackgroundColorMap(
                footerViewModel.footerBackgroundColor,
                footerViewModel.errorHandler
            )
        }

        findViewById<TextView>(R.id.rokt_privacy_policy).apply {
            visibility = footerViewModel.roktPrivacyPolicyVisibility
            footerViewModel.roktPrivacyPolicyTextStyle?.let {
                setTextStyleViewData(it, footerViewModel.errorHandler, true)
            }
            // A null policy text sets the view's text to null, which TextView shows as empty;
            // otherwise the string is parsed as legacy-mode HTML with no image getter or tag
            // handler.
            text = footerViewModel.roktPrivacyPolicyText?.let {
                HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            }
            gravity = footerViewModel.roktPrivacyPolicyGravity
            // setOnClickListener replaces any earlier listener, so binding a new model points the
            // tap at that model.
            setOnClickListener { footerViewModel.onRoktPrivacyPolicyClicked() }
        }
        findViewById<TextView>(R.id.partner_privacy_policy).apply {
            visibility = footerViewModel.partnerPrivacyPolicyVisibility
            footerViewModel.partnerPrivacyPolicyTextStyle?.let {
                setTextStyleViewData(it, footerViewModel.errorHandler, true)
            }
            text = footerViewModel.partnerPrivacyPolicyText?.let {
                HtmlCompat.fromHtml(
                    it,
                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                    null,
                    null
                )
            }
            gravity = footerViewModel.partnerPrivacyPolicyGravity
            setOnClickListener { footerViewModel.onPartnerPrivacyPolicyClicked() }
        }
    }
}
