/*
 * Collects mediation settings through chained with* setters, each of which returns the same
 * builder, then resolves them in initialize() into a MediationManager. Outside the main process,
 * or when the ID is empty and a completion listener is set, initialize returns a
 * DemoMediationManager. If a manager is already registered under the same ID, that manager is
 * returned. Otherwise a BannerMediationManager is constructed with the builder itself. Setters
 * must therefore be called before build or initialize, and the fields are readable from outside
 * but only the builder writes them.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.CASUtilities
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS.ManagerBuilder

internal class ManagerBuilderImpl : ManagerBuilder {

    var contextService: ContextService? = null
        private set
    var completionListener: InitializationListener? = null
        private set
    var testAdMode = false
        private set
    var frameworkName: String? = null
        private set
    var frameworkVersion: String? = null
        private set
    var consentFlow: ConsentFlow? = null
        private set

    /**
     * Both withCasId and withManagerId write this field, so whichever is called last wins.
     */
    var casId: String = ""
        private set
    /**
     * withAdTypes rebuilds this from zero and withEnabledAdTypes replaces it with raw flags; if
     * neither is called, the default 7 is kept.
     */
    var adTypesFlags: Int = 7
        private set
    var userId: String = ""
        private set
    /**
     * Keys are unique, so a repeated withMediationExtras key overwrites the earlier value.
     */
    val mediationExtras = hashMapOf<String, String>()

    override fun build(context: Context): MediationManager {
        // build and initialize(Context) take the same path through the ContextService overload.
        return initialize(ServiceLocator.contextServiceOf(context))
    }

    override fun initialize(context: Context): MediationManager {
        return initialize(ServiceLocator.contextServiceOf(context))
    }

    override fun initialize(contextService: ContextService): MediationManager {
        val app = contextService.application
        // Outside the main process only a placeholder manager is returned
        if (!CASUtilities.isMainProcess(app)) {
            // The lookup result is unused here, and the placeholder carries casId as it stands,
            // which may still be empty.
            ServiceLocator.contextServiceOf(app)
            return DemoMediationManager(casId)
        }
        // This is stored only on the main-process path and before the ID is checked, so it is set
        // even when a placeholder is returned for a bad ID.
        this.contextService = contextService
        // For an empty ID, test mode substitutes "demo" and continues; otherwise the error is
        // logged and the outcome depends on whether a listener is set.
        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                val message =
                    "The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                Log.e("CAS.AI", message)

                // With a listener, it receives a failed configuration synchronously and the caller
                // gets an "Invalid" placeholder; without one, the RuntimeException below is
                // thrown.
                completionListener?.let {
                    val demo = DemoMediationManager("Invalid")
                    it.onCASInitialized(
                        InitialConfiguration("Not registered ID", demo, null, false)
                    )
                    return demo
                }

                throw RuntimeException(message)
            }
        }
        // A manager already registered under the same ID is reused, so a second initialize with
        // "demo" returns the first instance and this builder's other settings are not applied.
        val current = ServiceLocator.findManager(casId)
        if (current != null) {
            if (ServiceLocator.isDebugLogEnabled()) {
                Log.d("CAS.AI", "MediationManager with ID $casId already initialized")
            }
            completionListener?.let {
                // A ready manager reports its configuration at once; otherwise the listener is
                // added to the list that LoadAdTask's notify opcode walks.
                if (current.isReady()) {
                    it.onCASInitialized(current.initialConfiguration())
                } else {
                    current.listeners().add(it)
                }
            }
            return current
        }
        return BannerMediationManager(this)
    }

    override fun withAdTypes(vararg adTypes: AdType): ManagerBuilder {
        // The flags are reset before OR-ing so that earlier types do not carry over, which means
        // an empty vararg leaves them at 0.
        adTypesFlags = 0
        adTypes.forEach { adTypesFlags = adTypesFlags or it.toFlag() }
        return this
    }

    override fun withCasId(casId: String): ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): ManagerBuilder {
        this.completionListener = listener
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): ManagerBuilder {
        this.consentFlow = flow
        return this
    }

    override fun withFramework(name: String, version: String): ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun withManagerId(managerId: String): ManagerBuilder {
        this.casId = managerId
        return this
    }

    override fun withMediationExtras(key: String, value: String): ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withUserID(userID: String): ManagerBuilder {
        this.userId = userID
        return this
    }

    override fun withEnabledAdTypes(flags: Int): ManagerBuilder {
        adTypesFlags = flags
        return this
    }

    override fun withTestAdMode(enabled: Boolean): ManagerBuilder {
        testAdMode = enabled
        return this
    }
}
