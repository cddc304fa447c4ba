/* Stand-in for the analytics SDK, which the registry does not serve: reports are kept in order in memory and logged; nothing goes to the network. */
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AppMetrica {
    private static final String TAG = "AppMetrica";
    /** What the app reported, in order, so that a run can read it. */
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private AppMetrica() {
    }

    private static void report(String line) {
        Log.i(TAG, line);
        REPORTS.add(line);
    }

    public static void activate(Context context, AppMetricaConfig config) {
        report("activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        report("enableActivityAutoTracking");
    }

    public static void reportEvent(String name) {
        report("event " + name);
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
        report("event " + name + " " + attributes);
    }

    public static void reportError(String message, Throwable error) {
        report("error " + message + " " + error);
    }
}
