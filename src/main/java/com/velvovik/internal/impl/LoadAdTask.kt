/*
 * Wraps one deferred operation on a BannerMediationManager as a byte opcode plus up to two untyped
 * arguments, so an executor can take it as either a Runnable or a Callable. run() sends most
 * opcodes to the manager or to the ServiceLocator's return-to-app ad, casting payload and extra to
 * the type each opcode expects. call() handles only the opcode that notifies initialization
 * listeners. A task whose opcode is not checked by the entry point it is run through does nothing.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.BannerAdContent
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.services.ReturnToAppAd
import com.velvovik.internal.services.ServiceLocator
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import java.util.concurrent.Callable

internal class LoadAdTask(
    private val manager: BannerMediationManager,
    private val opcode: Byte,
    private val payload: Any? = null,
    private val extra: Any? = null
) : Runnable, Callable<Unit> {

    override fun call() {
        if (opcode == OPCODE_NOTIFY_INITIALIZED) {
            val config = manager.initialConfiguration()

            // The listener list is walked as linked nodes, and next is captured before the
            // callback, so the walk continues from the node that followed even if the callback
            // changes current's link.
            var current = manager.listeners().root
            while (current != null) {
                val next = current.next
                // Each listener's exception is logged and the loop goes on, so one failing
                // listener does not stop the rest.
                try {
                    current.value.onCASInitialized(config)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                current = next
            }
            // A "Connection failed" error keeps the listeners registered, while any other result,
            // including a null error, clears them.
            if (config.error != "Connection failed") {
                manager.listeners().clear()
            }
        }
    }

    override fun run() {
        if (opcode == OPCODE_INITIALIZE)
            manager.initialize(payload as ManagerBuilderImpl)
        else if (opcode == OPCODE_RESUME_INTERSTITIAL) {
            manager.interstitialAd().pause()
            manager.interstitialAd().resume()
        } else if (opcode == OPCODE_RESUME_REWARDED) {
            manager.rewardedAd().pause()
            manager.rewardedAd().resume()
        } else if (opcode == OPCODE_SHOW_FULLSCREEN)
            (payload as FullScreenContentWrapper).show(extra as Activity)
        else if (opcode == OPCODE_SET_ENABLED)
            BannerMediationManager.setAdTypeEnabled(manager, payload as AdType, extra as Boolean)
        else if (opcode == OPCODE_SHOW_BANNER)
            // extra uses a safe cast, so missing or other-typed content passes null instead of
            // throwing.
            manager.showBanner(payload as CASBannerInternal, extra as? BannerAdContent)
        else if (opcode == OPCODE_CREATE_RTA) {
            ServiceLocator.setReturnToAppAd(ReturnToAppAd(manager, payload as AdCallback))
        }
        else if (opcode == OPCODE_CLOSE_RTA) {
            ServiceLocator.returnToAppAd()?.let {
                // The return-to-app ad is destroyed only when it has no manager or belongs to this
                // one, so a task from another manager leaves it in place.
                if (it.manager == null || it.manager == manager) {
                    if (ServiceLocator.isDebugLogEnabled()) Log.d("CAS.AI", "Destroy Return to App Ad")
                    ServiceLocator.setReturnToAppAd(null)
                }
            }
        }
        else if (opcode == OPCODE_SHOW_RTA_PAGE)
            ServiceLocator.returnToAppAd()?.show()
        else if (opcode == OPCODE_LOAD_AD)
            manager.loadAd()
    }

    companion object {
        const val OPCODE_INITIALIZE: Byte = 1
        const val OPCODE_RESUME_INTERSTITIAL: Byte = 2
        const val OPCODE_RESUME_REWARDED: Byte = 3
        const val OPCODE_SHOW_FULLSCREEN: Byte = 4
        const val OPCODE_SET_ENABLED: Byte = 7
        const val OPCODE_SHOW_BANNER: Byte = 11
        const val OPCODE_NOTIFY_INITIALIZED: Byte = 15
        const val OPCODE_CREATE_RTA: Byte = 16
        const val OPCODE_CLOSE_RTA: Byte = 17
        const val OPCODE_SHOW_RTA_PAGE: Byte = 18
        const val OPCODE_LOAD_AD: Byte = 19
    }
}
