/*
 * Plain data classes for placement content, parsed as part of PlacementResponse and applied to
 * views by the ViewUtils helpers and the view models.
 */
package com.raltetia.roktsdk.internal.viewdata

/** A colour per theme: keys "light" and "dark", values such as "#FF0000". */
internal typealias ColorMap = Map<String, String>

/**
 * Values are in dp; setPaddingDp and setMarginDp scale them to pixels, and missing sides default
 * to 0.
 */
internal data class BoundingBox(val start: Int = 0, val top: Int = 0, val end: Int = 0, val bottom: Int = 0)

/** [fontFamily] names a font downloaded by FontManager. */
internal data class TextStyleViewData(val textColor: ColorMap?, val textSize: Float?, val fontFamily: String?)

internal data class TextViewData(val text: String, val textStyleViewData: TextStyleViewData?)

internal data class ButtonViewData(val text: String, val textStyleViewData: TextStyleViewData?, val backgroundColor: ColorMap?)

internal data class OfferViewData(
    val title: TextViewData,
    val content: TextViewData,
    val positiveButton: ButtonViewData,
    val negativeButton: ButtonViewData,
    val positiveButtonFirst: Boolean,
    val buttonsStacked: Boolean,
)

internal data class EndMessageViewData(val title: TextViewData, val content: TextViewData)

/**
 * A null closeButtonCircleColor hides the close button's circle.
 */
internal data class TitleViewData(
    val text: String,
    val textStyleViewData: TextStyleViewData,
    val backgroundColor: ColorMap?,
    val closeButtonColor: ColorMap?,
    val closeButtonCircleColor: ColorMap?,
)

/** [alignment] is "start", "center" or "end". */
internal data class LinkViewData(val text: String?, val url: String?, val textStyleViewData: TextStyleViewData?, val alignment: String?)

internal data class FooterViewData(
    val backgroundColor: ColorMap?,
    val separatorColor: ColorMap?,
    val roktPrivacyPolicy: LinkViewData?,
    val partnerPrivacyPolicy: LinkViewData?,
)
