/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads;

import android.app.Activity;

public class MediationManager {
    private boolean interstitialReady;
    private AdCallback appReturnCallback;

    /** Kept for the ad shown when the user returns to the app. */
    public void enableAppReturnAds(AdCallback callback) {
        appReturnCallback = callback;
    }

    public void loadInterstitial() {
        interstitialReady = true;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Shows the loaded interstitial and uses it up; without one the show fails. */
    public void showInterstitial(Activity activity, AdCallback callback) {
        if (!interstitialReady) {
            callback.onShowFailed("No Fill");
            return;
        }
        interstitialReady = false;
        // Closes at once, unlike the SDK, which waits for the user.
        callback.onShown(new AdStatusHandler());
        callback.onClosed();
    }
}
