/*
 * Static Java front end to a native client library that runs a local proxy and a VPN connection.
 * Loading the class loads both native libraries. actAPIInit and init hand the library its data
 * path, and actAPIInit also derives the admin and proxy ports from the API token. VPN start and
 * stop go to ActVpnService and proxy settings go to ActProxySettings. Most other methods are
 * native entry points whose results come straight from the library. The int constants are shared
 * with ActProxyService, which reports network reachability through reachabilityChanged.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class ActAPI {
	private static final String TAG = "ActAPI";

	static {
		// Runs once, when ActAPI is first used, and loads "native" before "actclient". If either
		// library is missing, the UnsatisfiedLinkError aborts class initialization, so no ActAPI
		// method can be called. ActVpnService loads the same two libraries, and a library already
		// loaded by the same class loader is not loaded again.
		System.loadLibrary("native");
		System.loadLibrary("actclient");
	}
	
	/**
	 * NUM_CLIENT_TYPES follows the real types, so its ordinal, 4, equals their count as long as
	 * new types are added before it.
	 */
	public enum ACT_CLIENT_TYPE {
		CLIENT_TYPE_DASHVPN,
		CLIENT_TYPE_CORP,
		CLIENT_TYPE_ACCEL_DEBUG, 
		CLIENT_TYPE_FREEVPN,
		NUM_CLIENT_TYPES
	}
	
	/**
	 * actAPIInit checks only for PROXY and ALL. VPN and UNKNOWN set just the admin port.
	 */
	public enum ACT_API_MODE {
		ACT_API_MODE_UNKNOWN,
		ACT_API_MODE_PROXY,
		ACT_API_MODE_VPN,
		ACT_API_MODE_ALL;
	}
	
	/**
	 * The offset is the token's hashCode modulo 1000. Java's remainder keeps the sign of the hash,
	 * so the offset lies from -999 to 999, and it is added to the proxy port the library currently
	 * reports. For a hashCode of 123456 and a current port of 8000, the base is 8456 and the admin
	 * port 8466. In the proxy modes the native proxy port also becomes 8506 and ActProxySettings
	 * gets 8456.
	 */
	public static void actAPIInit(String appDataPath, String apiToken, ACT_API_MODE mode) {
		Log.e(TAG, "actAPIInit, data path:" + appDataPath + ", start mode:" + mode);
		actAPIInitNative(appDataPath, apiToken);
		int basePort = apiToken.hashCode() % 1000;
		// getProxyPort is read before setProxyPort below, so the base starts from the port the
		// library held before this call.
		basePort = ActAPI.getProxyPort() + basePort;
		ActAPI.setAdminPort(basePort + 10);
		if (mode == ACT_API_MODE.ACT_API_MODE_PROXY || mode == ACT_API_MODE.ACT_API_MODE_ALL) {
			ActAPI.setProxyPort(basePort + 50);
			ActProxySettings.getInstance().setProxyPort(basePort);
		}
	};
	
	/**
	 * This method and setProxy delegate to the ActProxySettings singleton and return its result.
	 */
	public static boolean resetProxy(Context ctx)
	{
		return ActProxySettings.getInstance().resetProxy(ctx);
	}

	public static boolean setProxy(Context ctx)
	{
		return ActProxySettings.getInstance().setProxy(ctx);
	}

	/**
	 * Set Application Object class name.
	 */
	public static void setApplicationClass(String className)
	{
		ActProxySettings.setApplicationClass(className);
	}

	/**
	 * Start VPN client. If VPN permission is still needed, the permission
	 * activity is started for result on the given activity, which has to
	 * implement onActivityResult.
	 */
	public static boolean startVpn(
			Context ctx,
			final Activity activity,
			Class<?> vpnServiceClass)
	{
		Log.i(TAG, "startVPN");
		// A non-null intent means VPN permission has not been granted yet. A null one means the
		// service was started, or that ctx was null and nothing was started; both cases return
		// true.
		Intent vpnIntent = ActVpnService.startVPN(ctx, vpnServiceClass);
		if (vpnIntent != null) {
			if (activity == null) {
				Log.e(TAG, "No activity to show VPN permission dialog, cannot start VPN");
				return false;
			}
			
			// The activity's class and its superclasses are searched, up to the platform's and
			// AndroidX's own classes, so an override in an app's base activity is found.
			boolean hasOnActivityResult = false;
			// The walk stops at the first class that declares onActivityResult. Every Activity
			// extends android.app.Activity, so the walk always ends at a platform class.
			for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android") && !hasOnActivityResult; c = c.getSuperclass()) {
				Method[] methods = c.getDeclaredMethods();
				for (Method m : methods) {
					if (m.getName().equals("onActivityResult")){
						hasOnActivityResult = true;
						break;
					}
				}
			}
			if (hasOnActivityResult) {
				Log.e(TAG, "Found onActivityResult method in activity, starting the activity");
				// The result reaches the activity's onActivityResult with request code
				// ACT_VPN_PREPARED (101). This call does not start the service itself, so after
				// permission is granted the service starts only if startVpn is called again.
				activity.startActivityForResult(vpnIntent, ACT_VPN_PREPARED);
				return true;
			} else {
				Log.e(TAG, "Could not find onActivityResult method in activity. Notifying user to implement it.");
				// The dialog is posted to the activity's UI thread and its OK button does nothing
				// beyond dismissing it. startVpn returns false at once, without waiting for the
				// user.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog alert = new AlertDialog.Builder(activity).create();

						alert.setMessage("Failed to start VPN. You need to "
								+ "implement 'onActivityResult' in your activity"
								+ " class to handle VPN prepare callback. Refer "
								+ "Documentation.");
						alert.setCancelable(false);

						alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						alert.show();
					}
				});
			}
			return false;
		}
		return true;
	}

 
	/**
	 * Stop VPN client.
	 */
	public static void stopVPN()
	{
		 ActVpnService.stopVPN();
	}


	/**
	 * Unlike actAPIInit, this passes the product code to the native side as is and sets no ports.
	 */
	public static void init(String appDataPath, String productCode) {
		Log.e(TAG, "init, data path:" + appDataPath + ", appId:" + productCode);
		initializeActClient(appDataPath, productCode);
	};
	
	/**
	 * This one, startProxy and stopProxy are protected, so they are reached from within the
	 * package, as ActProxyService does.
	 */
	protected native static void initializeActClient(String appDataPath, String productCode);
	
	/**
	 * Starts proxy client
	 */
	protected native static void startProxy();
	
	/**
	 * Stops proxy client
	 */
	protected native static void stopProxy();
	
	public native static void actAPIPrepare();
	public native static void actPrepare(int appDebugging);
	public native static String actCreateDeviceId(String key1, String key2);
	public native static void actSetProductCode(String productCode);
	public native static void actSetDeviceId(String deviceId);
	public native static void actSetUserName(String userName);
	public native static void setAdId(String adId);
	public native static void actSetSDKToken(String token);
	public native static void actSetAccelerator(int index, String hostName);
	public native static void actTryAlternateServer();
	public native static void actClientEnableAnalytics();
	public native static void actSetAVScanPolicy(int policy);
	public native static void actSetMaxAccelsToShotgun(int max);
	public native static void actStart();
	public native static void actStartAddr(String addr);
	public native static void actSetControlPlane(String controlPlane);
	protected native static void actAPIInitNative(String appDataPath, String apiToken);
	public native static void actStop();
	public native static String actGetControlPlane();
	public native static String actGetRegisterUrl();
	public native static boolean actIsInited();
	public native static void actSetCachePolicy(int policy);
	public native static void actSetProxyPort(int portNumber);
	public native static void actSetEncryptPolicy(int policy);
	public native static void actSetDisableACAO(boolean disable);
	public native static void actSetUseControllerAccelIps(int num);
	public native static void actSetVideoReducePolicy(int policy);
	public native static void actSetSslAcceleration(boolean enable);
	public native static void actDomainPolicyListInit(String listFile); 
	public native static void actSetAdBlock(boolean onOff);
	public native static int actSetAdBlockArray(String[] domains, int count);
	public native static void actSetAdBlockJson(String json, int size);
	public native static void actSetAdBlockFromURL(String url, int timeoutSecs);
	public native static String actGetAdBlockStats();
	
	public native static String actGetProductCodeFromSDKToken(String token);
	public native static String actGetSdkProductCode(String token);
	public native static void fetchSDKProductCode(String token);
	public native static String getFetchedSDKProductCode();
	
	public native static boolean isLicenseUnknown();
	public native static boolean isRegistered();

	public native static boolean canLicenseConnect();
	public native static boolean isSponsored();
	public native static boolean isVpnConnected();
	public native static int secondsRemaining();
	public native static int daysRemaining();
	public native static long bytesRemaining();
	public native static boolean getAcceleration();
	public native static void setAcceleration(boolean a);
	public native static long aveMST();

	public native static void changeAccelerator(String accelerator);
	public native static String getSelectedService();
	public native static String getCurAccelerator();

	public native static boolean setService( String service );
	public native static String[] getAcceleratorLabels();
	public native static String[] getAccelerators();
	public native static String[] getServices();
	public native static String getCurrentUnblockMethod();
	public native static void changeRegion(String service, String arg);
	public native static boolean isRegionPaywall(String region);
	public native static int setUnblockMethod(String method);
	public native static String[] getUnblockMethods();
	
	public native static int getMaxTimeToDiagnose();
	public native static int getDiagnosePercentComplete();
	public native static String proxyURLCacheGet(String url, int maxtime);
	public native static void proxyURLCachePut(String url, String ip);
	public native static void clearCache();
	public native static void clearCodec();
	public native static void clearPending();
	public native static int getTimeRemainingForShotgunConnect();
	public native static int getAltIPCounter();
	public native static void setAltIPCounter(int newvalue);
	public native static int getMaxAltIPCounter();
	public native static int getAltPortCounter();
	public native static void setAltPortCounter(int newvalue);
	public native static int getMaxAltPortCounter();
	
	public native static void updateConfig();

	public native static void setAppId( String id );

	public native static void cachePolicy(int i);
	public native static void cacheHiatus(int i);

	public native static void setNewReleaseAlertHandler( IActNewReleaseAlertHandler handler );
	public native static void setGenericAlertHandler( IActGenericAlertHandler handler );
	public native static void setActEventHandler( IActEventHandler handler );
	public native static void setStatsUpdateHandler( IActStatsUpdateHandler handler );

	public native static String getUserName();

	public native static void setSSLAcceleration(boolean var);
	public native static void setActConfig ( ActConfig cfg );
	/**
	 * This method and getLicense return nothing, so whatever they read can only come back by
	 * filling in the passed object.
	 */
	public native static void getActConfig(ActConfig cfg);
	public native static void setAdminPort( int port );
	public native static int  getAdminPort(  );

	public native static void setCompress ( boolean var );
	public native static void setEncrypt ( boolean var );

	public native static void setLicense ( ActLicense license );
	public native static void getLicense ( ActLicense license );
	public native static void setUserName ( String name );
	public native static void setDeviceInfo ( String platform, String osVersion, String deviceModel );

	public native static void setRegistered ( );
	public native static void checkLicense ( );
	public native static int getLicenseState ( );
	public native static void updateLicenseNow();

	/**
	 * ach takes one of the reachability codes at the end of this class.
	 * ActProxyService.updateReachability passes a non-null ssid only on Wi-Fi.
	 */
	public native static void reachabilityChanged( int ach, String ssid );

	/**
	 * actAPIInit reads this port first, then overwrites it in the proxy modes.
	 */
	public native static void	setProxyPort( int portNumber );
	public native static int	getProxyPort( );
	/**
	 * These two are not static, so they need an ActAPI instance.
	 */
	public native void		loggerIncrease( );
	public native void		loggerDecrease( );

	public native static int 		getTestAdFreeSeconds();



	/**
	 * Request code for the permission activity started by startVpn, which onActivityResult can
	 * match on.
	 */
	public static final int ACT_VPN_PREPARED = 101;
	/**
	 * ActProxyService compares this value with its intent's "network" extra to refresh
	 * reachability. It is not one of the reachability codes below.
	 */
	public static final int CONNECTIVITY_CHANGE = 5;
	/**
	 * Reachability codes 0 to 4, chosen by ActProxyService.updateReachability from the active
	 * network's type and passed to reachabilityChanged.
	 */
	public static final int WIFI_REACHABLE = 1;
	public static final int NOT_REACHABLE = 0;
	public static final int WWAN_REACHABLE = 2;
	public static final int ETH_REACHABLE = 3;
	public static final int OTHER_REACHABLE = 4;
}
