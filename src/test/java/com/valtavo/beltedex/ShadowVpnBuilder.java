/*
 * Replaces VpnService.Builder so a VPN service can run here. The address and route calls only
 * return the builder so chained calls keep working. DNS servers are recorded in DNS_SERVERS.
 * establish returns an open read-write descriptor on a fresh temp file, or null when a test clears
 * tunnelAvailable. Both statics outlive a test, so VpnServiceTest resets them after each one.
 */
package com.valtavo.beltedex;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The host's tunnel: this machine cannot make one, so tests supply it as the device would. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * When false, establish returns null, the result VpnServiceTest expects to end in the Failed
     * state.
     */
    static boolean tunnelAvailable = true;
    /**
     * Holds the addresses in call order, so the tests can compare it with an exact list.
     */
    static final List<String> DNS_SERVERS = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        DNS_SERVERS.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (!tunnelAvailable) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        // The file is removed when the JVM exits, not when the descriptor is closed.
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
