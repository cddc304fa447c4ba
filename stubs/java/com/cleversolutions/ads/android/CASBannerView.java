/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cleversolutions.ads.MediationManager;

/** A plain box that reads "Ad" once it has a manager and loads. */
public class CASBannerView extends TextView {
    private MediationManager manager;

    public CASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    public void setManager(MediationManager manager) {
        this.manager = manager;
    }

    public void loadAd() {
        if (manager != null) {
            setText("Ad");
            setTextColor(Color.BLACK);
            setBackgroundColor(Color.rgb(255, 224, 130));
            setVisibility(VISIBLE);
        }
    }
}
