/*
 * Request and response bodies that Gson converts to and from JSON for the RoktAPI calls; a
 * PlacementResponse carries the view data that the widget view models read.
 */
package com.raltetia.roktsdk.internal.api.models

import com.raltetia.roktsdk.internal.viewdata.BoundingBox
import com.raltetia.roktsdk.internal.viewdata.ColorMap
import com.raltetia.roktsdk.internal.viewdata.EndMessageViewData
import com.raltetia.roktsdk.internal.viewdata.FooterViewData
import com.raltetia.roktsdk.internal.viewdata.OfferViewData
import com.raltetia.roktsdk.internal.viewdata.TitleViewData

internal enum class FontStyle { Normal, Bold, Italic, BoldItalic }

internal data class FontItem(val fontUrl: String?, val fontName: String, val fontStyle: FontStyle?)

internal data class InitResponse(val fonts: List<FontItem>?)

/**
 * tagId is the one given to Rokt.init, and the attributes go to the server as given.
 */
internal data class ExecuteRequest(val tagId: String, val viewName: String, val attributes: Map<String, String>)

/** One placement: [targetElement] names the host's Widget placeholder; an overlay ignores it. */
internal data class PlacementResponse(
    val placementId: String,
    val targetElement: String?,
    val overlay: Boolean,
    val backgroundColor: ColorMap?,
    val padding: BoundingBox?,
    val margin: BoundingBox?,
    val title: TitleViewData?,
    val offers: List<OfferViewData>,
    val endMessage: EndMessageViewData?,
    val footer: FooterViewData?,
)

/**
 * eventType is one of the strings RoktWidgetViewModel posts, such as "Impression" or "Dismiss";
 * executeId is empty until the view model is given one.
 */
internal data class EventRequest(val executeId: String, val placementId: String, val eventType: String)

/**
 * errorType is the name of a Constants.DiagnosticsErrorType, either "FONT" or "VIEW".
 */
internal data class DiagnosticsRequest(val errorType: String, val message: String)
