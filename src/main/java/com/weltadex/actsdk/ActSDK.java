/*
 * Wraps ActSDKInternal in a lazily created singleton that starts and stops a local proxy and
 * drives a VPN for one host activity. initSDKwithToken must run first: it stores the activity,
 * context and preferences in static fields, and the other methods read those fields. initWithToken
 * then resolves a product code, starts the proxy, and routes VPN state results to the activity on
 * its UI thread. Volatile flags track the proxy state; start and stop requests set them, and
 * actEvent callbacks clear them. The product code is saved in preferences and periodically
 * revalidated, with a counter of failed validation attempts.
 */
package com.weltadex.actsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.IActEventHandler;
import com.beltedex.R;
import com.valtavo.beltedex.App;

import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActSDK implements IActEventHandler {
  /**
   * Created on the first getInstance call and then reused.
   */
  private static ActSDK actSDK = null;

  private static Activity sActivity;
  private static Context sAppContext;
  private static SharedPreferences sAppSharedPrefs;
  private static ActVPNInterface sActVPNInterface;
  /**
   * Read only when startProxy calls actPrepare, so a setAdminPort call affects only later starts.
   */
  private static int staticLocalAdminBasePort = 8008;
  private static String staticSdkToken;
  /**
   * Counts retries while a transition is in progress; reset to 0 on success or when giving up.
   */
  private static int proxyStartAttempt;
  private static int proxyStopAttempt;
  private static String staticProductCodeFromSdkToken;

  private static volatile boolean stopAttemptScheduled;
  private static volatile boolean startAttemptScheduled;
  /**
   * Set when a start or stop is issued, and cleared only by actEvent on ACT_EVENT_STOPPED or
   * ACT_EVENT_STARTED.
   */
  private static volatile boolean proxyInStateTransition;
  private static volatile boolean proxyStarted;
  private static final String TOKEN_VALIDATION_ATTEMPT = "token_validation_attempt";
  private static final String SDK_PRODUCT_CODE = "sdk_product_code";
  private static final String DEFAULT_REGION_HOSTNAME = "region.default.example";
  public static final String VPN_SETTINGS = "gv_settings";
  private static final String SDK_PRODUCT_CODE_UPDATED_AT = "sdk_product_code_updated_at";
  /**
   * Maps region display names to accelerator hostnames in insertion order; filled by
   * prepareRegionList and read by changeRegion.
   */
  private final Map<String, String> regionMap = new LinkedHashMap<>();

  private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
  private static final String PREF_SELECTED_ACCEL_NAME = "pref_sel_server_region_label";
  /**
   * Ensures that only the first ACT_EVENT_ACCEL_ADDR_SET of this instance triggers a license
   * update and a token refresh check.
   */
  private Boolean license_fetched_after_launch = false;

  public static final int VPN_PREPARED = 101;

  private ActSDK() {

  }


  public static ActSDK getInstance() {
    if (null == actSDK) {
      actSDK = new ActSDK();
    }

    return actSDK;
  }

  private void initProductCode() {
    if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
      Logger.error("product_code is not valid");
    } else {
      ActSDKInternal.initProductCode(staticProductCodeFromSdkToken);
    }
  }

  /**
   * Returns false for a null, empty or whitespace-only token, or when no valid product code can be
   * derived from it. A product code cached in preferences is reused without deriving it from the
   * token again.
   */
  private boolean initWithToken(String sdkToken) {
    if ((sdkToken == null) || (sdkToken.trim().length() == 0)) {
      Logger.error("Invalid SDK Token: " + sdkToken);
      return false;
    }

    staticSdkToken = sdkToken;

    staticProductCodeFromSdkToken = sAppSharedPrefs.getString(SDK_PRODUCT_CODE, "");
    if ((staticProductCodeFromSdkToken == null) || staticProductCodeFromSdkToken.equals("")) {
      String productCodeFromSdkToken = ActSDKInternal.getProductCodeFromSDKToken(sdkToken);
      if (productCodeFromSdkToken == null) {
        Logger.error("Invalid SDK token");
        return false;
      }
      staticProductCodeFromSdkToken = productCodeFromSdkToken;
      if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
        Logger.error("Invalid SDK token");
        return false;
      }

      sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
      // Timestamp 0 makes the elapsed time equal the current epoch time, so the next
      // refreshProductCodeIfRequired check revalidates unless the interval exceeds that.
      sAppSharedPrefs.edit().putLong(SDK_PRODUCT_CODE_UPDATED_AT, 0).apply();
    }

    startProxy();

    // The receiver is created with a null handler, so it is not tied to the main thread; the
    // callbacks are therefore posted to the activity's UI thread.
    ActVpnService.setVpnServiceResultReceiver(new ResultReceiver(null) {

      @Override
      public void onReceiveResult(final int resultCode, Bundle resultData) {
        Logger.debug("onReceiveResult " + resultCode + " " + resultData.getString("state"));

        sActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // Result codes are ActVpnService's states; any other code is ignored.
              if (resultCode == ActVpnService.Failed) {
                sActVPNInterface.onVPNFailed();
              } else if (resultCode == ActVpnService.Disconnected) {
                sActVPNInterface.onVPNDisconnected();
              } else if (resultCode == ActVpnService.Connecting) {
                sActVPNInterface.onVPNConnecting();
              } else if (resultCode == ActVpnService.Retrying) {
                sActVPNInterface.onVPNRetrying();
              } else if (resultCode == ActVpnService.Connected) {
                sActVPNInterface.onVPNConnected();
              }
            } catch (Exception e) {
              Logger.error("Exception while updating VPN state" + e.getMessage());
            }
          }
        });
      }
    });
    // After five seconds the proxy is marked started whether or not ACT_EVENT_STARTED arrived, and
    // the license is refreshed.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        ActSDK.proxyStarted = true;
        ActSDKInternal.updateLicenseNow();
        timer.cancel();
      }
    }, 5000);

    return true;
  }

  /**
   * Revalidates once the stored timestamp is older than the interval. For example, with
   * lastUpdatedAt 1000, current time 5000 and interval 3000, the elapsed 4000 exceeds 3000, so a
   * fetch starts. The attempt counter is incremented before each fetch and is reset only by a
   * successful validateProductCode.
   */
  private void refreshProductCodeIfRequired() {
    long lastUpdatedAt = ActSDK.sAppSharedPrefs.getLong(SDK_PRODUCT_CODE_UPDATED_AT, 0);
    long currentTime = System.currentTimeMillis();
    Logger.debug("last updated token at : " + lastUpdatedAt);
    Logger.debug("current time : " + currentTime);

    if ((currentTime - lastUpdatedAt) > ActSDKInternal.getTokenValidationInterval()) {
      Logger.debug("validating token");

      int attempt = sAppSharedPrefs.getInt(TOKEN_VALIDATION_ATTEMPT, 0);
      ActSDK.sAppSharedPrefs.edit().putInt(TOKEN_VALIDATION_ATTEMPT, ++attempt).apply();
      ActSDKInternal.fetchProductCode(staticSdkToken);
    }
  }

  /**
   * If the proxy is running and stable, does nothing. If a retry is already queued, drops the
   * request. While a transition is in progress, retries every second. For example, on the sixth
   * consecutive call the counter reaches 6, which exceeds 5, so it gives up and resets to 0.
   * Otherwise it begins a new start.
   */
  private void startProxy() {
    Logger.debug("Attempt start proxy : " + proxyStartAttempt);
    if (proxyStarted && !proxyInStateTransition) {
      Logger.debug("Actproxy already running.");
      proxyStartAttempt = 0;
    } else {
      if (startAttemptScheduled) {
        Logger.debug("Proxy start attempt scheduled, ignoring this request.");
      } else if (proxyInStateTransition) {
        proxyStartAttempt += 1;
        if (proxyStartAttempt > 5) {
          Logger.error("Attempts threshold reached in trying to start proxy, giving up.");
          proxyStartAttempt = 0;
        } else {
          Logger.debug("Proxy in transition state, will retry after a second.");
          startAttemptScheduled = true;
          final Timer timer = new Timer();
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              startAttemptScheduled = false;
              startProxy();
              timer.cancel();
            }
          }, 1000);
        }
      } else {
        // Marked as transitioning before preparing, so calls arriving before ACT_EVENT_STOPPED or
        // ACT_EVENT_STARTED clears the flag are queued or retried instead of starting twice.
        proxyInStateTransition = true;
        proxyStartAttempt = 0;
        // actPrepare runs before the validity check, so it also runs for an invalid code.
        ActSDKInternal.actPrepare(staticProductCodeFromSdkToken, staticSdkToken, this, staticLocalAdminBasePort);
        if (ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
          initProductCode();
          // actStart runs on its own thread, so startProxy returns without waiting for it.
          new Thread() {
            @Override
            public void run() {
              ActSDKInternal.actStart();
            }
          }.start();
        } else {
          Logger.error("Failed to start the proxy, invalid SDK Token");
          // Cleared here because no started or stopped event will follow a start that was never
          // issued.
          proxyInStateTransition = false;
        }
      }
    }
  }

  /**
   * Mirrors startProxy: returns if the proxy is neither started nor transitioning, drops the
   * request if a retry is queued, and retries each second up to five times while transitioning.
   */
  private void stopProxy() {
    Logger.debug("Attempt: " + proxyStopAttempt);
    if (!proxyStarted && !proxyInStateTransition) {
      Logger.debug("Actproxy not running.");
      proxyStopAttempt = 0;
    } else {
      if (stopAttemptScheduled) {
        Logger.debug("Proxy stop attempt scheduled, ignoring this request.");
      } else if (proxyInStateTransition) {
        proxyStopAttempt += 1;
        if (proxyStopAttempt > 5) {
          Logger.error("Attempts threshold reached in trying to stop proxy, giving up.");
          proxyStopAttempt = 0;
        } else {
          Logger.debug("Proxy in transition state, will retry after a second.");
          stopAttemptScheduled = true;
          final Timer timer = new Timer();
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              stopAttemptScheduled = false;
              stopProxy();
              timer.cancel();
            }
          }, 1000);
        }
      } else {
        // The transition flag stays set until the proxy reports ACT_EVENT_STOPPED or
        // ACT_EVENT_STARTED.
        proxyInStateTransition = true;
        proxyStopAttempt = 0;
        ActSDKInternal.actStop();
      }
    }
  }

  /**
   * On a valid code, persists it, stamps the current time and zeroes the attempt counter. On an
   * invalid code, once the counter exceeds the maximum, it stores the string invalid; until then
   * it schedules another refresh check after the failed-attempt interval.
   */
  private void validateProductCode() {
    if (ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
      ActSDK.sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
      initProductCode();
      ActSDK.sAppSharedPrefs.edit().putLong(SDK_PRODUCT_CODE_UPDATED_AT, System.currentTimeMillis()).apply();
      ActSDK.sAppSharedPrefs.edit().putInt(TOKEN_VALIDATION_ATTEMPT, 0).apply();
    } else {
      // The comparison is strict, so with a maximum of 3 the code is marked invalid only on the
      // fourth counted attempt.
      if (ActSDK.sAppSharedPrefs.getInt(TOKEN_VALIDATION_ATTEMPT, 0) > ActSDKInternal.getMaxTokenValidationAttempt()) {
        staticProductCodeFromSdkToken = "invalid";
        ActSDK.sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
        initProductCode();
      } else {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            refreshProductCodeIfRequired();
            timer.cancel();
          }
        }, ActSDKInternal.getFailedTokenValidationAttemptInterval());
      }
    }
  }

  /**
   * Event constants come from IActEventHandler; event codes not listed here are only logged.
   */
  @Override
  public void actEvent(int event) {
    Logger.info("Received Act Event:" + event);
    Log.e("sssss", "" + event);
    if (event == ACT_EVENT_STOPPED) {
      proxyStarted = false;
      proxyInStateTransition = false;
    } else if (event == ACT_EVENT_STARTED) {
      proxyStarted = true;
      proxyInStateTransition = false;
      // The region map is built before the activity is told that initialization is complete, so
      // the activity can read it from that callback.
      prepareRegionList();
      sActVPNInterface.vpnInitComplete();
    } else if (event == ACT_EVENT_ACCEL_ADDR_SET) {
      if (!this.license_fetched_after_launch) {
        ActSDKInternal.updateLicenseNow();
        this.license_fetched_after_launch = true;
        refreshProductCodeIfRequired();
      }
    } else if (event == ACT_EVENT_SDK_PRODUCT_CODE_FETCHED) {
      // The code returned by the fetch that refreshProductCodeIfRequired started is validated
      // here.
      staticProductCodeFromSdkToken = ActSDKInternal.getFetchedProductCode();
      validateProductCode();
    }
  }

  /**
   * Returns null for every event.
   */
  @Override
  public String actBlockingEvent(int event) {
    return null;
  }

  /**
   * A display name missing from regionMap yields a null hostname, which is both stored and passed
   * on.
   */
  public void changeRegion(String regionDisplayName) {
    final String accelHostName = regionMap.get(regionDisplayName);
    ActSDK.sAppSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_HOSTNAME, accelHostName).apply();
    ActSDK.sAppSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, regionDisplayName).apply();
    ActSDKInternal.changeRegion(accelHostName);
  }

  /**
   * Shows a toast and returns when there is no internet connection; shows the token error when the
   * product code is invalid.
   */
  public void connectVPN() {
    if (!ActSDKInternal.isInternetConnected()) {
      Toast.makeText(sAppContext, "No internet connection", Toast.LENGTH_LONG).show();
      return;
    }

    if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
      ActSDKInternal.showSDKTokenError();
    } else {
      ActSDKInternal.startVpn();
    }
  }

  public void disconnectVPN() {
    stopVpn();
  }

  public String getCurrentRegion() {
    // Falls back to the localized default label until changeRegion stores a choice.
    return ActSDK.sAppSharedPrefs.getString(PREF_SELECTED_ACCEL_NAME, getDefaultRegion());
  }

  public String getDefaultRegion() {
    return App.getAppResources().getString(R.string.region_fastes);
  }

  public String[] getRegions() {
    return ActSDKInternal.getRegions();
  }

  public String getSelectedService() {
    return ActSDKInternal.getSelectedService();
  }

  public String[] getServices() {
    return ActSDKInternal.getServices();
  }

  /**
   * Throws InvalidParameterException for a null context, a null activity, or an activity that does
   * not implement ActVPNInterface. Mode 0 opens the private preferences file.
   */
  public boolean initSDKwithToken(Context pAppContext, Activity pActivity, String pSDKToken) {
    if (pAppContext == null) {
      throw new InvalidParameterException("appContext is null");
    }

    if (pActivity == null) {
      throw new InvalidParameterException("activity is null");
    }

    boolean implementsVPNInterface = ActVPNInterface.class.isAssignableFrom(pActivity.getClass());
    if (!implementsVPNInterface) {
      throw new InvalidParameterException("activity must implement ActVPNInterface");
    }

    sActVPNInterface = (ActVPNInterface) pActivity;
    sActivity = pActivity;
    ActSDK.sAppSharedPrefs = pAppContext.getSharedPreferences(VPN_SETTINGS, 0);
    ActSDK.sAppContext = pAppContext;
    ActSDKInternal.init(sAppContext, sActivity, ActSDK.sAppSharedPrefs);
    return initWithToken(pSDKToken);
  }

  public boolean isAccelerationOn() {
    return ActSDKInternal.getAccelerationState();
  }

  public boolean isInitComplete() {
    return ActSDKInternal.isActInit();
  }

  public boolean isProxyStarted() {
    return proxyStarted;
  }

  public boolean isVpnConnected() {
    return ActSDKInternal.isVPNConnected();
  }

  /**
   * Pairs display names with hostnames by index only when both arrays are non-null and of equal
   * length. Because the method runs on every start event, entries accumulate and repeated names
   * overwrite earlier ones. An empty map receives the default region.
   */
  public void prepareRegionList() {
    String[] displayNames = getRegions();
    String[] regions = ActSDKInternal.getRegionHostNames();

    if ((displayNames != null) && (regions != null) && (displayNames.length == regions.length)) {
      for (int i = 0; i < displayNames.length; i++) {
        regionMap.put(displayNames[i], regions[i]);
      }
    }

    if (regionMap.size() == 0) {
      regionMap.put(getDefaultRegion(), DEFAULT_REGION_HOSTNAME);
    }
  }

  public void resetProxy(Context ctx) {
    ActSDKInternal.resetProxy(ctx);
  }

  public boolean setAcceleration(boolean pState) {
    return ActSDKInternal.setAcceleration(pState);
  }

  public void setAdminPort(int pAdminPort) {
    staticLocalAdminBasePort = pAdminPort;
  }

  public void setApplicationClass(String pClass) {
    ActSDKInternal.setApplicationClass(pClass);
  }

  public void setGlobalAdBlock(boolean pState) {
    ActSDKInternal.setAdBlock(pState);
  }

  public void setProxy(Context ctx) {
    if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
      ActSDKInternal.showSDKTokenError();
    } else {
      ActSDKInternal.setProxy(ctx);
    }
  }

  public boolean setService(String service) {
    return ActSDKInternal.setService(service);
  }

  /**
   * Captures the connection state first, so the VPN is reconnected only if it was connected
   * before. The reconnect goes through connectVPN's internet and product code checks.
   */
  public void tryAlternateServer() {
    boolean isConnected = isVpnConnected();
    if (isConnected) {
      stopVpn();
    }

    ActSDKInternal.tryAlternateServer();
    if (isConnected) {
      connectVPN();
    }
  }

  private void stopVpn() {
    ActSDKInternal.stopVPN();
  }

}
