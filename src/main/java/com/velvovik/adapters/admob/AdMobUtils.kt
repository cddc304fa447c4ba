/*
 * Builds AdMob and Ad Manager requests from the shared privacy and targeting settings, and turns
 * AdMob load errors and paid-event values into mediation callbacks. createRequestBuilder reads
 * privacySettings and CAS.targetingOptions, and the two error helpers share one code mapping.
 */
package com.velvovik.adapters.admob

import android.os.Bundle
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.cleversolutions.ads.android.CAS
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal fun MediationUnit.createRequestBuilder(): AdManagerAdRequest.Builder {
    val builder = AdManagerAdRequest.Builder()
    val bundle = Bundle(2)
    // Only an explicit false adds npa, so a null answer leaves it out. Likewise, rdp needs an
    // explicit true.
    if (privacySettings.hasConsentGDPR("AdMob") == false) {
        bundle.putString("npa", "1")
    }
    if (privacySettings.isOutSaleCCPA("AdMob") == true) {
        bundle.putInt("rdp", 1)
    }
    // The extras bundle is attached only when at least one of the two flags was set.
    if (bundle.size() > 0) {
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
    }

    CAS.targetingOptions.keywords?.forEach {
        builder.addKeyword(it)
    }
    // A URL of 1 to 511 characters is passed on. An empty or longer one is dropped without any
    // report.
    CAS.targetingOptions.contentUrl?.let { contentUrl ->
        if (contentUrl.isNotEmpty() && contentUrl.length < 512)
            builder.setContentUrl(contentUrl)
    }

    builder.setHttpTimeoutMillis(15000)
    return builder
}

/**
 * A placement such as "/123/banner" counts as an Ad Manager path, and any other first character
 * does not.
 */
internal fun MediationAgent.isAdManagerPath(): Boolean {
    return placementId.startsWith('/')
}

// Maps AdMob load error codes to mediation error codes
internal fun MediationAgent.handleLoadError(error: LoadAdError) {
    when (error.code) {
        1 -> onAdFailedToLoad(error.message, 6)
        2 -> onAdFailedToLoad(2)
        3, 9 -> onAdFailedToLoad(3)
        8, 10, 11 -> onAdFailedToLoad(error.message, 6)
        else -> onAdFailedToLoad(error.message, 0)
    }
}

internal fun MediationAgent.reportRevenue(value: AdValue) {
    // Precision type 0 is unknown, 3 is precise
    if (value.currencyCode != "USD" || value.precisionType == 0) {
        onAdRevenuePaid()
    } else {
        // For example, 1_500_000 micros in USD with precision 3 reports 1.5 with flag 1. Other
        // known precisions report flag 0.
        onAdRevenuePaid(
            value.valueMicros / 1_000_000.0,
            if (value.precisionType == 3) 1 else 0
        )
    }
}

internal fun LoadAdError.toMediationErrorCode(): Int {
    // Uses the same mapping as handleLoadError, so code 9 gives 3 and an unlisted code gives 0.
    return when (code) {
        1 -> 6
        2 -> 2
        3, 9 -> 3
        8, 10, 11 -> 6
        else -> return 0
    }
}
