/*
 * Robolectric tests of MainActivity after a licensed SDK start through Fixtures.startMain: the
 * initial screen, connect and disconnect with the VPN permission result and service, retry and
 * failure states, the fullscreen ad on a toggle, region and service pickers in bottom sheets,
 * acceleration and ad block toggles, the offline dialog, back key handling and premium banners.
 * Tests assert on visible text, drawables, sheet states, toasts, notifications and started
 * activities. They wait for asynchronous SDK results with Fixtures.await.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.SDKVPNService;
import com.weltadex.adblock.AdBlocker;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resource id that the ImageView's drawable was created from, which is how the logo state is
     * compared.
     */
    private static int drawable(Activity activity, int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Behaviour of the bottom sheet with that id; its state shows whether the sheet is expanded or
     * collapsed.
     */
    private static BottomSheetBehavior<View> sheet(Activity activity, int id) {
        return BottomSheetBehavior.from(activity.findViewById(id));
    }

    @Test
    public void startSetsUpTheScreenOnceTheSdkIsInitialised() {
        MainActivity main = Fixtures.startMain().get();
        ListView regions = main.findViewById(R.id.regions_list);
        // Six regions with Germany at index 1, and the region header starts at Fastest.
        assertEquals(6, regions.getAdapter().getCount());
        assertEquals("Germany", regions.getAdapter().getItem(1));
        assertEquals("Fastest", text(main, R.id.currentRegion));
        assertEquals("Connect", text(main, R.id.vpn_btn));
        assertEquals("Acceleration: OFF", text(main, R.id.accelerate_state));
        assertEquals("Ad Block: OFF", text(main, R.id.adblock_state));
        // The services row stays hidden while the saved config does not ask for the selector.
        assertEquals(View.GONE, main.findViewById(R.id.services_holder).getVisibility());
        assertNotNull(AdBlocker.getInstance());
        assertTrue(ActSDK.getInstance().isProxyStarted());
    }

    @Test
    public void connectAndDisconnectDriveTheButtonLogoAndNotification() {
        ActivityController<MainActivity> controller = Fixtures.startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.vpn_btn).performClick();
        // The first tap asks for VPN permission through an activity for result with the
        // ACT_VPN_PREPARED request code.
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // A null prepare result makes the permission count as granted, and the RESULT_OK delivered
        // next lets the activity start the SDK's VPN service.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(new Intent(), Activity.RESULT_OK, null);
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(SDKVPNService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service from the intent is
        // created and started by hand.
        Robolectric.buildService(SDKVPNService.class, start).create().startCommand(0, 1);
        Fixtures.await(() -> ActSDK.getInstance().isVpnConnected());
        assertEquals("Disconnect", text(main, R.id.vpn_btn));
        assertEquals(R.drawable.logo_connected, drawable(main, R.id.vpn_logo));
        assertEquals(View.GONE, main.findViewById(R.id.progress_spinner).getVisibility());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 123 carries the current region as its text.
        assertEquals("Fastest", shadowOf(notifications).getNotification(123).extras.getString("android.text"));

        ((Button) main.findViewById(R.id.vpn_btn)).setText("");
        // The button text was just cleared, so this resume must rebuild Disconnect from the
        // connection state.
        controller.pause().resume();
        assertEquals("Disconnect", text(main, R.id.vpn_btn));

        main.findViewById(R.id.vpn_btn).performClick();
        Fixtures.await(() -> "Connect".equals(text(main, R.id.vpn_btn)));
        assertFalse(ActSDK.getInstance().isVpnConnected());
        assertEquals(R.drawable.logo_disconnected, drawable(main, R.id.vpn_logo));
        // Disconnecting also removes the notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void retryingAndFailedStatesReachTheScreen() {
        MainActivity main = Fixtures.startMain().get();
        // Statuses are sent straight to the service's result receiver, which updates the screen
        // without a running service.
        ActVpnService.getVpnServiceResultReceiver().send(ActVpnService.Retrying, new android.os.Bundle());
        Fixtures.await(() -> "Retrying…".equals(text(main, R.id.vpn_btn)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_spinner).getVisibility());
        ActVpnService.getVpnServiceResultReceiver().send(ActVpnService.Failed, new android.os.Bundle());
        Fixtures.await(() -> text(main, R.id.vpn_btn).startsWith("Connection failed"));
        assertEquals(View.GONE, main.findViewById(R.id.progress_spinner).getVisibility());
        ActVpnService.getVpnServiceResultReceiver().send(7, new android.os.Bundle());
        Fixtures.await(() -> true);
        assertTrue(text(main, R.id.vpn_btn).startsWith("Connection failed"));
    }

    @Test
    public void aTapShowsTheFullscreenAdAfterAConnectRequest() {
        MainActivity main = Fixtures.startMain().get();
        assertTrue(App.Manager.isInterstitialReady());
        // Calls the click handler directly with a null view; with the interstitial ready, the
        // latest dialog is expected to be closed again and a new interstitial loaded.
        main.toggleVPN(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue("the next ad is preloaded", App.Manager.isInterstitialReady());
    }

    @Test
    public void pickingARegionChangesItAndAlternateMovesToTheNextServer() {
        MainActivity main = Fixtures.startMain().get();
        ((View) main.findViewById(R.id.currentRegion).getParent()).performClick();
        // Tapping the row around the region name opens the regions sheet; the sheet settles
        // asynchronously, hence the wait.
        Fixtures.await(() -> sheet(main, R.id.sheet_regions).getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Ad", text(main, R.id.regionBannerView));

        ListView regions = main.findViewById(R.id.regions_list);
        // Position 2 is Netherlands; picking it sets the header, shows a toast, collapses the
        // sheet and sets the SDK's current region.
        regions.performItemClick(null, 2, 2);
        assertEquals("Netherlands", text(main, R.id.currentRegion));
        assertEquals("Region Changed", ShadowToast.getTextOfLatestToast());
        Fixtures.await(() -> sheet(main, R.id.sheet_regions).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals("Netherlands", ActSDK.getInstance().getCurrentRegion());

        // alternateRegion keeps the same region and toasts that another server in it is being
        // tried.
        main.alternateRegion(null);
        assertEquals("Trying an alternate server in Netherlands", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesShowWhenTheSavedConfigAsksAndAPickSetsOne() throws Exception {
        // The config server answers app_config with show_service_selector 1, and the engine is
        // pointed at it through a system property.
        HttpServer controlPlane = Fixtures.serveConfig("{\"show_service_selector\":1}");
        try {
            // The first start fetches and saves the config; the second start then shows the
            // services row from the saved value.
            Fixtures.startMain();
            Fixtures.await(() -> AppConfig.getInt("show_service_selector", 0) == 1);
            MainActivity main = Fixtures.startMain().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.services_holder).getVisibility());
            assertEquals("General", text(main, R.id.currentService));

            main.findViewById(R.id.services_holder).performClick();
            ((ListView) main.findViewById(R.id.services_list)).performItemClick(null, 2, 2);
            // Position 2 of the services list is Gaming, which becomes both the label and the
            // SDK's selected service.
            assertEquals("Gaming", text(main, R.id.currentService));
            assertEquals("Gaming", ActSDK.getInstance().getSelectedService());
            assertEquals("Service Changed", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so that the port and handler do not outlive the test.
            controlPlane.stop(0);
        }
    }

    @Test
    public void theServiceSelectorStaysHiddenWhenTheEngineHasNoServiceList() throws Exception {
        // A data folder holding only regions.txt gives the engine no service list, so the selector
        // stays hidden even though the config asks for it.
        File data = Files.createTempDirectory("engine").toFile();
        Files.copy(Paths.get("stubs/data/regions.txt"), new File(data, "regions.txt").toPath());
        System.setProperty("engine.data", data.getPath());
        HttpServer controlPlane = Fixtures.serveConfig("{\"show_service_selector\":1}");
        try {
            Fixtures.startMain();
            Fixtures.await(() -> AppConfig.getInt("show_service_selector", 0) == 1);
            ActivityController<MainActivity> controller = Fixtures.startMain();
            MainActivity main = controller.get();
            assertEquals(View.GONE, main.findViewById(R.id.services_holder).getVisibility());

            // Starting the service without the permission flow connects directly; the row must
            // also stay hidden after the resume that follows the connection.
            Robolectric.buildService(SDKVPNService.class).create().startCommand(0, 1);
            Fixtures.await(() -> ActSDK.getInstance().isVpnConnected());
            controller.pause().resume();
            assertEquals("Disconnect", text(main, R.id.vpn_btn));
            assertEquals(View.GONE, main.findViewById(R.id.services_holder).getVisibility());
        } finally {
            // The VPN, the config server and the data property are process-wide, so all three are
            // undone for later tests.
            ActVpnService.stopVPN();
            controlPlane.stop(0);
            System.clearProperty("engine.data");
        }
    }

    @Test
    public void accelerationTogglesOnAndOff() {
        MainActivity main = Fixtures.startMain().get();
        // Each tap flips acceleration, and the SDK's state follows the label.
        main.findViewById(R.id.accelerate_state).performClick();
        assertEquals("Acceleration: ON", text(main, R.id.accelerate_state));
        assertTrue(ActSDK.getInstance().isAccelerationOn());
        main.findViewById(R.id.accelerate_state).performClick();
        assertEquals("Acceleration: OFF", text(main, R.id.accelerate_state));
        // After the UI has turned it off, setting false again makes no change and returns false.
        assertFalse(ActSDK.getInstance().setAcceleration(false));
    }

    @Test
    public void adBlockTogglesOnceTheListsAreReadyAndIsSaved() {
        MainActivity main = Fixtures.startMain().get();
        // Ad block taps take effect only once the blocker's lists are loaded.
        Fixtures.await(() -> AdBlocker.getInstance().isAdBlockInit());
        main.findViewById(R.id.adblock_state).performClick();
        assertEquals("Ad Block: ON", text(main, R.id.adblock_state));
        assertEquals("Ad Block turned on", ShadowToast.getTextOfLatestToast());
        // The state is saved in the default preferences under adblock_state, so a fresh TinyDB
        // reads it.
        assertTrue(new com.weltadex.common.util.TinyDB(main).getBoolean("adblock_state"));

        main.findViewById(R.id.adblock_state).performClick();
        assertEquals("Ad Block: OFF", text(main, R.id.adblock_state));
        assertFalse(new com.weltadex.common.util.TinyDB(main).getBoolean("adblock_state"));
    }

    @Test
    public void noNetworkShowsADialogWhoseRetryStartsAFreshScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity shows its alert dialog at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Fixtures.startMain().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry finishes this activity and starts a new MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.await(main::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backCollapsesAnOpenSheetThenMovesTheTaskBack() {
        MainActivity main = Fixtures.startMain().get();
        main.findViewById(R.id.services_holder).performClick();
        Fixtures.await(() -> sheet(main, R.id.sheet_services).getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Ad", text(main, R.id.serviceBannerView));
        // While a sheet is open, back is consumed and collapses it, with no toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Fixtures.await(() -> sheet(main, R.id.sheet_services).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertNull(ShadowToast.getTextOfLatestToast());

        // With every sheet collapsed, back shows the background toast and the activity does not
        // finish.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("VPN running in Background.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void bannersShowUnlessPremiumIsActive() {
        MainActivity main = Fixtures.startMain().get();
        assertEquals("Ad", text(main, R.id.bannerAd));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerAd).getVisibility());
        // Premium is on only while the new activity is built, and its banner is then hidden.
        App.IsPremiumActive = true;
        try {
            MainActivity premium = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.GONE, premium.findViewById(R.id.bannerAd).getVisibility());
        } finally {
            App.IsPremiumActive = false;
        }
    }
}
