/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads;

import android.app.Activity;
import android.content.Context;

public class CASAppOpen {
    private boolean available;

    public static CASAppOpen create(MediationManager manager) {
        return new CASAppOpen();
    }

    public void loadAd(Context context, boolean landscape, LoadAdCallback callback) {
        available = true;
        callback.onAdLoaded();
    }

    public boolean isAdAvailable() {
        return available;
    }

    /** Shows the loaded ad once. */
    public void show(Activity activity) {
        available = false;
    }
}
