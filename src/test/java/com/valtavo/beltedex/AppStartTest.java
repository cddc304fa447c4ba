/*
 * Robolectric tests of app start and the app-open ad: what App has done at launch (analytics
 * activation, a loaded app-open ad, a session count of 1), how long InitActivity waits before
 * opening MainActivity with and without an ad, when the ad shows as activities start or resume,
 * and how the session count grows. Time is moved by idling the main looper, and started activities
 * are read from each activity's shadow.
 */
package com.valtavo.beltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cleversolutions.ads.CASAppOpen;

import io.appmetrica.analytics.AppMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Advances the main looper's clock so that delayed work posted up to that time runs, without
     * real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the activity has started MainActivity (permission requests aside). */
    private static boolean openedMain(Activity activity) {
        // Drains the started-intent queue, skipping entries such as permission requests, until one
        // targets MainActivity; each call consumes what it reads, so a later call sees only newer
        // starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsTheAppOpenAdAndOpensMainWhenItIsReady() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(AppMetrica.REPORTS.contains("activate YOUR_APPMETRICA_API_KEY"));
        // The App start has already loaded the app-open ad.
        assertTrue(App.appOpenAd.isAdAvailable());
        assertEquals(1, app.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE).getInt(App.SESSION_COUNT, 0));

        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(init).getLastRequestedPermission().requestedPermissions[0]);
        // InitActivity does not consume the ad: it is still available after setup.
        assertTrue("no app-open ad over InitActivity", App.appOpenAd.isAdAvailable());
        // 250 ms is enough once the ad is ready, compared with the 5.5 s wait in the next test.
        idleFor(250);
        assertTrue(openedMain(init));
    }

    @Test
    public void withoutAnAdInitActivityWaitsAboutFiveAndAHalfSeconds() {
        // Replaces the loaded ad with a newly created one, so InitActivity has to fall back to its
        // timeout.
        App.appOpenAd = CASAppOpen.create(App.Manager);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // At 5250 ms MainActivity has not been started; 250 ms later, 5500 ms in all, it has.
        idleFor(5250);
        assertFalse(openedMain(init));
        idleFor(250);
        assertTrue(openedMain(init));
    }

    @Test
    public void theAppOpenAdShowsOnceAsAnotherActivityStartsUnlessPremium() {
        Fixtures.device();
        // With premium on, starting MainActivity leaves the ad unused; without premium, the next
        // start shows and consumes it.
        App.IsPremiumActive = true;
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(App.appOpenAd.isAdAvailable());
        } finally {
            // Reset in finally because IsPremiumActive is static and shared with later tests.
            App.IsPremiumActive = false;
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(App.appOpenAd.isAdAvailable());
    }

    @Test
    public void theAppOpenAdShowsOverTheActivityTheUserReturnsTo() {
        boolean[] available = {false};
        Activity[] shownOver = new Activity[1];
        // A hand-made ad whose availability comes from an array cell the test can flip and which
        // records the activity passed to show.
        App.appOpenAd = new CASAppOpen() {
            @Override
            public boolean isAdAvailable() {
                return available[0];
            }

            @Override
            public void show(Activity activity) {
                shownOver[0] = activity;
            }
        };
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // first goes to the background, then second finishes and pauses, so first is the activity
        // the user returns to when it restarts.
        first.pause().stop();
        second.get().finish();
        second.pause();
        // The ad becomes available only now, so any show must happen on first's restart.
        available[0] = true;
        first.restart().start();
        assertSame(first.get(), shownOver[0]);
    }

    @Test
    public void sessionCountCountsLaunches() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(1, app.getSessionCount());
        app.increaseSessionCount();
        assertEquals(2, app.getSessionCount());
        app.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        // After the preferences are cleared the count reads as 1, and the next increase writes 2.
        assertEquals("an unwritten count reads as 1", 1, app.getSessionCount());
        app.increaseSessionCount();
        assertEquals(2, app.getSessionCount());
    }
}
