/*
 * Sets up app-wide services when the process starts: it activates AppMetrica analytics, builds the
 * CAS mediation manager, creates and loads an app-open ad from it, registers for activity
 * lifecycle callbacks, gives non-main processes their own WebView data directory, and adds one to
 * a session counter in shared preferences. Manager, appOpenAd and IsPremiumActive are static and
 * shared with the activities. InitActivity polls appOpenAd, and onActivityStarted shows it over a
 * starting activity. InitAdManager has to run before InitCas, because the app-open ad is created
 * from Manager.
 */
package com.valtavo.beltedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.CASAppOpen;
import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.LoadAdCallback;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public class App extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks  {
    /**
     * Holds the activity most recently created or resumed.
     */
    private Activity currentActivity;

    public static String APP_PREFERENCES = "aviasettings";
    public static String SESSION_COUNT = "SESSION_COUNT";
    /**
     * Static so that InitActivity can poll isAdAvailable while it waits.
     */
    public static CASAppOpen appOpenAd;
    public static MediationManager Manager;
    /**
     * While true, onActivityStarted shows no app-open ad.
     */
    public static boolean IsPremiumActive=false;
    public final String REVIEW_REQUEST = "REVIEW_REQUEST";
    /**
     * Becomes false at the first resume of MainActivity and stays false after that.
     */
    private boolean isFirstStart = true;
    private int numStarted = 0;
    /**
     * Needs Manager to be non-null, since the ad is built on it. The load callbacks do nothing, so
     * callers can only learn the load result through appOpenAd.isAdAvailable().
     */
    private void InitCas(){
        appOpenAd = CASAppOpen.create(Manager);
        appOpenAd.loadAd(this, false, new LoadAdCallback() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdError adError) {

            }
        });

        // Turns on the manager's app-return ads. All five callback handlers are empty.
        Manager.enableAppReturnAds(new AdCallback() {
            @Override
            public void onShown(@NonNull AdStatusHandler adStatusHandler) {

            }

            @Override
            public void onShowFailed(@NonNull String s) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {

            }
        });
    }

    /**
     * Stores true under REVIEW_REQUEST. apply() writes to disk asynchronously.
     */
    private void setShowReviewRequest() {
        SharedPreferences sp = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(REVIEW_REQUEST, true);
        editor.apply();
    }

    /**
     * Builds the manager with a consent flow, autoloading for banner and interstitial, and test
     * ads off. The manager returned by initialize is kept in the static field. The completion
     * listener reads the error and the manager but uses neither.
     */
    public void InitAdManager(){
        Manager = CAS.buildManager().withCasId("YOUR_CAS_ID").withConsentFlow(new ConsentFlow())
                .withCompletionListener(configuration -> {
                    configuration.getError();
                    configuration.getManager();
                })
// Choose ad types to autoload
                .withAdTypes(AdType.Banner,AdType.Interstitial)
                .withTestAdMode(false)
// Initialize SDK
                .initialize(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept statically so that getAppResources works; it is set only from here.
        mContext = getApplicationContext();
        AppMetrica.activate(this, AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build());
        AppMetrica.enableActivityAutoTracking(this);
        InitAdManager();
        InitCas();
        registerActivityLifecycleCallbacks(this);

        // setDataDirectorySuffix throws IllegalStateException if a WebView was already initialised
        // in the process. Any exception here is swallowed, so startup continues.
        try {
            // WebView.setDataDirectorySuffix exists only from API 28 and must run before any
            // WebView is created in this process. Processes other than the main one, which carries
            // the package name, get their own suffix so they don't share one WebView data directory.
            if (Build.VERSION.SDK_INT >= 28) {
                String processName = getProcessName(this);
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {

        }

        // A missing count reads as 0, so the first launch stores 1, and a stored 4 becomes 5.
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        int counter = preferences.getInt(SESSION_COUNT, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SESSION_COUNT, ++counter);
        editor.apply();
    }

    /**
     * Scans the running processes for the entry whose pid matches this process. Returns null for a
     * null context or when no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Defaults to 1 when nothing is stored, unlike onCreate, which defaults to 0.
     */
    public int getSessionCount(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        return preferences.getInt(SESSION_COUNT, 1);
    }

    /**
     * With nothing stored this writes 2, because the default here is 1.
     */
    public void increaseSessionCount(){
        SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        int sessionCount = preferences.getInt(SESSION_COUNT, 1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SESSION_COUNT, ++sessionCount);
        editor.apply();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity=activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

        currentActivity=activity;
        if (currentActivity instanceof MainActivity && isFirstStart) {
            isFirstStart = false;
        }
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Lowered by one on each activity stop.
        numStarted--;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {


        // The ad is shown over the activity that is starting, also when it restarts while the
        // last resumed activity is another one that is finishing.
        if(!IsPremiumActive) {
            // InitActivity is skipped because it waits for the ad and then starts MainActivity,
            // whose start reaches this check and shows the ad.
            if (!(activity instanceof InitActivity)) {
                if (appOpenAd.isAdAvailable()) {
                    appOpenAd.show(activity);
                }
            }
        }

    }

    private static Context mContext;
    public static Resources getAppResources(){
        return mContext.getResources();
    }
}
