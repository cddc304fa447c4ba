/*
 * Holds shared AppLovin state and helpers. These are the initializationAdUnitIds list that
 * AppLovinAdapter reads, a mapping from AppLovin load error codes to mediation failures, and
 * configureSdk. configureSdk reaches a static properties map inside the SDK by reflection and
 * writes one property, calling readSdkProperties, findSdkProperty and setSdkProperty in that
 * order.
 */
package com.velvovik.adapters.applovin

import com.applovin.impl.sdk.c.b_2
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

private var mraProperty: b_2? = null

/**
 * Shared mutable list. When it is non-empty, AppLovinAdapter.initMain switches to its MAX setup.
 */
internal val initializationAdUnitIds = mutableListOf<String>()

@Suppress("UNCHECKED_CAST")
private fun readSdkProperties(): Map<String, Any?> {
    // The lowercased name is not used; the properties map is read from a fixed field name
    b_2.aLe.name.lowercase()
    val field = b_2::class.java.getDeclaredField("aLr")
    field.isAccessible = true
    // Passing null reads the field as a static one. Accessibility is reset before the cast.
    val properties: Any? = field[null]
    field.isAccessible = false
    return properties as? Map<String, Any?>
        ?: throw NullPointerException("Internal AppLovin properties field name mismatch")
}

private fun findSdkProperty(key: String, map: Map<String, Any?>): b_2 {
    // A missing key and a value of another type both throw NullPointerException with the key in
    // the message.
    return map[key] as? b_2
        ?: throw NullPointerException("Internal AppLovin property with key [$key] not found.")
}

private fun setSdkProperty(sdk: AppLovinSdk, property: b_2, value: Any?) {
    sdk.a().Cs().a(property, value)
}

// Maps AppLovin load error codes to mediation errors
internal fun MediationAgent.handleLoadErrorCode(errorCode: Int) {
    // For example, -1009 gives failure code 2, and an unlisted code such as 5 reports
    // "UNSPECIFIED_ERROR 5" with code 0.
    when (errorCode) {
        204 -> {
            onAdFailedToLoad(3)
        }
        -1001, -1009 -> {
            onAdFailedToLoad(2)
        }
        -22 -> {
            onAdFailedToLoad("Not initialized", 0)
        }
        -900 -> {
            onAdFailedToLoad(6)
        }
        -200,
        -201,
        -202 -> {
            onAdFailedToLoad("Device memory may be out of space", 0)
        }
        -800 -> {
            onAdFailedToLoad("Invalid response or wrong OS", 0)
        }
        -7 -> {
            onAdFailedToLoad(6)
        }
        else -> {
            onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode", 0)
        }
    }
}

internal fun AppLovinSdk.configureSdk() {
    val map = readSdkProperties()

    // The looked-up property is kept in the file-level mraProperty. A missing key throws before
    // anything is written.
    mraProperty = findSdkProperty("mra", map)

    setSdkProperty(
        this,
        findSdkProperty("auto_init_mediation_debugger", map),
        false
    )
}
