package com.valtavo.beltedex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import androidx.annotation.NonNull;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.android.CASBannerView;

/**
 * The app's ad helper over the app-wide ad manager App.Manager: banners and the fullscreen
 * (interstitial) ad. No ads are loaded or shown while premium is active.
 */
public class AdAdmob {
    private final Activity activity;
    private ProgressDialog progressDialog;

    public AdAdmob(Activity activity) {
        this.activity = activity;
    }

    public void BannerAd(View bannerView) {
        LoadBanner((CASBannerView) bannerView);
    }

    public void ShowBannerAd(View parent, int bannerId) {
        LoadBanner(parent.findViewById(bannerId));
    }

    /**
     * With premium active the banner is hidden and never given the manager, so it makes no ad
     * request.
     */
    private void LoadBanner(CASBannerView banner) {
        if (App.IsPremiumActive) {
            banner.setVisibility(View.GONE);
            return;
        }
        banner.setManager(App.Manager);
        banner.loadAd();
    }

    public void PreloadFullscreenAd() {
        // Loads only when no interstitial is already waiting, so repeated calls never start a
        // second request.
        if (!App.IsPremiumActive && !App.Manager.isInterstitialReady()) {
            App.Manager.loadInterstitial();
        }
    }

    /**
     * Shows a progress dialog while the interstitial opens; the dialog goes when the ad shows or
     * fails, and the next ad is preloaded.
     */
    public void ShowFullscreenAd() {
        if (App.IsPremiumActive) {
            return;
        }
        // Nothing shows on this call when no ad is ready. A load is started so that a later call
        // can show one.
        if (!App.Manager.isInterstitialReady()) {
            PreloadFullscreenAd();
            return;
        }
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
        // ad opens.
        progressDialog = ProgressDialog.show(activity, null, "Loading ad…", true, false);
        App.Manager.showInterstitial(activity, new AdCallback() {
            @Override
            public void onShown(@NonNull AdStatusHandler adStatusHandler) {
                HideProgressDialog();
            }

            @Override
            public void onShowFailed(@NonNull String message) {
                HideProgressDialog();
                PreloadFullscreenAd();
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onClosed() {
                // A closed ad is used up, so the next one is loaded for the following call.
                PreloadFullscreenAd();
            }
        });
    }

    public void HideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when nothing was showing, so a later call never dismisses a stale dialog.
        progressDialog = null;
    }
}
