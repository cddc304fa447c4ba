/*
 * Hosts one mediated banner as the first child of a custom ViewGroup, sizing it from an AdSize and
 * placing it by gravity. tryLoadAd marks the view as loading and posts a LoadAdTask. Worker-thread
 * callbacks onAdContentReady and onAdContentNotReady hand an AdContentUpdateTask to
 * CASHandler.main. applyNewAdContent swaps in the new BannerAdContent, notifies adListener and
 * calls refreshAdState. Driven by visibility changes, refreshAdState resumes the content when
 * shown, pauses it when hidden, or asks for a load when autoload is on. inLoadedState stops
 * requestLoad from starting overlapping loads, and adReady marks content that has been built but
 * not yet applied.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.WorkerThread

import com.velvovik.internal.ExceptionLogger
import com.velvovik.internal.bidding.AdLogger
import com.velvovik.internal.content.BannerAdContent
import com.velvovik.internal.lastpagead.LastPageAdContentImpl
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.DebugMode
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

abstract class BannerAdView : ViewGroup {

    open var adListener: AdViewListener? = null

    private var manager: BannerMediationManager? = null

    /**
     * Set on a worker thread by onAdContentReady and cleared by applyNewAdContent; isAdReady
     * counts it, so a size or manager change does not start a load while built content is still
     * being delivered.
     */
    private var adReady = AtomicBoolean(false)
    /**
     * True from tryLoadAd until content is applied, reported as not ready, or the view is
     * destroyed; requestLoad checks it to avoid overlapping loads.
     */
    internal var inLoadedState = false
        private set
    /**
     * Last value from onWindowVisibilityChanged, combined with isShown in refreshAdState.
     */
    private var windowVisible = true

    internal var adContent: BannerAdContent? = null
    private var size: AdSize? = null

    /**
     * Read once when the view is constructed, so later changes to CAS.settings.loadingMode do not
     * affect existing views.
     */
    open var isAutoloadEnabled: Boolean = CAS.settings.loadingMode != 5

    /**
     * A negative stored value means unset, so the getter falls back to
     * CAS.settings.bannerRefreshInterval; the setter maps anything below 5 to 0, e.g. 3 becomes 0
     * while 5 and 30 are kept.
     */
    @Volatile
    open var refreshInterval: Int = -1
        get() = if (field < 0) CAS.settings.bannerRefreshInterval else field
        set(value) {
            field = if (value < 5) 0 else value
        }

    var gravity: Int = Gravity.CENTER
        set(value) {
            field = value
            // onLayout places the child by this gravity, so layout has to be redone.
            requestLayout()
        }

    /**
     * The manager is kept only if it is a BannerMediationManager; otherwise it stays null and
     * getManager falls back to CAS.manager.
     */
    constructor(context: Context, manager: MediationManager?) : this(context, null, 0) {
        this.manager = manager as? BannerMediationManager
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        attrs?.let {
            val styles = context.obtainStyledAttributes(
                it,
                R.styleable.CASBannerView, defStyleAttr, 0
            )
            // Index 0 means no bannerSize attribute, which leaves size null so getSize returns
            // BANNER; unknown indexes also leave it null.
            val sizeIndex = styles.getInt(R.styleable.CASBannerView_bannerSize, 0)
            styles.recycle()
            if (sizeIndex != 0) {
                size = when (sizeIndex) {
                    1 -> AdSize.getSmartBanner(context)
                    2 -> AdSize.BANNER
                    3 -> if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> null
                }
            }
        }

        // Layout editor preview: a placeholder label sized like the chosen banner, with adaptive
        // sizes spanning the full display width.
        if (isInEditMode) {
            val tv = TextView(context)
            tv.setBackgroundColor(Color.rgb(0, 196, 147))
            tv.setTextColor(Color.BLACK)
            tv.text = "CAS Banner View"
            tv.gravity = Gravity.CENTER
            (size ?: AdSize.BANNER).let {
                addView(
                    tv,
                    if (it.isAdaptive()) context.resources.displayMetrics.widthPixels else it.widthPixels(context),
                    it.heightPixels(context)
                )
            }
        }
    }

    /**
     * Picks up the global CAS.manager lazily on first use when none was set; returns null if
     * neither one is a BannerMediationManager.
     */
    open fun getManager(): MediationManager? {
        if (manager == null)
            manager = CAS.manager as? BannerMediationManager
        return manager
    }

    open fun setManager(manager: MediationManager?) {
        if (this.manager == manager) return
        // Once an ad is loaded or pending, the switch is refused and only logged, and the current
        // manager stays.
        if (this.manager != null && isAdReady()) {
            val exception = Error(
                "Changing the Mediation Manager " +
                        "after the ad has been loaded is not allowed"
            )
            Log.e("CAS.AI", "BannerView: ${exception.javaClass.name}", exception)
            return
        }
        this.manager = manager as? BannerMediationManager
        // A load starts only with a usable manager, no ad ready and autoload on; requestLoad still
        // skips it if a load is already running.
        if (this.manager != null
            && !isAdReady()
            && isAutoloadEnabled
        ) {
            if (DebugMode.isEnabled())
                AdLogger.log(
                    "BannerView" + getSize(),
                    ": Try load ad after Mediation manager changed",
                    Log.VERBOSE,
                    "CAS.AI"
                )
            requestLoad()
        }
    }

    open fun getSize(): AdSize {
        return size ?: AdSize.BANNER
    }

    open fun setSize(newSize: AdSize) {
        // Compared against getSize, so going from an unset size to BANNER counts as no change.
        val sizeChanged = getSize() != newSize
        size = newSize
        if (sizeChanged) {
            // A new size invalidates the current ad: it is destroyed with code 1001, and with
            // autoload on the next load follows.
            destroyAdViewAndCallError(1001, isAutoloadEnabled)
        } else if (!isAdReady() && isAutoloadEnabled) {
            if (DebugMode.isEnabled())
                AdLogger.log(
                    "BannerView" + getSize(),
                    ": Try load ad after Size changed",
                    Log.VERBOSE,
                    "CAS.AI"
                )
            requestLoad()
        }
    }

    /**
     * Hides the view and releases the content; adReady, the manager and the listener are left as
     * they are.
     */
    open fun destroy() {
        if (DebugMode.isEnabled())
            AdLogger.log(
                "BannerView" + getSize(),
                ": Destroy View",
                Log.VERBOSE,
                "CAS.AI"
            )
        visibility = GONE
        inLoadedState = false
        adContent?.release(this)
        adContent = null
    }

    /**
     * True for applied content and also for content built on a worker thread that has not yet
     * reached applyNewAdContent.
     */
    open fun isAdReady(): Boolean {
        return adContent != null || adReady.get()
    }

    /**
     * Installs new content: clears adReady because adContent now stands for readiness, detaches or
     * releases the previous content, starts the new one, notifies the listener, then lets
     * refreshAdState resume or pause it by visibility.
     */
    internal fun applyNewAdContent(content: BannerAdContent) {
        adReady.set(false)
        val oldContent = adContent
        // Applying the same content object again skips the detach and release step.
        if (oldContent != null && oldContent != content) {
            // The same agent is reused by the new content, so only detach the old one
            if (oldContent.getAgent() == content.getAgent()) {
                oldContent.cancel()
                oldContent.bindContainer(null)
            } else {
                oldContent.release(this)
            }
        }
        adContent = content
        // The load has finished, so requestLoad may start another.
        inLoadedState = false
        content.start()
        // Listener errors are logged and swallowed, so refreshAdState still runs afterwards.
        try {
            adListener?.onAdViewLoaded(this as CASBannerView)
        } catch (e: Throwable) {
            ExceptionLogger.log(e, "BannerView On Banner ready: ", "CAS.AI", e)
        }
        refreshAdState()
    }

    @WorkerThread
    internal fun onAdContentNotReady(error: AdError) {
        // Clears the loading flag so a later requestLoad can retry.
        inLoadedState = false

        // Do not break content, it can be loaded already
        if (adContent != null) return

        // Reached only when no content is showing; the load error goes out through an
        // AdContentUpdateTask.
        CASHandler.main(
            AdContentUpdateTask(
                bannerView = this,
                loadError = error
            )
        )
    }

    @WorkerThread
    @Throws(Exception::class)
    internal fun onAdContentReady(agent: MediationAgent, controller: MediationController) {
        // Throws instead of returning when the agent is not a banner agent or has no view, so the
        // caller sees the failure.
        val bannerAgent = agent as? MediationBannerAgent
            ?: throw Exception("Loaded Agent is not Banner")
        if (bannerAgent.getView() == null) throw Exception("Ad View is Null")
        // getAndSet marks readiness in every case that gets this far; a LastPageAdContentImpl
        // agent is dropped if adReady was already set, while other agents are still posted.
        if (adReady.getAndSet(true) && agent is LastPageAdContentImpl) return
        // The content is bound to this view before it is posted, so it arrives already bound to
        // its container.
        CASHandler.main(
            AdContentUpdateTask(
                bannerView = this,
                agent = BannerAdContent(bannerAgent, controller)
                    .also { it.bindContainer(this) })
        )
    }

    @WorkerThread
    internal fun destroyAdViewAndCallError(code: Int, autoload: Boolean) {
        val content = adContent
        if (content != null) { // destroy current ad
            adContent = null
            CASHandler.main(
                AdContentUpdateTask(
                    this,
                    content,
                    AdError(code),
                    autoload
                )
            )
        } else if (autoload) {
            // Nothing to destroy, trying load next
            if (DebugMode.isEnabled())
                AdLogger.log(
                    "BannerView" + getSize(),
                    ": Try load ad after current ad destroyed",
                    Log.VERBOSE,
                    "CAS.AI"
                )
            // No error is posted in this branch; autoload only requests the next load.
            requestLoad()
        }
    }

    internal fun tryLoadAd(): Int {
        // Returns 1002 with no state change when there is no banner manager; otherwise it returns
        // -1 after posting the load, passing along the current content.
        val currentManager = getManager() as? BannerMediationManager ?: return 1002
        // Set before posting, so requestLoad calls that arrive in the meantime are ignored.
        inLoadedState = true
        if (DebugMode.isEnabled())
            AdLogger.log(
                "BannerView" + getSize(),
                ": Load next ad",
                Log.VERBOSE,
                "CAS.AI"
            )
        CASHandler.post(
            LoadAdTask(
                currentManager,
                11,
                this,
                adContent
            )
        )
        return -1
    }

    /**
     * Being inline with a lambda, the message string is built only when debug mode is on.
     */
    internal inline fun verbose(message: () -> String) {
        if (DebugMode.isEnabled()) Log.v(
            "CAS.AI",
            "BannerView" + getSize() + ": " + message()
        )
    }

    private fun requestLoad() {
        if (inLoadedState) {
            if (DebugMode.isEnabled())
                AdLogger.log(
                    "BannerView" + getSize(),
                    ": Already loading",
                    Log.VERBOSE,
                    "CAS.AI"
                )
        } else {
            tryLoadAd()
        }
    }

    /**
     * Window visible and view shown: content is resumed, or with no content and autoload on a load
     * is requested; otherwise the content is paused. When the manager has banners disabled, the
     * content is neither resumed nor paused, and with autoload on tryLoadAd is called directly,
     * without the inLoadedState check in requestLoad.
     */
    private fun refreshAdState() {
        val cad = adContent
        if (windowVisible && isShown) {
            val currentManager = getManager()
            if (currentManager != null && !currentManager.isEnabled(AdType.Banner)) {
                if (isAutoloadEnabled) {
                    tryLoadAd()
                }
                return
            }
            if (cad != null) {
                cad.resume(this)
                return
            }
            if (isAutoloadEnabled) {
                if (DebugMode.isEnabled())
                    AdLogger.log(
                        "BannerView" + getSize(),
                        ": Try load ad after container view presented but Ad not ready",
                        Log.VERBOSE,
                        "CAS.AI"
                    )
                requestLoad()
            }
        } else {
            cad?.pause(this)
        }
    }

    /**
     * Never calls super, so the alpha value is ignored and only a warning is logged.
     */
    override fun setAlpha(alpha: Float) {
        Log.w("CAS.AI", "The Banner Ad View does not support changing alpha")
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only VISIBLE counts, so INVISIBLE and GONE both lead refreshAdState to pause the ad.
        windowVisible = visibility == View.VISIBLE
        refreshAdState()
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshAdState()
    }

    /**
     * Measures only the first child; with no visible child, the configured AdSize supplies the
     * width and height instead.
     */
    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childWidth = 0
        var childHeight = 0
        val firstChild = getChildAt(0)
        if (firstChild == null || firstChild.visibility == GONE) {
            getSize().run {
                childHeight = heightPixels(context)
                childWidth = widthPixels(context)
            }
        } else {
            measureChild(firstChild, widthMeasureSpec, heightMeasureSpec)
            childWidth = firstChild.measuredWidth
            childHeight = firstChild.measuredHeight
        }

        // resolveSize follows the parent's spec, so an EXACTLY spec overrides the banner size and
        // AT_MOST caps it.
        setMeasuredDimension(
            resolveSize(max(childWidth, suggestedMinimumWidth), widthMeasureSpec),
            resolveSize(max(childHeight, suggestedMinimumHeight), heightMeasureSpec)
        )
    }

    /**
     * Places only the first child, by gravity, inside the padding; other children are not laid
     * out.
     */
    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val firstChild = getChildAt(0)
        if (firstChild == null || firstChild.visibility == GONE) return

        val parentLeft = paddingLeft
        val parentWidth = right - left
        val parentHeight = bottom - top
        val width = firstChild.measuredWidth
        val height = firstChild.measuredHeight
        var childLeft = 0
        var childTop = 0
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> {
                // Free space is clamped at 0 before halving. Example: height 100, top and bottom
                // padding 10, child 50 gives 10 + 30/2 = 25.
                childTop =
                    paddingTop + max(0, parentHeight - paddingBottom - paddingTop - height) / 2
            }
            Gravity.BOTTOM -> {
                childTop = parentHeight - paddingBottom - height
            }
            else -> {
                childTop = paddingTop
            }
        }
        // Only the low horizontal bits are matched, so END falls into the RIGHT branch and START
        // into the default left placement, whatever the layout direction.
        when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> {
                childLeft =
                    parentLeft + max(0, parentWidth - paddingRight - parentLeft - width) / 2
            }
            Gravity.RIGHT -> {
                childLeft = parentWidth - paddingRight - width
            }
            else -> {
                childLeft = parentLeft
            }
        }
        firstChild.layout(childLeft, childTop, childLeft + width, childTop + height)
    }
}
