/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads.android;

import android.content.Context;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.InitializationListener;
import com.cleversolutions.ads.MediationManager;

public final class CAS {
    private CAS() {
    }

    public static ManagerBuilder buildManager() {
        return new ManagerBuilder();
    }

    public static final class ManagerBuilder {
        private InitializationListener completionListener;

        public ManagerBuilder withCasId(String casId) {
            return this;
        }

        public ManagerBuilder withConsentFlow(ConsentFlow consentFlow) {
            return this;
        }

        public ManagerBuilder withCompletionListener(InitializationListener listener) {
            completionListener = listener;
            return this;
        }

        public ManagerBuilder withAdTypes(AdType... adTypes) {
            return this;
        }

        public ManagerBuilder withTestAdMode(boolean testAdMode) {
            return this;
        }

        /**
         * Here the listener is called at once, inside initialize, with no error. The real SDK
         * initialises in the background and reports later.
         */
        public MediationManager initialize(Context context) {
            MediationManager manager = new MediationManager();
            if (completionListener != null) {
                completionListener.onCASInitialized(new InitialConfiguration(null, manager));
            }
            return manager;
        }
    }
}
