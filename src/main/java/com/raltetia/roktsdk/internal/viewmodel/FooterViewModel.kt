/*
 * Footer state for a placement's two privacy links. Visibility, gravity and style are worked out
 * once at construction from the FooterViewData, and clicks open the link's URL through
 * LinkClickHandler. A null footer gives null colours and texts, both links GONE, and gravity
 * START.
 */
package com.raltetia.roktsdk.internal.viewmodel

import android.view.Gravity
import android.view.View
import com.raltetia.roktsdk.internal.util.ErrorHandler
import com.raltetia.roktsdk.internal.util.LinkClickHandler
import com.raltetia.roktsdk.internal.viewdata.FooterViewData
import com.raltetia.roktsdk.internal.viewdata.LinkViewData

internal class FooterViewModel(
    footer: FooterViewData?,
    val errorHandler: ErrorHandler,
    private val linkClickHandler: LinkClickHandler,
) {
    private val roktPrivacyPolicy = footer?.roktPrivacyPolicy
    private val partnerPrivacyPolicy = footer?.partnerPrivacyPolicy

    val footerBackgroundColor = footer?.backgroundColor
    val buttonSeparatorBackgroundColor = footer?.separatorColor

    val roktPrivacyPolicyText = roktPrivacyPolicy?.text
    val roktPrivacyPolicyTextStyle = roktPrivacyPolicy?.textStyleViewData
    /**
     * Visibility is computed before the separator below reads it, since property initialisers run
     * in order.
     */
    val roktPrivacyPolicyVisibility = visibility(roktPrivacyPolicy)
    val roktPrivacyPolicyGravity = gravity(roktPrivacyPolicy)

    val partnerPrivacyPolicyText = partnerPrivacyPolicy?.text
    val partnerPrivacyPolicyTextStyle = partnerPrivacyPolicy?.textStyleViewData
    val partnerPrivacyPolicyVisibility = visibility(partnerPrivacyPolicy)
    val partnerPrivacyPolicyGravity = gravity(partnerPrivacyPolicy)

    /** The separator stands between the two links, so only when both show. */
    val buttonSeparatorVisibility =
        if (roktPrivacyPolicyVisibility == View.VISIBLE && partnerPrivacyPolicyVisibility == View.VISIBLE) View.VISIBLE else View.GONE

    fun onRoktPrivacyPolicyClicked() {
        // A null url makes the click do nothing.
        roktPrivacyPolicy?.url?.let { linkClickHandler.openUrl(it) }
    }

    fun onPartnerPrivacyPolicyClicked() {
        partnerPrivacyPolicy?.url?.let { linkClickHandler.openUrl(it) }
    }

    /**
     * Null text, blank text and whitespace-only text all give GONE.
     */
    private fun visibility(link: LinkViewData?) = if (link?.text.isNullOrBlank()) View.GONE else View.VISIBLE

    /**
     * Null, "start" and any unknown value all give START.
     */
    private fun gravity(link: LinkViewData?) = when (link?.alignment) {
        "center" -> Gravity.CENTER
        "end" -> Gravity.END
        else -> Gravity.START
    }
}
