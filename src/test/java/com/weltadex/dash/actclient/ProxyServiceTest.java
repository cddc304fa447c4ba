/*
 * Exercises ActProxyService under Robolectric against the Engine stub, which logs calls that reach
 * outside the app in Engine.RECORDED. The tests cover the proxy thread's life across a restart
 * intent and destroy, how connectivity intents map to reachabilityChanged calls, and the codec id
 * format.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import actengine.Engine;

import com.valtavo.beltedex.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    /**
     * Counts how many times a call string appears in the recorded list.
     */
    private static int count(String call) {
        return Collections.frequency(Engine.RECORDED, call);
    }

    @Test
    public void theProxyThreadRunsUntilStoppedAndRestartsOnRequest() throws Exception {
        Fixtures.device();
        ServiceController<ActProxyService> controller = Robolectric.buildService(ActProxyService.class).create();
        assertTrue(ActAPI.actIsInited());
        assertTrue(Engine.RECORDED.contains("actPrepare 0"));
        ActProxyService service = controller.get();
        service.startProxyThread();
        Thread proxyThread = service.proxyThread;
        // The stub's startProxy blocks until stopProxy, so the thread stays alive while waiting
        // here.
        Fixtures.await(() -> count("startProxy") == 1);

        controller.withIntent(new Intent(ActProxyService.ACTION_RESTART_SERVICE)).startCommand(0, 2);
        // A restart leads to a second startProxy call while the first thread is still alive.
        Fixtures.await(() -> count("startProxy") == 2);
        assertTrue(proxyThread.isAlive());

        controller.destroy();
        // Destroying the service must end the thread within 2 seconds.
        proxyThread.join(2000);
        assertFalse(proxyThread.isAlive());
    }

    @Test
    public void aConnectivityChangeReportsTheActiveNetworkOrNotReachable() {
        Fixtures.device();
        ServiceController<ActProxyService> controller = Robolectric.buildService(ActProxyService.class).create();
        Engine.RECORDED.clear();
        controller.withIntent(new Intent().putExtra("network", ActAPI.CONNECTIVITY_CHANGE)).startCommand(0, 2);
        assertEquals(Collections.singletonList("reachabilityChanged " + ActAPI.WWAN_REACHABLE + " null"), Engine.RECORDED);

        // A "network" extra other than CONNECTIVITY_CHANGE adds no record, so the size stays 1.
        controller.withIntent(new Intent().putExtra("network", 0)).startCommand(0, 3);
        assertEquals(1, Engine.RECORDED.size());

        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next change reports NOT_REACHABLE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.withIntent(new Intent().putExtra("network", ActAPI.CONNECTIVITY_CHANGE)).startCommand(0, 4);
        assertEquals("reachabilityChanged " + ActAPI.NOT_REACHABLE + " null", Engine.RECORDED.get(1));
        assertEquals(2, Engine.RECORDED.size());
    }

    @Test
    public void codecIdsArePaddedAndRegroupedUnderTheProductCode() {
        assertEquals("IDS-abcdef01-3456-7891-1111-11111111", ActProxyService.getCodecId("abcdef0123456789", "IDS"));
        // Without a product code the 16-character id is padded with "1" to 36 characters and gets
        // no dashes.
        assertEquals("abcdef0123456789" + "1".repeat(20), ActProxyService.getCodecId("abcdef0123456789", null));
    }
}
