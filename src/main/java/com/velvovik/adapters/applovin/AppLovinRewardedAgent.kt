/*
 * Preloads an AppLovin rewarded ad into an incentivized interstitial and shows it once the SDK
 * reports it ready. Each requestAd replaces the held interstitial and disposeAd drops it. This
 * agent serves as the listener, so load, display, click and reward callbacks all land here. A
 * reward is signalled only through userRewardVerified, and the other reward callbacks do nothing.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

internal class AppLovinRewardedAgent(zone: String, private val sdk: AppLovinSdk) :
    MediationAgent(zone), AppLovinAdLoadListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener, AppLovinAdRewardListener {

    private var interstitial: AppLovinIncentivizedInterstitial? = null

    override fun requestAd() {
        // An empty zone creates the default incentivized interstitial. Otherwise it is bound to
        // the zone id.
        interstitial = if (placementId.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            AppLovinIncentivizedInterstitial.create(placementId, sdk)
        }
        // The non-null assertion holds because the property was assigned just above.
        interstitial!!.preload(this)
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial != null
    }

    override fun adReceived(ad: AppLovinAd?) {
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadErrorCode(errorCode)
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

    override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) {
        // Implemented method of AppLovinAdRewardListener
    }

    override fun userOverQuota(ad: AppLovinAd?, response: Map<String, String>?) {
        // Implemented method of AppLovinAdRewardListener
    }

    override fun userRewardRejected(ad: AppLovinAd?, response: Map<String, String>?) {
        // Implemented method of AppLovinAdRewardListener
    }

    override fun userRewardVerified(ad: AppLovinAd?, response: Map<String, String>?) {
        onAdCompleted()
    }

    override fun showAd(activity: Activity) {
        val interstitial = interstitial

        // Showing needs both a held interstitial and the SDK's ready flag. If either is missing,
        // the agent reports not ready.
        if (interstitial != null && interstitial.isAdReadyToDisplay) {
            // This agent is passed for every listener slot except the third, which gets null.
            interstitial.show(activity, this, null, this, this)
        } else {
            onAdNotReadyToShow()
        }
    }
}
