/*
 * Robolectric tests of the SDK layer beside the screen: token revalidation at start, direct SDK
 * calls for acceleration, ad block, proxy properties and proxy events, a repeated init during the
 * proxy start, config defaults and the stored device id. Each test first resets the SDK's static
 * state through Fixtures. The engine records the calls it receives in Engine.RECORDED, and the
 * tests search or count that record to see what the SDK asked of it.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.ActSDKInternal;
import com.weltadex.actsdk.ActVPNInterface;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;

import actengine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ActSdkTest {

    /**
     * Opens the same preferences file the SDK keeps its settings in, so tests can plant and read
     * the stored code, its timestamp, the attempt counter and the uuid.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ActSDK.VPN_SETTINGS, Context.MODE_PRIVATE);
    }

    /** A stored code whose validation is due: events 120 and then 139 from the token server. */
    private static MainActivity startWithDueValidation(int attemptsBefore) {
        Fixtures.newProcess();
        // storeProductCode(false) writes an updated-at time of 0, so the stored code counts as
        // never validated and a validation is due at start.
        Fixtures.storeProductCode(false);
        // Seeds the attempt counter; the wait below expects it exactly one higher, so the start
        // must make one validation attempt.
        settings().edit().putInt("token_validation_attempt", attemptsBefore).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for two signs that validation ran: the counter has risen and the engine was asked
        // for the SDK product code.
        Fixtures.await(() -> settings().getInt("token_validation_attempt", 0) == attemptsBefore + 1
                && Engine.RECORDED.contains("fetchSDKProductCode"));
        Fixtures.await(() -> true);
        return main;
    }

    @Test
    public void aTokenTheServerRefusesLeavesNoValidCodeAndCountsTheAttempt() {
        MainActivity main = startWithDueValidation(0);
        // The refused token still leads to a licence update, and below the attempt limit the code
        // stays stored as TESTPC, yet the connect button only toasts.
        assertTrue(Engine.RECORDED.contains("updateLicenseNow"));
        assertEquals("TESTPC", settings().getString("sdk_product_code", ""));
        main.findViewById(R.id.vpn_btn).performClick();
        assertEquals("Invalid SDK Token", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastTheMaximumAttemptsTheCodeIsStoredAsInvalid() {
        // With 10 earlier attempts this start makes the 11th, past the default maximum of 10 read
        // in the defaults test, so the code is stored as the string invalid.
        startWithDueValidation(10);
        assertEquals("invalid", settings().getString("sdk_product_code", ""));
    }

    @Test
    public void sdkCallsBesideTheUi() {
        // The admin port is set before the SDK starts; with 9000 the proxy port the engine then
        // reports is 9040.
        ActSDK.getInstance().setAdminPort(9000);
        Fixtures.startMain();
        ActSDK sdk = ActSDK.getInstance();
        assertTrue(sdk.isProxyStarted());
        assertEquals(9040, ActAPI.getProxyPort());

        assertTrue(sdk.setAcceleration(true));
        // A second call with the value already set returns false, so the result reports a change,
        // not the final state.
        assertFalse("no change, no success", sdk.setAcceleration(true));
        sdk.setGlobalAdBlock(true);
        ActConfig config = new ActConfig();
        ActAPI.getActConfig(config);
        assertTrue(config.adblock);

        // The proxy keys are process-wide system properties, so a copy is taken here and put back
        // in finally, keeping them out of later tests.
        Properties host = (Properties) System.getProperties().clone();
        try {
            sdk.setApplicationClass(App.class.getName());
            sdk.setProxy(RuntimeEnvironment.getApplication());
            assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
            // Both the http and https keys are written, with the port as a decimal string.
            assertEquals("9040", System.getProperty("http.proxyPort"));
            sdk.resetProxy(RuntimeEnvironment.getApplication());
            assertNull(System.getProperty("http.proxyHost"));
        } finally {
            System.setProperties(host);
        }

        // The proxy-started flag follows the events passed to actEvent.
        sdk.actEvent(ActSDK.ACT_EVENT_STOPPED);
        assertFalse(sdk.isProxyStarted());
        sdk.actEvent(ActSDK.ACT_EVENT_STARTED);
        assertTrue(sdk.isProxyStarted());
    }

    /** An activity that only takes the SDK's callbacks, created without running its lifecycle. */
    public static class Host extends Activity implements ActVPNInterface {
        /**
         * Every callback is empty; the test checks only what the engine was asked.
         */
        public void onVPNConnecting() {
        }

        public void onVPNFailed() {
        }

        public void onVPNConnected() {
        }

        public void onVPNDisconnected() {
        }

        public void onVPNRetrying() {
        }

        public void vpnInitComplete() {
        }
    }

    @Test
    public void aStartDuringTheProxyTransitionRetriesLaterInsteadOfStartingTwice() throws Exception {
        Fixtures.newProcess();
        Fixtures.storeProductCode(true);
        // Built but not set up, so no onCreate runs and the only SDK start comes from the calls
        // below.
        Host host = Robolectric.buildActivity(Host.class).get();
        // Counts prepare calls already in the shared record from earlier tests, so the assert
        // checks only the increase.
        int prepared = Collections.frequency(Engine.RECORDED, "actPrepare 3");
        ActSDK sdk = ActSDK.getInstance();
        sdk.initSDKwithToken(RuntimeEnvironment.getApplication(), host, "T");
        // The second init arrives while the first is still starting the proxy.
        sdk.initSDKwithToken(RuntimeEnvironment.getApplication(), host, "T");
        Fixtures.await(sdk::isProxyStarted);
        // Waits past the SDK's delayed retry, so a second prepare would be in the record before
        // the count.
        Thread.sleep(1500);
        Fixtures.await(() -> true);
        // Exactly one more actPrepare 3 than before: the repeated init did not prepare the engine
        // a second time.
        assertEquals(prepared + 1, Collections.frequency(Engine.RECORDED, "actPrepare 3"));
    }

    @Test
    public void unsetConfigNumbersFallBackToTheDefaults() {
        Fixtures.startMain();
        // With no config values the defaults are one day in milliseconds, 10 attempts and two
        // minutes between failed attempts.
        assertEquals(86400000, ActSDKInternal.getTokenValidationInterval());
        assertEquals(10, ActSDKInternal.getMaxTokenValidationAttempt());
        assertEquals(120000, ActSDKInternal.getFailedTokenValidationAttemptInterval());
        // Null, empty and INVALID all fail validation, while the stored TESTPC passes.
        assertFalse(ActSDKInternal.isValidProductCode(null));
        assertFalse(ActSDKInternal.isValidProductCode(""));
        assertFalse(ActSDKInternal.isValidProductCode("INVALID"));
        assertTrue(ActSDKInternal.isValidProductCode("TESTPC"));
    }

    @Test
    public void theDeviceIdOfAFirstLaunchIsTheOneLaterLaunchesRead() {
        Fixtures.startMain();
        // Removing the uuid mimics a first launch; the first getCodecId call must store an id that
        // the second call reads back unchanged.
        settings().edit().remove("uuid").commit();
        String firstLaunch = ActSDKInternal.getCodecId("TESTPC");
        assertEquals(firstLaunch, ActSDKInternal.getCodecId("TESTPC"));
    }
}
