package com.valtavo.beltedex;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** The host's socket protection, which the device gives a prepared VPN service; tests see what was protected. */
@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    /**
     * Static, in call order, and cleared after each test.
     */
    static final List<Integer> PROTECTED = new ArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        PROTECTED.add(socket);
        // Protection always succeeds here.
        return true;
    }
}
