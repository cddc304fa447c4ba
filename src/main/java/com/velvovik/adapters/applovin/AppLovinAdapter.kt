/*
 * Sets up the AppLovin SDK for the mediation layer. It checks the app ID, pushes privacy flags,
 * builds SDK settings and targeting, then starts initialization and reports completion through
 * onInitialized. initMain must run before onDebugModeChanged or onMuteAdSoundsChanged, because
 * both read the lateinit sdk it assigns. Whether the shared initializationAdUnitIds list is empty
 * decides the setup: a non-empty list gives a MAX-mediated setup on the activity, and an empty one
 * gives a plain setup on the context.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.sdk.AppLovinGender
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationPrivacy
import com.cleversolutions.ads.android.CAS
import java.util.Calendar
import kotlin.reflect.KClass

abstract class AppLovinAdapter(net: String) :
    MediationAdapter(net),
    AppLovinSdk.SdkInitializationListener {

    override val versionAndVerify: String
        get() = AppLovinSdk.VERSION

    override fun supportBidding(): Int {
        return 0
    }

    override val verifyError: String?
        get() = when {
            appID.isEmpty() -> "AppId is empty"
            // An empty ID is reported first. Any other ID must be exactly 86 characters long.
            appID.length != 86 -> "AppId is invalid"
            else -> null
        }

    /**
     * Assigned only in initMain. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sdk: AppLovinSdk

    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        val context = contextService.context

        // Each flag is pushed only when the privacy settings give a non-null answer, so an unknown
        // state leaves the SDK's current value unchanged.
        val hasUserConsent = privacySettings.hasConsentGDPR("AppLovin")
        if (hasUserConsent  != null) {
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context)
        }
        val doNotSell = privacySettings.isOutSaleCCPA("AppLovin")
        if (doNotSell != null) {
            AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
        }
        val isAgeRestrictedUser = privacySettings.isAppliesCOPPA("AppLovin")
        if (isAgeRestrictedUser != null) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, context)
        }
    }

    override fun initMain() {
        val maxInitialize = initializationAdUnitIds.isNotEmpty()

        val context: Context = if (maxInitialize) {
            contextService.activity
        } else {
            contextService.context
        }

        // Privacy flags are applied before the SDK instance is obtained and initialized below.
        onUserPrivacyChanged(privacySettings)

        val settings = AppLovinSdkSettings(context)
        settings.termsAndPrivacyPolicyFlowSettings.setEnabled(false)
        settings.setMuted(this.settings.mutedAdSounds)
        if (this.settings.debugMode) {
            settings.setVerboseLogging(true)
        }
        if (maxInitialize)
            settings.setInitializationAdUnitIds(initializationAdUnitIds)

        settings.setCreativeDebuggerEnabled(false)
        settings.setLocationCollectionEnabled(CAS.targetingOptions.locationCollectionEnabled)

        val sdk = AppLovinSdk.getInstance(appID, settings, context)
        this.sdk = sdk

        if (maxInitialize) {
            sdk.setMediationProvider(AppLovinMediationProvider.MAX)
            // If configureSdk fails while it reads SDK internals by reflection, the error is
            // logged as a warning and initialization goes on.
            try {
                sdk.configureSdk()
            } catch (e: Throwable) {
                warning(e.toString())
            }
        } else {
            // This plugin version string matches adapterVersion.
            sdk.setPluginVersion("12.3.1.0")
            sdk.setMediationProvider("cas")
        }

        if (userID.isNotEmpty())
            sdk.userIdentifier = userID

        val targetingData = sdk.targetingData
        val options = CAS.targetingOptions
        // Gender 1 is male, 2 is female
        if (options.gender == 1) {
            targetingData.gender = AppLovinGender.MALE
        } else if (options.gender == 2) {
            targetingData.gender = AppLovinGender.FEMALE
        }
        // A null keyword list sets the SDK keywords to null.
        targetingData.keywords = options.keywords?.toList()
        try {
            if (options.age > 0) {
                // Birth year is the current calendar year minus the age, so an age of 30 gives a
                // year 30 below the current one. An age of 0 or less sets nothing.
                targetingData.yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - options.age
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
        // This adapter is the listener, so completion arrives in onSdkInitialized, which ignores
        // the configuration.
        sdk.initializeSdk(this)
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        onInitialized()
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        sdk.settings.setVerboseLogging(enabled)
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        sdk.settings.setMuted(mute)
    }

    override val adapterVersion: String
        get() = "12.3.1.0"

    override val requiredVersion: String
        get() = "12.3.1"

    override val networkClass: KClass<*>
        get() = AppLovinFullscreenActivity::class
}
