/*
 * Shows the embedded offers of one execute call inside a FrameLayout. populateWidget finds the
 * hosting Activity, injects a view model and animator through a per-call Dagger component, and
 * rebuilds the inflated container: background and margin, offer views, an optional end message and
 * the footer. It then animates the content open. Load completion is reported at once or after the
 * next layout pass, and view model observers drive offer switching, collapsing and restyling after
 * configuration changes. Registered dimension listeners receive height, width and margin values.
 * The overrides check isInitialized before using the injected view model.
 */
package com.raltetia.roktsdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.raltetia.roktsdk.internal.dagger.widget.DaggerWidgetComponent
import com.raltetia.roktsdk.internal.dagger.widget.WidgetModule
import com.raltetia.roktsdk.internal.util.measureUnspecifiedAndLayout
import com.raltetia.roktsdk.internal.util.pxToDp
import com.raltetia.roktsdk.internal.util.setBackgroundColorMap
import com.raltetia.roktsdk.internal.util.setMarginDp
import com.raltetia.roktsdk.internal.util.setPaddingDp
import com.raltetia.roktsdk.internal.util.setTextViewData
import com.raltetia.roktsdk.internal.util.WidgetAnimator
import com.raltetia.roktsdk.internal.viewdata.BoundingBox
import com.raltetia.roktsdk.internal.viewdata.EndMessageViewData
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel
import com.raltetia.roktsdk.internal.views.FooterView
import com.raltetia.roktsdk.internal.views.setupOfferView

import java.lang.ref.WeakReference

import javax.inject.Inject

@Suppress("TooManyFunctions")
public class Widget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Reset in every populateWidget call, so onInterceptTouchEvent reports the first touch once
     * per populated execute call.
     */
    private var alreadyNotifiedOfFirstUserInteraction = false
    /**
     * Assigned only by the Dagger inject call in populateWidget. Overrides that can run before
     * that test ::roktWidgetViewModel.isInitialized.
     */
    @Inject
    internal lateinit var roktWidgetViewModel: RoktWidgetViewModel

    @Inject
    internal lateinit var widgetAnimator: WidgetAnimator
    /**
     * Inflated without attaching (attachToRoot false). populateWidget adds it as the only child
     * after removeAllViews, so repeat calls re-add the same view instead of stacking copies.
     */
    internal val container = LayoutInflater.from(context)
        .inflate(R.layout.rokt_v_embedded_container, this, false)
    /**
     * Resolved from the single container on first use, so the same FrameLayout is reused across
     * repeated populates.
     */
    private val offersContainer by lazy {
        container.findViewById<FrameLayout>(R.id.offers_container)
    }
    internal val parentLayout by lazy {
        container.findViewById<LinearLayout>(R.id.parentLayout)
    }
    /**
     * Stays false until load is reported. onDetachedFromWindow treats started-but-not-finished as
     * a widget that was never shown.
     */
    private var widgetLoadingFinished = false
    private var widgetLoadingStarted = false

    /**
     * A set, so registering the same callback twice still notifies it only once per change.
     */
    internal val dimensionListeners = mutableSetOf<RoktWidgetDimensionCallBack>()
    /**
     * The same instance is posted from requestLayout. It measures the widget with unspecified size
     * and sends the resulting height to listeners after converting pixels with pxToDp.
     */
    internal val measureAndNotify = Runnable {
        measureUnspecifiedAndLayout(this)
        // Notify dimension changes to the listeners
        dimensionListeners.forEach {
            it.onHeightChanged(pxToDp(measuredHeight))
        }
    }

    /**
     * Populates the Widget view with the data of the given execute call.
     *
     * @param executeId The identifier of the execute call whose data is shown in this widget.
     */
    internal fun populateWidget(executeId: String) {
        // Set before the early returns below, so a call that bails out still counts as started.
        widgetLoadingStarted = true

        val context = getActivity(context)

        // Without an Activity or an SDK app component nothing is injected, and the widget keeps
        // whatever it showed before.
        if (context == null || Rokt.appComponent == null) return
        if (!Rokt.isExecuteSuccess(executeId)) return

        // A new component per call injects a fresh view model and animator each time the widget is
        // populated.
        DaggerWidgetComponent.builder()
            .appComponent(Rokt.appComponent)
            .widgetModule(WidgetModule(context, executeId))
            .build()
            .inject(this)

        // Report the widget as not shown if it is not attached to a window
        if (!ViewCompat.isAttachedToWindow(this)) {
            roktWidgetViewModel.sendWidgetNotShowedEvent()
        }
        roktWidgetViewModel.setExecuteId(executeId)

        // Clears the previous container so the addView below can attach it again without it
        // already having a parent.
        removeAllViews()
        setModuleBackgroundAndMargin()

        alreadyNotifiedOfFirstUserInteraction = false
        // Offers are set up before the end message, so the end message comes last in
        // offersContainer and in the animator's view order.
        setupOfferViews()
        setupEndMessage()

        setupFooterView()
        // Its work is posted, so it runs after the container is added further down.
        animateWidgetOpen()

        addView(container)
        // An already laid-out view with no pending layout may get no further layout pass, so load
        // is reported immediately. Otherwise it waits for the next layout change.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            widgetLoadingFinished = true
            roktWidgetViewModel.onWidgetLoaded()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed on the first callback, so load is reported only once.
                    v.removeOnLayoutChangeListener(this)
                    widgetLoadingFinished = true
                    roktWidgetViewModel.onWidgetLoaded()
                }
            })
        }

        // observeForever is not tied to a lifecycle, so each populate adds observers on that
        // call's view model.
        roktWidgetViewModel.offerChangedStatus.observeForever {
            widgetAnimator.showNextView(parentLayout)
        }

        roktWidgetViewModel.collapseEmbeddedStatus.observeForever {
            animateWidgetClose()
        }

        roktWidgetViewModel.configurationChangedStatus.observeForever {
            // reapply background, margin and end message after a configuration change
            setModuleBackgroundAndMargin()

            // The end message view exists only if setupEndMessage inflated it. Its text is re-set
            // from the stored view data.
            findViewById<View>(R.id.end_message_container)?.let { endMessageView ->
                roktWidgetViewModel.endMessageViewData?.let { endMessageViewData ->
                    setupEndMessageView(endMessageView, endMessageViewData)
                }
            }

            // update footer view
            setupFooterView()
        }
    }

    /**
     * Registers a custom [RoktWidgetDimensionCallBack] implementation to be notified of Widget
     * dimensional changes.
     *
     * Call this method before [populateWidget] to receive the initial dimensions.
     *
     * @param dimensionCallBack The [RoktWidgetDimensionCallBack] implementation that will receive
     * the dimension updates.
     */
    public fun registerDimensionListener(dimensionCallBack: RoktWidgetDimensionCallBack) {
        dimensionListeners.add(dimensionCallBack)
    }
    /**
     * Unregisters a [RoktWidgetDimensionCallBack] implementation from being notified of Widget
     * dimensional changes.
     *
     * @param dimensionCallBack The [RoktWidgetDimensionCallBack] implementation to remove from the registered list.
     */
    public fun unregisterDimensionListener(dimensionCallBack: RoktWidgetDimensionCallBack) {
        dimensionListeners.remove(dimensionCallBack)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Configuration changes that arrive before populateWidget has injected the view model are
        // ignored.
        if (::roktWidgetViewModel.isInitialized) {
            roktWidgetViewModel.onConfigurationChanged()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reports not shown only when loading began but was never reported finished before detach.
        if (widgetLoadingStarted && !widgetLoadingFinished && ::roktWidgetViewModel.isInitialized) {
            roktWidgetViewModel.sendWidgetNotShowedEvent()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Interception sees every touch before child views do. Returning the superclass result
        // leaves dispatch unchanged.
        if (!alreadyNotifiedOfFirstUserInteraction && ::roktWidgetViewModel.isInitialized) {
            roktWidgetViewModel.onFirstUserInteraction()
            alreadyNotifiedOfFirstUserInteraction = true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Listeners learn the new margin before setMarginDp applies it to this view.
     */
    private fun setModuleBackgroundAndMargin() {
        setBackgroundColorMap(
            this,
            roktWidgetViewModel.placementBackgroundColor,
            roktWidgetViewModel.errorHandler
        )
        roktWidgetViewModel.placementPadding?.let { setPaddingDp(this, it) }
        roktWidgetViewModel.embeddedMargin?.let {
            dimensionListeners.forEach { dimensionCallBack ->
                dimensionCallBack.onMarginChanged(
                    it.start,
                    it.top,
                    it.end,
                    it.bottom
                )
            }
            setMarginDp(this, it)
        }
    }

    private fun setupOfferViews() {
        offersContainer.removeAllViews()

        // setupOfferView may return null. Only the offer views it returns are handed to the
        // animator as weak references.
        roktWidgetViewModel.offerViewModels.forEach { viewModel ->
            setupOfferView(
                offersContainer,
                R.layout.rokt_v_embedded_offer,
                viewModel,
                roktWidgetViewModel.errorHandler,
                roktWidgetViewModel.linkClickHandler,
                roktWidgetViewModel.configurationChangedStatus
            )?.let { offerView ->
                widgetAnimator.addView(WeakReference(offerView))
            }
        }
    }

    @Suppress("ModifierMissing")
    private fun animateWidgetClose() {
        // When the close animation completes, padding and margin are reset to an empty BoundingBox
        // and all children are removed before the unload callback is sent.
        widgetAnimator.animateWidgetClose(parentLayout) {
            setPaddingDp(this, BoundingBox())
            setMarginDp(this, BoundingBox())
            removeAllViews()
            roktWidgetViewModel.sendUnloadCallback()
        }
    }

    private fun animateWidgetOpen() {
        // Posting defers the animation until parentLayout has been attached. If no footer view is
        // found, nothing animates and listeners get no initial size.
        parentLayout.post {
            container.findViewById<FooterView?>(R.id.footerView)?.let {
                widgetAnimator.showFirstView(parentLayout, listOf(it)) {
                    // Posted again so the measured height and width are read on a later message,
                    // then reported through pxToDp.
                    post {
                        dimensionListeners.forEach { dimensionCallBack ->
                            dimensionCallBack.onHeightChanged(pxToDp(measuredHeight))
                            dimensionCallBack.onWidthChanged(pxToDp(measuredWidth))
                        }
                    }
                }
            }
        }
    }

    private fun setupEndMessage() {
        if (roktWidgetViewModel.shouldShowEndMessage()) {
            val endMessageView = LayoutInflater.from(offersContainer.context).inflate(
                R.layout.rokt_v_embedded_end_message,
                offersContainer,
                false
            )

            // When the view data is null, the inflated end message is still added, with the
            // layout's own text.
            roktWidgetViewModel.endMessageViewData?.let { endMessageViewData ->
                setupEndMessageView(endMessageView, endMessageViewData)
            }
            offersContainer.addView(endMessageView)
            widgetAnimator.addView(WeakReference(endMessageView))
        }
    }

    private fun setupFooterView() {
        // Also called after configuration changes to bind the footer to the view model's current
        // footer data again.
        container.findViewById<FooterView>(R.id.footerView).setViewModel(roktWidgetViewModel.footerViewModel)
    }

    override fun requestLayout() {
        super.requestLayout()

        // Layout requests made before injection send no dimension updates.
        if (!::roktWidgetViewModel.isInitialized) return

        if (dimensionListeners.size > 0) {
            // Each layout request posts another measure-and-notify pass, but only while at least
            // one listener is registered.
            post(measureAndNotify)
        }
    }

    private fun setupEndMessageView(endMessageView: View, endMessageViewData: EndMessageViewData) {
        endMessageView.findViewById<TextView>(R.id.end_message_title).setTextViewData(
            endMessageViewData.title,
            roktWidgetViewModel.errorHandler
        )

        endMessageView.findViewById<TextView>(R.id.end_message_body).setTextViewData(
            endMessageViewData.content,
            roktWidgetViewModel.errorHandler
        )
    }

    /**
     * Unwraps ContextWrapper layers recursively. For example, a ContextThemeWrapper around an
     * Activity yields that Activity, and a chain that never reaches an Activity yields null.
     */
    private fun getActivity(context: Context?): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> getActivity(context.baseContext)
            else -> null
        }
    }
}
