/* Stand-in for the billing SDK, which the registry does not serve. With no store here it answers unpaid: no paywall and a failed purchase, unless a test's own call says otherwise. */
package com.adapty;

import android.app.Activity;

import com.adapty.errors.AdaptyError;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.adapty.models.AdaptyProfile;
import com.adapty.utils.AdaptyResult;
import com.adapty.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public final class Adapty {
    private static AdaptyPaywall storePaywall;
    private static List<AdaptyPaywallProduct> storeProducts;
    private static boolean purchaseSucceeds;

    private Adapty() {
    }

    /** Only a test calls this: the store then has this paywall with these products. */
    public static void setStorePaywall(AdaptyPaywall paywall, List<AdaptyPaywallProduct> products) {
        storePaywall = paywall;
        storeProducts = products;
    }

    /** Only a test calls this. */
    public static void setPurchaseSucceeds(boolean succeeds) {
        purchaseSucceeds = succeeds;
    }

    /**
     * The locale is ignored here; Adapty itself fetches the placement's paywall from its servers.
     */
    public static void getPaywall(String placementId, String locale, ResultCallback<AdaptyPaywall> callback) {
        if (storePaywall != null && storePaywall.getPlacementId().equals(placementId)) {
            callback.onResult(new AdaptyResult.Success<>(storePaywall));
        } else {
            callback.onResult(new AdaptyResult.Error<>(new AdaptyError("No paywall " + placementId + ": no store")));
        }
    }

    public static void getPaywallProducts(AdaptyPaywall paywall, ResultCallback<List<AdaptyPaywallProduct>> callback) {
        if (paywall == storePaywall && storeProducts != null) {
            callback.onResult(new AdaptyResult.Success<>(new ArrayList<>(storeProducts)));
        } else {
            callback.onResult(new AdaptyResult.Error<>(new AdaptyError("No products: no store")));
        }
    }

    public static void makePurchase(Activity activity, AdaptyPaywallProduct product, ResultCallback<AdaptyProfile> callback) {
        if (purchaseSucceeds) {
            callback.onResult(new AdaptyResult.Success<>(new AdaptyProfile()));
        } else {
            callback.onResult(new AdaptyResult.Error<>(new AdaptyError("Purchase not completed: unpaid")));
        }
    }
}
