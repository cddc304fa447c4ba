/*
 * Drives the onboarding, speed test, ad block stats and list adapter screens under Robolectric and
 * checks what they show, which reports reach AppMetrica.REPORTS and which activity they open next.
 * Paywall and purchase outcomes are set on Adapty before a screen is built. The speed test gets
 * its download URL from AppConfig, which reads a local control-plane server. Stats data comes from
 * the engine.data directory. The @After method clears the paywall, the purchase flag and
 * engine.data so no test sees another's setup.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adapty.Adapty;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.sun.net.httpserver.HttpServer;
import com.weltadex.adblock.AdBlockStats;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.AppConfig;

import io.appmetrica.analytics.AppMetrica;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void noStore() {
        // Without a stored paywall, a later onboarding screen takes the no-products path checked
        // in withoutAPaywallTheErrorIsReportedAndSubscribeWaits.
        Adapty.setStorePaywall(null, null);
        // Purchases fail unless a test turns them on, which is why Subscribe in the first test
        // reports an error.
        Adapty.setPurchaseSucceeds(false);
        System.clearProperty("engine.data");
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts back from the newest report: back 0 is the last entry, so with five reports and back
     * 1 the index is 5 - 1 - 1 = 3. It throws if fewer than back + 1 reports exist.
     */
    private static String lastReport(int back) {
        return AppMetrica.REPORTS.get(AppMetrica.REPORTS.size() - 1 - back);
    }

    private static boolean openedMain(Activity activity) {
        // Robolectric removes the intent it returns, so a second call sees only later starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    private static OnBoardingActivity onboardingWithPaywall() {
        // The three products fill price1_view to price3_view in list order.
        Adapty.setStorePaywall(new AdaptyPaywall("default_paywall"), Arrays.asList(new AdaptyPaywallProduct("$4.99"),
                new AdaptyPaywallProduct("$19.99"), new AdaptyPaywallProduct("$29.99")));
        return Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    @Test
    public void onboardingShowsThePricesASubscribeIsUnpaidAndUseFreeCloses() {
        OnBoardingActivity onboarding = onboardingWithPaywall();
        assertEquals("$4.99", text(onboarding, R.id.price1_view));
        assertEquals("$19.99", text(onboarding, R.id.price2_view));
        assertEquals("$29.99", text(onboarding, R.id.price3_view));

        // Purchases fail by default, so one call adds two reports, an adapty_purchase_error event
        // and then an adapty_error error, and the screen stays open.
        onboarding.Subscribe(null);
        assertTrue(lastReport(1).startsWith("event adapty_purchase_error"));
        assertTrue(lastReport(0).startsWith("error adapty_error"));
        assertFalse(onboarding.isFinishing());

        onboarding.UseFree(null);
        // Index 1 means one more report was added after the click event.
        assertEquals("event use_free_click", lastReport(1));
        assertTrue(onboarding.isFinishing());
        assertTrue(openedMain(onboarding));
    }

    @Test
    public void choosingAPlanMarksOnlyItsBackgroundAndAPaidPurchaseCloses() {
        OnBoardingActivity onboarding = onboardingWithPaywall();
        onboarding.findViewById(R.id.plan3_layout).performClick();
        int[] plans = {R.id.plan1_layout, R.id.plan2_layout, R.id.plan3_layout};
        for (int plan : plans) {
            View layout = onboarding.findViewById(plan);
            // Only the clicked plan gets the selected drawable; the other two keep the plain
            // background.
            assertEquals(plan == R.id.plan3_layout ? R.drawable.subscribe_plan_back_selected : R.drawable.subscribe_plan_back,
                    shadowOf(layout.getBackground()).getCreatedFromResId());
            // The expected padding is 16 dp rounded to pixels: at density 1.0 it is (int) 16.5 =
            // 16, at 2.0 it is (int) 32.5 = 32. The padding is the same whether or not the plan is
            // selected.
            assertEquals((int) (16 * onboarding.getResources().getDisplayMetrics().density + 0.5f), layout.getPaddingLeft());
        }
        Adapty.setPurchaseSucceeds(true);
        onboarding.Subscribe(null);
        assertEquals("event subscribe_success", lastReport(0));
        assertTrue(openedMain(onboarding));
    }

    @Test
    public void withoutAPaywallTheErrorIsReportedAndSubscribeWaits() {
        // No paywall is set, so setup alone has already reported adapty_paywall_error as the
        // second-newest entry.
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertTrue(lastReport(1).startsWith("event adapty_paywall_error"));
        onboarding.Subscribe(null);
        // With no products loaded, Subscribe only reports the click and starts no purchase.
        assertEquals("event subscribe_click_not_load_products", lastReport(0));
    }

    @Test
    public void theSpeedTestShowsTheMbpsOfTheConfiguredFileAndEndsOnAFailedDownload() throws Exception {
        // The file holds 4,000,000 zero bytes, enough to give a measurable download time.
        HttpServer files = Fixtures.serve("/test.bin", new byte[4_000_000]);
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/test.bin";
        HttpServer controlPlane = Fixtures.serveConfig("{\"speedtest_url\":\"" + url + "\"}");
        try {
            AppConfig.init(RuntimeEnvironment.getApplication(), "uuid-speed");
            // AppConfig loads in the background, so the test waits until the served speedtest_url
            // is readable before it builds the screen.
            Fixtures.await(() -> url.equals(AppConfig.getString(AppConfig.SPEEDTEST_URL, "")));
            SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class).setup().get();
            View start = speed.findViewById(R.id.startTestButton);
            start.performClick();
            // While a run is in progress the button is disabled and the loading indicator is
            // shown; the button being enabled again marks the end of the run.
            assertFalse(start.isEnabled());
            assertEquals(View.VISIBLE, speed.findViewById(R.id.loadingIndicator).getVisibility());
            Fixtures.await(start::isEnabled);
            // Accepts a whole number or one decimal place, such as "37 Mbps" or "37.4 Mbps", but
            // not "37.42 Mbps".
            assertTrue(text(speed, R.id.downloadSpeedValue).matches("[0-9]+(\\.[0-9])? Mbps"));
            assertEquals(View.GONE, speed.findViewById(R.id.loadingIndicator).getVisibility());

            // With the file server stopped, the second run's download cannot succeed.
            files.stop(0);
            start.performClick();
            assertFalse(start.isEnabled());
            Fixtures.await(start::isEnabled);
            assertEquals("a failed download ends the run too", View.GONE, speed.findViewById(R.id.loadingIndicator).getVisibility());
        } finally {
            // The finally block stops both servers even when an assertion fails.
            files.stop(0);
            controlPlane.stop(0);
        }
    }

    private static AdBlockStats stats() {
        // The activity takes its own and its web page's layout ids from intent extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdBlockStats.class)
                .putExtra("layout", R.layout.activity_adblock_stats).putExtra("webview_layout", R.layout.activity_webview);
        return Robolectric.buildActivity(AdBlockStats.class, intent).setup().get();
    }

    @Test
    public void adBlockStatsShowTheEngineTotalsAndOpenTheInfoPage() {
        AdBlockStats stats = stats();
        // engine.data is unset here, and these are the totals and the three blocked rows the
        // screen shows then.
        assertEquals("(20 blocked)", text(stats, R.id.total_blocked_count));
        assertEquals("(57 passed)", text(stats, R.id.total_passed_count));
        assertEquals(3, ((ListView) stats.findViewById(R.id.ad_block_list)).getAdapter().getCount());

        stats.findViewById(R.id.global_adblock_more_info).performClick();
        Intent page = shadowOf(stats).getNextStartedActivity();
        // Opens the intent the info button started, to check that it loads the bundled
        // adblock.html asset with its title.
        WebViewController web = Robolectric.buildActivity(WebViewController.class, page).setup().get();
        assertEquals("About Global Ad Block", text(web, R.id.webview_title));
        assertEquals("file:///android_asset/adblock.html",
                shadowOf((WebView) web.findViewById(R.id.webview_page)).getLastLoadedUrl());

        stats.findViewById(R.id.action_close).performClick();
        assertTrue(stats.isFinishing());
    }

    @Test
    public void aMissingStatsSectionHidesItsListAndCountsZero() throws Exception {
        File data = Files.createTempDirectory("engine").toFile();
        // The file has only an adblock_blocked section with one host counted "2"; there is no
        // passed section.
        Files.write(new File(data, "adblock_stats.json").toPath(), "{\"adblock_blocked\":{\"a.example\":\"2\"}}".getBytes());
        System.setProperty("engine.data", data.getPath());
        AdBlockStats stats = stats();
        assertEquals("(2 blocked)", text(stats, R.id.total_blocked_count));
        assertEquals("(0 passed)", text(stats, R.id.total_passed_count));
        // The passed list is hidden, and its total shows 0.
        assertEquals(View.GONE, stats.findViewById(R.id.ad_pass_list).getVisibility());
    }

    @Test
    public void listRowsShowTheirNameAndAreRecycled() {
        Fixtures.device();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RegionListAdapter regions = new RegionListAdapter(new String[] {"Germany"}, RuntimeEnvironment.getApplication());
        View row = regions.getView(0, null, parent);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.region_name)).getText().toString());
        // Passing the row back as convertView returns the same view, not a new inflation.
        assertSame(row, regions.getView(0, row, parent));

        ServiceListAdapter services = new ServiceListAdapter(new String[0], RuntimeEnvironment.getApplication());
        View empty = services.getView(0, null, parent);
        // An adapter with no names still returns a row for position 0, showing the reload hint.
        assertEquals("Try reload regions", ((TextView) empty.findViewById(R.id.region_name)).getText().toString());
        View service = new ServiceListAdapter(new String[] {"Gaming"}, RuntimeEnvironment.getApplication()).getView(0, null, parent);
        assertEquals("Gaming", ((TextView) service.findViewById(R.id.region_name)).getText().toString());
    }
}
