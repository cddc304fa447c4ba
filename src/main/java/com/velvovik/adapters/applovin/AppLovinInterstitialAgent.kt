/*
 * Loads one AppLovin interstitial ad, keeps it in ad, and shows it through a new
 * AppLovinInterstitialAd created on each showAd call. This agent is the load, display and click
 * listener, and it turns those SDK callbacks into shown, closed and clicked events.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

internal class AppLovinInterstitialAgent(
    zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(zone), AppLovinAdLoadListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener {

    private var ad: AppLovinAd? = null

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun adReceived(ad: AppLovinAd?) {
        this.ad = ad
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadErrorCode(errorCode)
    }

    override fun isAdCached(): Boolean {
        // Counts as cached only while the base state agrees and an ad object is held. disposeAd
        // clears the ad.
        return super.isAdCached() && ad != null
    }

    override fun showAd(activity: Activity) {
        // The local copy lets the null check smart-cast. Without a stored ad, the agent reports
        // not ready.
        val ad = ad
        if (ad == null) {
            onAdNotReadyToShow()
            return
        }

        val interstitial = AppLovinInterstitialAd.create(sdk, activity)
        interstitial.setAdClickListener(this)
        interstitial.setAdDisplayListener(this)
        interstitial.showAndRender(ad)
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }
}
