/*
 * View helpers that apply placement view data to Android views: colours chosen for the light or
 * dark theme, padding and margins in dp, styled and HTML text, a click throttle, and the error
 * reporting they share. Parsing a colour or loading a font can throw, so those steps run inside
 * ErrorHandler.guard, which turns the exception into a VIEW diagnostic; a bad value then only
 * leaves the view unchanged. Sizes from the server are in dp and are scaled by the system display
 * density before they reach the view.
 */
package com.raltetia.roktsdk.internal.util

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.ImageViewCompat
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler
import com.raltetia.roktsdk.internal.viewdata.BoundingBox
import com.raltetia.roktsdk.internal.viewdata.ButtonViewData
import com.raltetia.roktsdk.internal.viewdata.ColorMap
import com.raltetia.roktsdk.internal.viewdata.TextStyleViewData
import com.raltetia.roktsdk.internal.viewdata.TextViewData
import java.io.File
import kotlin.math.roundToInt
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Reports a bad view value (an unparsable colour, say) to the server as a diagnostic. */
internal class ErrorHandler(private val diagnosticsRequestHandler: DiagnosticsRequestHandler) {
    /**
     * Posts the exception's toString as a VIEW diagnostic.
     */
    fun handleError(error: Exception) {
        diagnosticsRequestHandler.postDiagnostics(Constants.DiagnosticsErrorType.VIEW, error.toString())
    }

    /** Runs [block]; a value that it fails on is reported instead of crashing. */
    inline fun guard(block: () -> Unit) {
        // Catches Exception only, so Errors still propagate.
        try {
            block()
        } catch (e: Exception) {
            handleError(e)
        }
    }
}

/** Opens a link from a placement in the browser. */
internal class LinkClickHandler(private val context: Context) {
    fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Read from the system resources on every use, not from a view's context. With a density of 2.0,
 * pxToDp(45) is 22.5, which rounds to 23.
 */
private val density get() = Resources.getSystem().displayMetrics.density

internal fun pxToDp(px: Int): Int = (px / density).roundToInt()

private fun dpToPx(dp: Int): Int = (dp * density).roundToInt()

internal fun measureUnspecifiedAndLayout(view: View) {
    // Width stays exactly the current width while height is unconstrained, so the content reports
    // its full height; a view that was never laid out has width 0 and is measured at that width.
    view.measure(
        View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    // Keeps left, top and right, and only moves the bottom to match the measured height.
    view.layout(view.left, view.top, view.right, view.top + view.measuredHeight)
}

internal fun setPaddingDp(view: View, box: BoundingBox) {
    view.setPaddingRelative(dpToPx(box.start), dpToPx(box.top), dpToPx(box.end), dpToPx(box.bottom))
}

internal fun setMarginDp(view: View, box: BoundingBox) {
    // A view whose layout params are null or are not margin params keeps its margins. Reassigning
    // the params makes the view request a new layout.
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.marginStart = dpToPx(box.start)
    params.topMargin = dpToPx(box.top)
    params.marginEnd = dpToPx(box.end)
    params.bottomMargin = dpToPx(box.bottom)
    view.layoutParams = params
}

/** The colour for the current theme: "dark" in night mode when given, else "light". */
private fun View.themeColor(colors: ColorMap): Int {
    // The masked uiMode picks the theme; any value other than night-yes counts as light.
    val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    // A missing "dark" entry falls back to "light". A missing "light" throws
    // NoSuchElementException and a bad colour string throws IllegalArgumentException; both are
    // left for the caller's guard.
    return Color.parseColor(colors[if (night) "dark" else "light"] ?: colors.getValue("light"))
}

internal fun setBackgroundColorMap(view: View, colors: ColorMap?, errorHandler: ErrorHandler) {
    // A null map leaves the view's current background.
    colors ?: return
    errorHandler.guard { view.setBackgroundColor(view.themeColor(colors)) }
}

@JvmName("setBackgroundColorMapOf")
internal fun View.setBackgroundColorMap(colors: ColorMap?, errorHandler: ErrorHandler) =
    setBackgroundColorMap(this, colors, errorHandler)

internal fun setTintColor(view: ImageView, colors: ColorMap?, errorHandler: ErrorHandler) {
    colors ?: return
    errorHandler.guard { ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(view.themeColor(colors))) }
}

/** Colour, size and font; [styleLinks] gives links in the text the same colour. */
internal fun TextView.setTextStyleViewData(style: TextStyleViewData, errorHandler: ErrorHandler, styleLinks: Boolean = false) {
    errorHandler.guard {
        // Colour and font are worked out before any setter runs, so a bad colour aborts the guard
        // with nothing changed. A font whose file is not in the files directory is skipped.
        val color = style.textColor?.let { themeColor(it) }
        val font = style.fontFamily?.let { File(context.filesDir, it) }?.takeIf { it.exists() }
        color?.let {
            setTextColor(it)
            if (styleLinks) setLinkTextColor(it)
        }
        // The TextView textSize setter takes sp.
        style.textSize?.let { textSize = it }
        font?.let { typeface = Typeface.createFromFile(it) }
    }
}

/** Text as HTML, with its style. */
internal fun TextView.setTextViewData(data: TextViewData, errorHandler: ErrorHandler) {
    // Style is applied first, then the text, parsed as HTML in legacy mode so that tags and links
    // in the string become spans.
    data.textStyleViewData?.let { setTextStyleViewData(it, errorHandler) }
    text = HtmlCompat.fromHtml(data.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

internal fun Button.setButtonStyle(buttonStyle: ButtonViewData, errorHandler: ErrorHandler) {
    text = buttonStyle.text
    buttonStyle.textStyleViewData?.let { setTextStyleViewData(it, errorHandler) }
    setBackgroundColorMap(this, buttonStyle.backgroundColor, errorHandler)
}

/**
 * Returns a function that calls [destinationFunction] at once and ignores further calls until
 * [windowMillis] have passed, so that a double tap counts once.
 */
internal fun throttleFirst(
    coroutineScope: CoroutineScope,
    windowMillis: Long = 500L,
    destinationFunction: KFunction<Unit>,
): () -> Unit {
    @Suppress("UNCHECKED_CAST")
    val destination = destinationFunction as () -> Unit
    // Each returned function has its own window: calls are ignored while the launched job is
    // active, whether it is still running the destination or in the delay. With the 500 ms
    // default, taps at 0 and 300 ms run once, and a tap at 600 ms runs again if the destination
    // returned at once.
    var window: Job? = null
    return {
        if (window?.isActive != true) {
            window = coroutineScope.launch {
                // The destination runs inside the launched coroutine, on the scope's dispatcher,
                // so a slow destination lengthens the window by its own duration.
                destination()
                delay(windowMillis)
            }
        }
    }
}
