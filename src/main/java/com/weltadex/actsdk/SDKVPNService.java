/*
 * VPN service class that startVpn hands to ActAPI. It reports its own class and the application
 * context to ActVpnService, always answers that the VPN should be connected, and ignores requests
 * to save the intended state.
 */
package com.weltadex.actsdk;

import android.content.Context;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class SDKVPNService extends ActVpnService {

    private static String TAG = "SDKVPNService";

    @Override
    public Class<?> getVpnServiceClass() {
        return SDKVPNService.class;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void saveIntendedVpnState(boolean val) {

    }

    @Override
    public boolean shouldBeConnected() {
        return true;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }
}
