/*
 * Checks a run that starts with no stored product code and a token that yields none: the SDK stays
 * uninitialised, connect starts neither the VPN permission activity nor a service, and ad block
 * only toasts that it is not ready. Unlike the other test classes, nothing here stores a code
 * beforehand.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A JVM of its own: nothing here may have initialised the engine before. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void thePlaceholderTokenLeavesTheSdkUninitialisedAndConnectDoesNothing() {
        Fixtures.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.await(() -> true);
        assertNull(ActAPI.actGetProductCodeFromSDKToken("YOUR_SDK_TOKEN"));
        assertFalse(ActSDK.getInstance().isInitComplete());

        main.findViewById(R.id.vpn_btn).performClick();
        // No activity for result and no service: the tap has no effect while init is incomplete.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        main.findViewById(R.id.adblock_state).performClick();
        assertEquals("Ad Block is not ready yet, try again in a moment", ShadowToast.getTextOfLatestToast());
    }
}
