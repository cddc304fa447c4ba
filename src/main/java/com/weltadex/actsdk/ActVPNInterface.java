/*
 * Callbacks for VPN connection state changes and init completion.
 */
package com.weltadex.actsdk;

public interface ActVPNInterface {
    void onVPNConnecting();
    void onVPNFailed();
    void onVPNConnected();
    void onVPNDisconnected();
    void onVPNRetrying();
    void vpnInitComplete();
}
