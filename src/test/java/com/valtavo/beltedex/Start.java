package com.valtavo.beltedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start in its host here (README: mvn -q test -Dtest=Start). Robolectric plays the
 * device: it creates the Application from the manifest; this starts the activity the launcher
 * intent resolves to, runs the main looper until the next screen opens, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        Intent next = null;
        // Runs the main looper in 250 ms steps for at most 10 s (40 steps). It stops as soon as
        // the screen starts another activity.
        for (int waited = 0; next == null && waited < 10000; waited += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = shadowOf(screen).getNextStartedActivity();
        }
        // When nothing was started in time, the launch screen itself is printed.
        if (next != null) {
            screen = open(next);
        }
        // Runs the posted work so the printed screen shows its loaded content.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Throws if the class is missing or is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // Hidden views are skipped with all their children.
        if (!view.isShown()) {
            return;
        }
        // Only text views with text are printed, so empty labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
