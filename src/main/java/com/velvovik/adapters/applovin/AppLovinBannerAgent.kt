/*
 * Loads AppLovin banners through the SDK's ad service and renders each received ad into one
 * AppLovinAdView. The view is created on the first load and reused for later ones. Load callbacks
 * arrive on this agent, and disposal hands the view to destroyMainThread, whose
 * onDestroyMainThread override destroys it.
 */
package com.velvovik.adapters.applovin

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationBannerAgent

internal class AppLovinBannerAgent(
    zone: String,
    private val sdk: AppLovinSdk
) : MediationBannerAgent(zone),
    AppLovinAdClickListener,
    AppLovinAdLoadListener {

    override var view: AppLovinAdView? = null

    override fun requestAd() {
        // With no zone, the size decides the request, and resolveAdSize throws here for a sizeId
        // other than 0 or 1.
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(resolveAdSize(), this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    private fun resolveAdSize(): AppLovinAdSize {
        return when (sizeId) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AppLovinAdView) target.destroy()
    }

    override fun pause() {
        view?.pause()
    }

    override fun resume() {
        // Like pause, this tolerates a null view before the first ad or after disposal.
        view?.resume()
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun adReceived(ad: AppLovinAd?) {
        // A null ad is reported as a failure with code 0, and nothing is rendered.
        if (ad == null) {
            onAdFailedToLoad("Ad lost view", 0)
            return
        }
        try {
            var adView = view
            // The view is built only on the first load that gets this far, then reused for every
            // later ad.
            if (adView == null) {
                adView = AppLovinAdView(sdk, resolveAdSize(), context)
                adView.setAdClickListener(this)
                val params = createLayoutParams()
                adView.layoutParams = params
                view = adView
                adView.visibility = View.VISIBLE
                // If the system does not keep the view visible, the load fails with code 0 and
                // 360000 as its third argument, and the ad is not rendered.
                if (adView.visibility != View.VISIBLE) {
                    onAdFailedToLoad("Ad blocked by OS", 0, 360000)
                    return
                }
            }
            adView.renderAd(ad)
            onAdLoaded()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadErrorCode(errorCode)
    }

}
