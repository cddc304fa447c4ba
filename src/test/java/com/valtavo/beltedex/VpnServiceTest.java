/*
 * Runs SDKVPNService through Robolectric and checks the state codes ActVpnService sends to a
 * registered ResultReceiver, along with ActAPI's connected flag. ShadowVpnBuilder decides whether
 * a tunnel can be made and records the DNS servers. ShadowVpnProtect records protected sockets.
 * Each test registers a fresh receiver first. Afterwards the shadow statics are reset and the VPN
 * is stopped, so the next test starts disconnected.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.weltadex.actsdk.SDKVPNService;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * The codes are kept in the order they were sent; the list is per instance, so each test
     * starts empty.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void receiveStates() {
        // With a null Handler, ResultReceiver runs onReceiveResult on the sending thread, so codes
        // are already recorded when start or stopVPN returns.
        ActVpnService.setVpnServiceResultReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
    }

    @After
    public void restoreTunnel() {
        ShadowVpnBuilder.tunnelAvailable = true;
        ShadowVpnBuilder.DNS_SERVERS.clear();
        ShadowVpnProtect.PROTECTED.clear();
        // Stops a tunnel a test left running, so the next test's codes begin with Connecting.
        ActVpnService.stopVPN();
    }

    private static ServiceController<SDKVPNService> start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(SDKVPNService.class, intent).create().startCommand(0, 1);
    }

    private static Intent connectivity(boolean connected) {
        return new Intent(RuntimeEnvironment.getApplication(), SDKVPNService.class).putExtra("connectivity", connected);
    }

    @Test
    public void startConnectsThroughTheTunnelCallbackAndStopAndRevokeDisconnect() {
        ServiceController<SDKVPNService> service = start(new Intent(RuntimeEnvironment.getApplication(), SDKVPNService.class));
        // Starting alone produces Connecting and then Connected, with nothing in between.
        assertEquals(Arrays.asList(ActVpnService.Connecting, ActVpnService.Connected), codes);
        assertTrue(ActAPI.isVpnConnected());
        assertTrue(ActVpnService.isRunning());
        assertEquals("the engine's DNS server", Arrays.asList("10.8.0.1"), ShadowVpnBuilder.DNS_SERVERS);

        ActVpnService.stopVPN();
        // Index 2 is the first code after the two from start.
        assertEquals(ActVpnService.Disconnected, (int) codes.get(2));
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(ActVpnService.isRunning());

        // A second start command on the same service instance connects again.
        service.startCommand(0, 2);
        assertTrue(ActAPI.isVpnConnected());
        service.get().onRevoke();
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertFalse(ActAPI.isVpnConnected());

        service.destroy();
        // Destroying the service clears the registered receiver.
        assertNull(ActVpnService.getVpnServiceResultReceiver());
    }

    @Test
    public void aTunnelTheHostRefusesFails() {
        ShadowVpnBuilder.tunnelAvailable = false;
        start(new Intent(RuntimeEnvironment.getApplication(), SDKVPNService.class));
        // A refused tunnel moves the service from Connecting straight to Failed.
        assertEquals(Arrays.asList(ActVpnService.Connecting, ActVpnService.Failed), codes);
        assertFalse(ActAPI.isVpnConnected());
    }

    @Test
    public void connectivityIntentsStopALostTunnelAndRestartOnReturn() {
        ServiceController<SDKVPNService> service = start(new Intent(RuntimeEnvironment.getApplication(), SDKVPNService.class));
        // A lost-connectivity intent drops the tunnel and returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(connectivity(false), 0, 2));
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertFalse(ActAPI.isVpnConnected());

        // With a null prepare result, the returning-connectivity intent returns START_STICKY and
        // starts SDKVPNService again.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Service.START_STICKY, service.get().onStartCommand(connectivity(true), 0, 3));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SDKVPNService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void aSocketTheEngineOpensBeforeTheTunnelIsProtected() {
        // The service is created without a start command, so no tunnel exists when the socket is
        // protected.
        SDKVPNService service = Robolectric.buildService(SDKVPNService.class).create().get();
        assertFalse(ActVpnService.isRunning());
        service.sock_protect_callback(42);
        assertEquals(Arrays.asList(42), ShadowVpnProtect.PROTECTED);
    }

    /** An app's base activity that handles the VPN permission result for the screens built on it. */
    public static class BaseActivity extends Activity {
        /**
         * The empty override is enough, because the test only needs the method to be declared on
         * the base class.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }

    public static class ScreenActivity extends BaseActivity {
    }

    @Test
    public void theVpnPermissionIsAskedOfAnActivityWhoseBaseClassTakesTheResult() {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // startVpn returns true and starts an activity for result with the ACT_VPN_PREPARED
        // request code.
        assertTrue(ActAPI.startVpn(activity, activity, SDKVPNService.class));
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
