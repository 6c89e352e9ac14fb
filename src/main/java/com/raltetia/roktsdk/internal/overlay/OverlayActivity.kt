/*
 * Abstract base activity that shows a full-screen set of offers for one execute id taken from the
 * launching intent. In onCreate it closes at once unless the SDK has an app component and reports
 * that execute id as successful; otherwise it injects a view model and animator, lets the subclass
 * set the root view, and builds the background, toolbar, offer pages and footer. View model events
 * drive page changes and re-styling after configuration changes. Lifecycle callbacks report load,
 * first interaction, dismiss or finish, and unload to the view model, with one-time flags kept
 * across recreation.
 */
package com.raltetia.roktsdk.internal.overlay

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.text.HtmlCompat
import com.raltetia.roktsdk.R
import com.raltetia.roktsdk.Rokt
import com.raltetia.roktsdk.internal.dagger.widget.DaggerWidgetComponent
import com.raltetia.roktsdk.internal.dagger.widget.WidgetModule
import com.raltetia.roktsdk.internal.util.setBackgroundColorMap
import com.raltetia.roktsdk.internal.util.setTextStyleViewData
import com.raltetia.roktsdk.internal.util.setTintColor
import com.raltetia.roktsdk.internal.util.WidgetAnimator
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel
import com.raltetia.roktsdk.internal.views.FooterView
import com.raltetia.roktsdk.internal.views.setupOfferView
import java.lang.ref.WeakReference
import javax.inject.Inject

abstract class OverlayActivity : AppCompatActivity() {
    /**
     * Set true only by the close button before it calls finish, so finish reports onDismiss
     * instead of onFinish.
     */
    protected var isDismissed = false

    /**
     * These guard one-time notifications and are saved in instance state, so a recreated activity
     * does not report load or first interaction again.
     */
    private var alreadyNotifiedOfWidgetShow = false
    private var alreadyNotifiedOfFirstUserInteraction = false
    protected lateinit var mRootView: View

    @Inject lateinit var roktWidgetViewModel: RoktWidgetViewModel
    @Inject
    internal lateinit var widgetAnimator: WidgetAnimator

    /**
     * A missing extra becomes an empty string, which must still pass Rokt.isExecuteSuccess in
     * onCreate or the activity finishes.
     */
    private val executeId: String by lazy {
        intent.getStringExtra(EXECUTE_ID_KEY) ?: ""
    }
    private val widgetParent: LinearLayout by lazy {
        findViewById(R.id.widgetParent)
    }

    /**
     * Stays false when onCreate takes the early finish path, so every lifecycle hook below checks
     * it before touching the view model.
     */
    val isInitialized: Boolean
        get() = this::roktWidgetViewModel.isInitialized

    // Views are looked up in the root view set by the subclass
    override fun <T : View?> findViewById(id: Int): T {
        // mRootView must be assigned by setRootView before any lookup, or the lateinit access
        // throws; the unchecked cast trusts the caller's type argument.
        val view: View = mRootView.findViewById(id)
        return view as T
    }

    @CallSuper
    protected override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // This finish runs before injection, so the overridden finish sees isInitialized false and
        // sends no dismiss or finish callback.
        if (Rokt.appComponent == null || !Rokt.isExecuteSuccess(executeId)) {
            finish()
        } else {

            // Injection has to come first because setExecuteId, setupView and both observers use
            // the injected fields.
            DaggerWidgetComponent.builder()
                .appComponent(Rokt.appComponent)
                .widgetModule(WidgetModule(this, executeId))
                .build()
                .inject(this)

            roktWidgetViewModel.setExecuteId(
                executeId
            )
            // Must run before setupView, since every findViewById here reads from mRootView.
            setRootView()
            setupView()

            // Each offer change moves the animator to the next page inside widgetParent.
            roktWidgetViewModel.offerChangedStatus.observeForever {
                widgetAnimator.showNextView(widgetParent)
            }

            // The subclass hook runs first, then background, toolbar and footer are re-applied;
            // offer views get the same status through setupOfferView rather than being rebuilt
            // here.
            roktWidgetViewModel.configurationChangedStatus.observeForever {
                onConfigurationChange()
                setupModuleBackground()
                setupTitleView()
                setupFooterView()
            }
        }
    }

    abstract fun onConfigurationChange()
    abstract fun setRootView()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isInitialized) {
            // The view model is expected to emit configurationChangedStatus in response, which
            // reaches the observer registered in onCreate.
            roktWidgetViewModel.onConfigurationChanged()
        }
    }

    protected override fun onResume() {
        super.onResume()
        // onRestoreInstanceState runs before onResume, so a restored true flag stops a second
        // onWidgetLoaded after recreation.
        if (!alreadyNotifiedOfWidgetShow && isInitialized) {
            roktWidgetViewModel.onWidgetLoaded()
            alreadyNotifiedOfWidgetShow = true
        }
    }

    @CallSuper
    protected override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isInitialized) {
            outState.putInt(KEY_CURRENT_OFFER_INDEX, roktWidgetViewModel.currentOfferIndex)
            outState.putBoolean(
                KEY_NOTIFIED_WIDGET_SHOW,
                alreadyNotifiedOfWidgetShow
            )
            outState.putBoolean(
                KEY_NOTIFIED_WIDGET_INTERACTION,
                alreadyNotifiedOfFirstUserInteraction
            )
        }
    }

    @CallSuper
    protected override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (isInitialized) {
            // Falls back to page 0 when no index was saved, then the animator jumps straight to
            // the restored page.
            roktWidgetViewModel.currentOfferIndex =
                savedInstanceState.getInt(
                    KEY_CURRENT_OFFER_INDEX,
                    0
                )
            alreadyNotifiedOfWidgetShow = savedInstanceState.getBoolean(KEY_NOTIFIED_WIDGET_SHOW)
            alreadyNotifiedOfFirstUserInteraction =
                savedInstanceState.getBoolean(KEY_NOTIFIED_WIDGET_INTERACTION)

            widgetAnimator.showViewAtIndex(roktWidgetViewModel.currentOfferIndex, widgetParent)
        }
    }

    override fun finish() {
        // The isFinishing check keeps a second finish call from reporting twice; a close-button
        // exit reports onDismiss, any other exit onFinish.
        if (!isFinishing && isInitialized) {
            if (isDismissed) {
                roktWidgetViewModel.onDismiss()
            } else {
                roktWidgetViewModel.onFinish()
            }
        }
        super.finish()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (!alreadyNotifiedOfFirstUserInteraction && isInitialized) {
            roktWidgetViewModel.onFirstUserInteraction()
            alreadyNotifiedOfFirstUserInteraction = true
        }
    }

    @CallSuper
    protected override fun onDestroy() {
        // Unload is sent only when the activity is really finishing, not when it is destroyed for
        // recreation.
        if (isFinishing && isInitialized) {
            roktWidgetViewModel.sendUnloadCallback()
        }
        super.onDestroy()
    }

    private fun setupView() {
        setupModuleBackground()
        setSupportActionBar(findViewById(R.id.toolbar))
        setupTitleView()
        setupOfferViews()
        // Runs after setupOfferViews so the animator already holds the offer views when the first
        // is shown.
        widgetAnimator.showFirstView(widgetParent)
        setupFooterView()
    }

    private fun setupModuleBackground() {
        val moduleContainer = findViewById<View>(R.id.widgetParent)
        setBackgroundColorMap(
            moduleContainer,
            roktWidgetViewModel.placementBackgroundColor,
            roktWidgetViewModel.errorHandler
        )
    }

    private fun setupFooterView() {
        val footerView = findViewById<FooterView>(R.id.footerView)
        footerView.setViewModel(
            roktWidgetViewModel.footerViewModel
        )
    }

    private fun setupTitleView() {
        // With no title data the toolbar keeps its layout defaults and the close button gets no
        // click listener.
        roktWidgetViewModel.titleViewData?.let {
            // Top tool bar background
            setBackgroundColorMap(
                findViewById(R.id.toolbarContainer),
                it.backgroundColor,
                roktWidgetViewModel.errorHandler
            )

            // Circle behind the close button
            val closeButtonBackground = findViewById<ImageView>(R.id.imgCloseButtonBackground)
            closeButtonBackground.visibility = roktWidgetViewModel.closeButtonCircleVisibility()
            setTintColor(
                closeButtonBackground,
                it.closeButtonCircleColor,
                roktWidgetViewModel.errorHandler
            )

            // Close button
            val closeButton = findViewById<ImageView>(R.id.close)
            // Marking dismissal before finish is what makes finish call onDismiss.
            closeButton.setOnClickListener {
                isDismissed = true
                finish()
            }
            setTintColor(closeButton, it.closeButtonColor, roktWidgetViewModel.errorHandler)

            // Apply style and title text
            val textView = findViewById<TextView>(R.id.toolbarTitle)
            textView.setTextStyleViewData(it.textStyleViewData, roktWidgetViewModel.errorHandler)
            // Title text is parsed as HTML in legacy mode, with no image getter or tag handler.
            textView.text =
                HtmlCompat.fromHtml(it.text, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
        }
    }

    private fun setupOfferViews() {
        val offerContainer = findViewById<FrameLayout>(R.id.offers_container)
        // Offer views are inflated in offerViewModels order and only non-null results are
        // registered, so the animator's page indices follow that order when every view inflates.
        roktWidgetViewModel.offerViewModels.forEach { viewModel ->
            setupOfferView(
                offerContainer,
                R.layout.rokt_v_fullscreen_offer,
                viewModel,
                roktWidgetViewModel.errorHandler,
                roktWidgetViewModel.linkClickHandler,
                roktWidgetViewModel.configurationChangedStatus
            )
                ?.let { widgetAnimator.addView(WeakReference(it)) }
        }
    }

    companion object {
        /**
         * Public so launching code can put the execute id into the intent under the same key.
         */
        const val EXECUTE_ID_KEY = "EXECUTE_ID"
        private const val KEY_CURRENT_OFFER_INDEX = "OfferIndex"
        private const val KEY_NOTIFIED_WIDGET_SHOW = "NotifiedWidgetShow"
        private const val KEY_NOTIFIED_WIDGET_INTERACTION = "NotifiedWidgetInteraction"
    }
}
