/*
 * Static facade that keeps an application context, an activity and a SharedPreferences set by
 * init, and passes SDK calls on to ActAPI. init must run before any method that reads those
 * fields, such as actPrepare, getCodecId, dataDir, isInternetConnected, startVpn and
 * showSDKTokenError. actPrepare configures the client in a fixed order: client type, data
 * directory and product code, device id and info, event handler, ports, user name, then token. The
 * token timing getters read a fresh ActConfig on each call and fall back to fixed defaults when a
 * field is zero.
 */
package com.weltadex.actsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.AppConfig;

public class ActSDKInternal {

    /**
     * Set only by init; all three stay null until it is called.
     */
    private static Context sAppContext;
    private static SharedPreferences sAppSharedPrefs;
    private static Activity sActivity;
    /**
     * Together the two offsets put the proxy port 40 above the admin port.
     */
    public static final int PROXY_BASE_PORT_OFFSET = 50;
    public static final int ADMIN_BASE_PORT_OFFSET = 10;

    /**
     * ActAPI.init receives null as the data directory if the package lookup in dataDir fails.
     */
    public static void actPrepare(String productCode, String actSDKtoken, ActSDK eventHandler, int adminPort) {
        // Set the client type of the product
        ActAPI.actPrepare(ActAPI.ACT_CLIENT_TYPE.CLIENT_TYPE_FREEVPN.ordinal());

        // Initialize ACT client
        ActAPI.init(ActSDKInternal.dataDir(), productCode);
        // The device id comes from getCodecId, so once it is stored it stays the same across
        // launches.
        ActAPI.actSetDeviceId(getCodecId(productCode));
        ActAPI.setDeviceInfo("android", Build.VERSION.RELEASE, Build.MANUFACTURER + ":" + Build.MODEL);

        ActAPI.setActEventHandler(eventHandler);


        ActAPI.setAdminPort(adminPort);
        // For example, an admin port of 8010 gives a proxy port of 8010 + 50 - 10 = 8050.
        ActAPI.setProxyPort(adminPort + PROXY_BASE_PORT_OFFSET - ADMIN_BASE_PORT_OFFSET);

        // Set up username
        if(ActAPI.getUserName() == null || ActAPI.getUserName().trim().isEmpty()) {
            // Reached only when the user name is missing or blank, so an existing name survives
            // later calls and setRegistered is skipped for it; the new name is the same id as the
            // device id.
            ActAPI.setUserName(getCodecId(productCode));
            // Set registered
            ActAPI.setRegistered();
        }
        // The token is set last, after the ports and user name.
        ActAPI.actSetSDKToken(actSDKtoken);


    }

    /**
     * Resolves the app's data directory through PackageManager. If the package is not found, or
     * any runtime exception occurs (including a null sAppContext), it logs the error and returns
     * null.
     */
    public static String dataDir() {
        try {
            PackageInfo pi = sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0);
            return pi.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Error Package name not found " +  e);
            return null;
        }
        catch(RuntimeException runtimeException){
            Logger.error("Runtime exception:"+ runtimeException.getMessage());
            return null;
        }

    }

    /**
     * The id is computed once and cached under "uuid"; later calls return the cached value and
     * ignore productCode.
     */
    public static String getCodecId(String productCode) {

        String storedUUID = sAppSharedPrefs.getString("uuid", null);
        if (storedUUID != null) {
            return storedUUID;
        }
        // On the first call the id is derived from ANDROID_ID and the upper-cased product code, so
        // productCode must be non-null here.
        String androidId = Settings.Secure.getString(sAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String codecId = ActProxyService.getCodecId(androidId, productCode.toUpperCase());
        // The upper-cased value is both stored and returned, so the first call and later cached
        // calls give the same string.
        sAppSharedPrefs.edit().putString("uuid", codecId.toUpperCase()).apply();
        return codecId.toUpperCase();
    }

    public static int getFailedTokenValidationAttemptInterval() {
        // A fresh ActConfig is filled on each call, so config changes take effect on the next
        // call.
        ActConfig cfg = new ActConfig();
        ActAPI.getActConfig(cfg);
        int failedTokenValidationAttemptInterval = cfg.failed_token_validation_attempt_interval;
        // Zero means the config leaves it unset: the 120-second default becomes 120 * 1000 =
        // 120000 ms.
        if (failedTokenValidationAttemptInterval == 0) {
            failedTokenValidationAttemptInterval = 2*60; // 2 minutes onless otherwise defined in the config
        }
        return failedTokenValidationAttemptInterval * 1000; // Timer is in milisecond
    }

    public static int getMaxTokenValidationAttempt() {
        ActConfig cfg = new ActConfig();
        ActAPI.getActConfig(cfg);
        int maxTokenValidationAttempt = cfg.failed_token_validation_attempt_threshold;
        // Unlike the two interval getters, this is a count and is returned without scaling.
        if (maxTokenValidationAttempt == 0) {
            maxTokenValidationAttempt = 10; // 10 attempts onless otherwise defined in the config
        }
        return maxTokenValidationAttempt;
    }

    public static int getTokenValidationInterval() {
        ActConfig cfg = new ActConfig();
        ActAPI.getActConfig(cfg);
        int tokenValidationInterval = cfg.token_validation_interval;
        // A zero falls back to 86400 seconds, returned as 86400000 ms.
        if (tokenValidationInterval == 0) {
            tokenValidationInterval = 24*60*60; // One day onless otherwise defined in the config
        }
        return tokenValidationInterval * 1000; // Timer is in milisecond
    }

    /**
     * Must be called before the other methods here; the references are kept in static fields for
     * the life of the process.
     */
    public static void init(Context appContext, Activity activity, SharedPreferences sharedPreferences){
        sAppContext = appContext;
        sActivity = activity;
        sAppSharedPrefs = sharedPreferences;
    }

    /**
     * initAppConfig and both setters call getCodecId, which returns the same cached id after its
     * first call. Unlike actPrepare, this overwrites the user name unconditionally.
     */
    public static void initProductCode(String productCode){
        initAppConfig(productCode);
        ActAPI.actSetProductCode(productCode);
        ActAPI.actSetDeviceId(getCodecId(productCode));
        ActAPI.setUserName(getCodecId(productCode));
    }
    public static boolean isInternetConnected(){
        ConnectivityManager cm =
                (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // If getSystemService gives null, the result is false.
        if(cm != null){
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }
    /**
     * Returns true only when the state actually changed; asking for the state already in effect
     * does nothing and returns false.
     */
    public static boolean setAcceleration(boolean enable) {
        if (enable) {
            if (ActAPI.getAcceleration()) {
                return false;
            }
            ActAPI.setAcceleration(true);
        } else {
            if (!ActAPI.getAcceleration()) {
                return false;
            }
            ActAPI.setAcceleration(false);
        }
        return true;
    }
    public static boolean isActInit(){
        return ActAPI.actIsInited();
    }
    public static void actStart(){
        ActAPI.actStart();
    }

    public static void actStop(){
        ActAPI.actStop();
    }

    public static void changeRegion(String regionName){
        ActAPI.changeAccelerator(regionName);
    }

    public static void fetchProductCode(String actSDKToken){
        ActAPI.fetchSDKProductCode(actSDKToken);
    }

    public static boolean getAccelerationState(){
        return ActAPI.getAcceleration();
    }

    public static String getFetchedProductCode(){
        return ActAPI.getFetchedSDKProductCode();
    }

    public static String getProductCodeFromSDKToken(String actSDKToken){
        return ActAPI.actGetProductCodeFromSDKToken(actSDKToken);
    }

    public static String[] getRegionHostNames(){
        return ActAPI.getAccelerators();
    }

    public static String[] getRegions(){
        return ActAPI.getAcceleratorLabels();
    }

    public static String getSelectedService(){
        return ActAPI.getSelectedService();
    }

    public static String[] getServices(){
        return ActAPI.getServices();
    }

    public static void initAppConfig(String productCode){
        AppConfig.init(sAppContext, ActSDKInternal.getCodecId(productCode));
    }

    public static boolean isVPNConnected(){
        return ActAPI.isVpnConnected();
    }

    /**
     * Null, empty, or the literal "invalid" in any case (such as "INVALID") is rejected; any other
     * string passes.
     */
    public static boolean isValidProductCode(String productCode){

        return (productCode != null && productCode.length() > 0 && !productCode.equalsIgnoreCase("invalid"));

    }

    public static void resetProxy(Context context){
        ActAPI.resetProxy(context);
    }

    public static void setAdBlock(boolean enable){ActAPI.actSetAdBlock(enable);}

    public static void setApplicationClass(String appClassName) {
        ActAPI.setApplicationClass(appClassName);
    }

    public static void setProxy(Context context){
        ActAPI.setProxy(context);
    }

    public static boolean setService(String service){
        return ActAPI.setService(service);
    }

    /**
     * Shown with the application context, so it does not depend on the stored activity.
     */
    public static void showSDKTokenError(){
        Toast.makeText(sAppContext, "Invalid SDK Token", Toast.LENGTH_LONG).show();
    }

    /**
     * Passes this package's SDKVPNService as the service class, along with the stored context and
     * activity.
     */
    public static boolean startVpn(){
        return ActAPI.startVpn(sAppContext, sActivity, SDKVPNService.class);
    }

    public static void stopVPN(){
        ActAPI.stopVPN();
    }

    public static void tryAlternateServer(){
        ActAPI.actTryAlternateServer();
    }

    public static void updateLicenseNow(){
        ActAPI.updateLicenseNow();
    }
}
