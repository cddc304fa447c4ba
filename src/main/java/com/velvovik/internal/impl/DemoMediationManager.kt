/*
 * Implements MediationManager as an inert demo manager. isDemoAdMode is always true, and every ad
 * type reports disabled. Interstitial and rewarded ads never report ready, and load, show and
 * app-return calls do nothing. The only state kept is the manager ID, a last-page content slot
 * that is stored and returned as given, and a load event object that this class never fires.
 */
package com.velvovik.internal.impl

import android.app.Activity

import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

class DemoMediationManager(private val managerID: String) : MediationManager {

    override val isDemoAdMode: Boolean
        get() = true

    override fun getManagerID(): String {
        return managerID
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        return
    }

    override fun isEnabled(type: AdType): Boolean {
        return false
    }

    override fun disableAppReturnAds() {
    }

    override fun enableAppReturnAds(callback: AdCallback) {
    }

    override fun skipNextAppReturnAds() {
    }

    override fun isFullscreenAdVisible(): Boolean {
        return false
    }

    /**
     * Created once per manager, so every caller of getOnAdLoadEvent gets the same instance.
     */
    private val onAdLoadEvent = CASEvent<Any>()

    override fun getOnAdLoadEvent(): CASEvent<Any> = onAdLoadEvent

    override fun getLastPageAdContent(): LastPageAdContent? {
        return _lastPageAdContent
    }

    override fun setLastPageAdContent(ad: LastPageAdContent?) {
        _lastPageAdContent = ad
    }

    private var _lastPageAdContent: LastPageAdContent? = null

    override fun isInterstitialReady(): Boolean {
        return false
    }

    override fun loadInterstitial() {
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
    }

    override fun isRewardedAdReady(): Boolean {
        return false
    }

    override fun loadRewardedAd() {
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
    }
}
