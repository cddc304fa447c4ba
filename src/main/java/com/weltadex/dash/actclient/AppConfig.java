/*
 * Keeps one process-wide JSON configuration, fetched from a controller over HTTP and cached in
 * shared preferences. Typed getters serve it and return the caller's default whenever the config
 * is unset, a key is absent or the value has the wrong type. init records the device UUID and a
 * version string, opens the preferences and the Volley queue, and queues a forced fetch. Because
 * the reply only arrives later, init falls back to the last saved copy. A successful reply is
 * stored by saveAppConfig, re-read into memory and timestamped, so non-forced refreshes wait out
 * the configured interval.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

	/**
	 * Preferences file, and the key under which the whole config is kept as one JSON string;
	 * saveAppConfig writes it and loadAppConfig reads it back.
	 */
	private static final String APP_CONFIG_PREFS = "app_config";
	private static final String GLOBAL_APP_CONFIG_KEY = "global_app_config";

	/**
	 * Kept in the preferences rather than in the config JSON, as Unix seconds of the last
	 * successful fetch; refreshAppConfig compares it with CONFIG_REFRESH_INTERVAL.
	 */
	public static final String LAST_CONFIG_REFRESH_TIMESTAMP = "last_config_refresh_timestamp";

	/**
	 * Most public strings below are key names looked up in the config through the getters; within
	 * this class only CONFIG_REFRESH_INTERVAL, VPN_TIMEOUT_INTERVAL and DEBUG_AD_NETWORK are read.
	 */
	public static final String APP_CONFIG_FROM_CONTROLLER = "app_config_from_controller";
	public static final String ENABLE_PRIMARY_VENDOR_OVERRIDE = "enable_primary_vendor_override";
	public static final String ENABLE_FALLBACK_VENDOR_OVERRIDE = "enable_fallback_vendor_override";
	public static final String OVERRIDE_PRIMARY_VENDOR = "override_primary_vendor";
	public static final String OVERRIDE_FALLBACK_VENDOR = "override_fallback_vendor";

	public static final String LAST_LOCAL_NOTIF_TIMESTAMP = "last_local_notif_timestamp";
	public static final String LOCAL_NOTIF_INTERVAL = "local_notif_interval";
	public static final String MSG_TO_NOTIFY = "msg_to_notify";
	public static final String NOTIF_ACTION_DASHBOARD = "accelerate";
	public static final String NOTIF_ACTION_USAGE = "Improve the performance";

	public static final String SKIP_AD_TIMEOUT = "skip_ad_timeout";

	public static final String DEBUG_AD_NETWORK = "DEBUG_AD_NETWORK";

	public static final String AD_PRELOAD_INTERVAL = "ad_preload_interval";
	public static final String AD_ATTEMPT_TIMEOUT = "ad_attempt_timeout";
	public static final String DISABLE_AD_MODE = "disable_ad_mode";
    public static final String COMMERCIAL_BREAK_REWARD_MINUTES = "commercial_break_reward_minutes";
    public static final String FIRST_VIEW_REWARD_MINUTES = "first_view_reward_minutes";
	public static final String SHARE_REWARD_MINUTES = "shared_reward_minutes";
	public static final String MAX_SINGLE_REWARD_MINUTES = "max_single_reward_minutes";
	public static final String MAX_SESSION_REWARD_MINUTES = "max_session_reward_minutes";
	public static final String CUSTOM_MAX_REWARD_MINUTES = "custom_max_reward_minutes";

	public static final String CONFIG_REFRESH_INTERVAL = "config_refresh_interval";

	public static final String REWARD_CONSUME_TYPE = "reward_consume_type";
	public static final String REWARD_MINUTES_CYCLE = "reward_minutes_cycle";

	public static final String DISABLE_AUTO_ADS = "disable_auto_ads";
	public static final String AD_START = "ad_start";
	public static final String AD_INTERVAL = "ad_interval";
	public static final String AD_VIEW_TIMESTAMP = "last_ad_view_timestamp";
	public static final String AD_SLIDER_CONFIG = "ad_slider_configuration";
	public static final String APP_RATING_START = "app_rating_start";
	public static final String APP_RATING_INTERVAL = "app_rating_interval";
	public static final String APP_RATING_VIEW_TIMESTAMP = "last_app_rating_view_timestamp";
	public static final String NEXT_APP_RATING_INTERVAL = "next_app_rating_interval";
	public static final String MIN_LAUNCHES_AD_RATING_PROMPT = "min_launches_for_rating_prompt";

	public static final String LAST_AD_ATTEMPT_BYTES = "last_ad_attempt_bytes";
    public static final String USAGE_SOFT_LIMIT = "soft_limit";
    public static final String USAGE_HARD_LIMIT = "hard_limit";
    public static final String USAGE_HARD_LIMIT_MSG = "hard_limit_msg";
    public static final String USAGE_SOFT_LIMIT_MSG = "soft_limit_msg";
    public static final String SHOW_REWARDED_FOR_INTERSTITIAL = "show_rewarded_for_interstitial";

	public static final String ADINFO_INTERVAL_START = "ad_info_interval_start";
	public static final String ADINFO_INTERVAL_MAX = "ad_info_interval_max";
	public static final String ADINFO_INTERVAL_INC_FACTOR = "ad_info_interval_inc_factor";
	public static final String ADINFO_VIEW_TIMESTAMP = "last_adinfo_view_timestamp";
	public static final String NEXT_ADINFO_INTERVAL = "next_adinfo_interval";

	public static final String VPN_AD_FETCH_CRITERIA = "vpn_ad_fetch_criteria";

	public static final String ADCOLONY_ZONE_ID = "adcolony_zone_id";
	public static final String ADCOLONY_APP_ID = "adcolony_app_id";
	public static final String IRONSOURCE_APP_KEY = "ironsrc_app_key";
	public static final String OGURY_ASSET_KEY = "ogury_asset_key";

	public static final String TAPDAQ_REWARDED_ADUNIT_ID = "tapdaq_rewarded_id";
	public static final String TAPDAQ_CLIENT_KEY = "tapdaq_client_key";
	public static final String TAPDAQ_APPLICATION_ID = "tapdaq_application_id";
	public static final String TAPDAQ_INTERSTITIAL_VIDEO_ADUNIT_ID = "tapdaq_interstitial_video_id";
	public static final String TAPDAQ_INTERSTITIAL_STATIC_ADUNIT_ID = "tapdaq_interstitial_static_id";

	public static final String MOPUB_REWARDED_ADUNIT_ID = "mopub_rewarded_id";
	public static final String MOPUB_INTERSTITIAL_ADUNIT_ID = "mopub_interstitial_id";
	public static final String ADMOB_REWARDED_ADUNIT_ID = "admob_rewarded_id";
	public static final String ADMOB_INTERSTITIAL_ADUNIT_ID = "admob_interstitial_id";
	public static final String HYPRMX_REWARDED_ADUNIT_ID = "hyprmx_app_id";
	public static final String HYPRMX_INTERSTITIAL_ADUNIT_ID = "hyprmx_app_id";
	public static final String ADINCUBE_INTERSTITIAL_ADUNIT_ID = "adincube_interstitial_id";
	public static final String FACEBOOK_INTERSTITIAL_ADUNIT_ID = "facebook_interstitial_id";

	public static final String PRIMARY_AD_VENDOR = "primary_ad_vendor";
	public static final String FALLBACK_AD_VENDOR = "fallback_ad_vendor";
	public static final String ADDITIONAL_AD_VENDORS = "additional_ad_vendors";
	public static final String REWARDED_NETWORKS = "rewarded_networks";
	public static final String INTERSTITIAL_NETWORKS = "interstitial_networks";
	public static final String MAX_AD_BURST_COUNT = "max_ad_burst_count";
	public static final String MAX_AD_BURST_DURATION = "max_ad_burst_duration";

	public static final String INHOUSE_BANNER_CONFIG = "inhouse_banner_config";
    public static final String CUSTOM_BANNER = "custom_banner";
	public static final String INHOUSE_AD_URL_NUMBER = "inhouse_ad_url_number";
	public static final String INHOUSE_AD_URL = "inhouse_ad_url";
	public static final String DEFAULT_INHOUSE_AD_URL = "http://content.adhost.example/inhouse/AFV/";
	public static final String BANNER_CONFIG_KEY = "primary_banner_ads_vendor";
	public static final String BANNER_ADINCUBE_VALUE = "adincube";
	public static final String BANNER_ADMOB_VALUE = "admob";

    public static final String ANALYTICS_KEY = "analytics_delegate";
	public static final String ANALYTICS_FLURRY = "flurry";
	public static final String ANALYTICS_FIREBASE = "firebase_analytics";
	public static final String ANALYTICS_GA = "google_analytics";
	public static final String ANALYTICS_KOCHAVA = "kochava";
	public static final String SPEEDTEST_URL = "speedtest_url";
	public static final String PROBE_URL = "probe_url";

	public static final String USAGE_BYTES_FROM = "usage_bytes_from";
	public static final String USAGE_BYTES_FROM_VPN = "vpn";
	public static final String USAGE_BYTES_FROM_IFACE = "interface";

	public static final String DISABLE_ACTCLIENT_ANALYTICS = "disable_actclient_analytics";
	public static final String MAX_DAILY_CLIENT_ANALYTICS = "max_daily_client_analytics";

	public static final String MAX_ACCELS_TO_SHOTGUN = "max_accels_to_shotgun";

	public static final String BROWSER_DEFAULT_HOMEPAGE = "browser_default_homepage";

	public static final String PAYPAL_PURCHASE_URL = "paypal_purchase_url";
	public static final String STRIPE_PURCHASE_URL = "stripe_purchase_url";
	public static final String BITCOIN_PURCHASE_URL = "bitcoin_purchase_url";
	public static final String STRIPE_PURCHASE_PLANS = "stripe_purchase_plans";
	public static final String PAYPAL_PURCHASE_PLANS = "paypal_purchase_plans";
	public static final String BITCOIN_PURCHASE_PLANS = "bitcoin_purchase_plans";
	public static final String ACCELERATION_STATE = "acceleration_state";
	public static final String ADBLOCK_STATE = "adblock_state";
	public static final String SHOULD_NOT_PAYWALL_ADBLOCK = "should_not_paywall_adblock";
	public static final String SHOULD_PAYWALL_REGIONS = "should_paywall_regions";
	public static final String SHOULD_NOT_PAYWALL_ACCELERATE = "should_not_paywall_accelerate";
	public static final String SHOULD_NOT_PAYWALL_SERVICES = "should_not_paywall_services";
	public static final String SHOULD_ENABLE_SERVICES = "show_service_selector";
	public static final String INTERSTITIAL_REWARD_MINUTES = "interstitial_ad_reward_minutes";
	public static final String INTERSTITIAL_MINUTES_CYCLE = "interstitial_ad_reward_minutes_cycle";
	public static final String ENABLE_REWARDED_ADS = "enable_rewarded_ads";
    public static final String ENABLE_COMMERCIAL_BREAK_CONNECT = "enable_commercial_break_connect";
    public static final String DIRECT_SHARE_LINK_IOS = "direct_share_link_ios";
    public static final String DIRECT_SHARE_LINK_ANDROID = "direct_share_link_android";
    public static final String COMMERCIAL_BREAK_AD_AGE_MAX = "commercial_break_ad_age_max";

    public static final String HAS_RATED_APP_KEY = "hasRatedApp";

    public static final String COMMERCIAL_BREAK_DURATION = "commercial_break_duration";
	public static final String GEOIP_URL_AFTER_CONNECT = "geoip_url_after_connect";
	public static final String GEOIP_URL_AFTER_DISCONNECT = "geoip_url_after_disconnect";
	public static final String VPN_AUTO_DISCONNECT_GRACE_PERIOD = "vpn_auto_disconnect_grace_period";
	public static final String VPN_AUTO_DISCONNECT_MSG = "vpn_periodic_timeout_msg";
	public static final String VPN_GRACE_PERIOD_MSG = "vpn_grace_period_msg";
	public static final String VPN_MAX_ADS_ON_DISCONNECT = "vpn_max_ads_on_disconnect";
	public static final String VPN_MAX_ADS_ON_CONNECT = "vpn_max_ads_on_connect";
	public static final String ENABLE_REWARDED_FALLBACK = "enable_rewarded_fallback";

	public static final String FORCE_REWARD_NORMAL_ADS = "force_reward_normal_ads";
	public static final String BACKGROUND_AD_ENABLED = "background_ad_enabled";
	public static final String BACKGROUND_AD_INTERVAL = "background_ad_interval";

	public static final String VPN_TIMEOUT_INTERVAL = "vpn_periodic_timeout_interval";
	public static final String VPN_MIN_SESSION_SECONDS = "vpn_min_session_seconds";
    public static final String COMMERCIAL_BREAK_AUTO_CLOSE = "commercial_break_auto_close";
    public static final String USE_CONTROLLER_IPS = "use_controller_ips";
    public static final String COMMERCIAL_BREAK_ADS_MAX = "commercial_break_ads_max";

    /**
     * Names recorded by registerForConfigUpdate; as a set, it holds each name once.
     */
    private static Set<String> configsToNotify = new HashSet<>();

	private static final String MSG_CONFIG_NOT_INITED = "AppConfig is not inited. Call AppConfig.init()";
	private static final String TAG = "AppConfig";

	/**
	 * Live config read by every getter. It is null before init, and also after init when no saved
	 * copy exists and no reply has been applied yet; getters then log MSG_CONFIG_NOT_INITED and
	 * return defaults.
	 */
	private static JSONObject config;
	/**
	 * appUUID doubles as the init flag, since isInited and refreshAppConfig test it for null.
	 * appVersion stays null when no positive version code was found, and is then left out of the
	 * request.
	 */
	private static String appUUID;
	private static String appVersion;

	/**
	 * Both are created on the first init call and reused by later calls; saveAppConfig,
	 * loadAppConfig and refreshAppConfig need them set.
	 */
	private static RequestQueue queue;
	private static SharedPreferences appConfigPrefs;

	/**
	 * Returns the stored value, or defaultValue when config is null or the key is missing or not
	 * convertible; org.json also accepts the strings "true" and "false" here, ignoring case.
	 */
	public static Boolean getBoolean(String key, boolean defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getBoolean(key);
		} catch (JSONException e) {
			Log.e(TAG, "getBoolean config key not set: " + key);
		}
		return defaultValue;
	}

	public static double getDouble(String key, double defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getDouble(key);
		} catch (JSONException e) {
			Log.e(TAG, "getDouble config key not set: " + key);
		}
		return defaultValue;
	}

	/**
	 * Same fallback as getBoolean. org.json converts other numbers by truncation, so a stored 2.7
	 * reads as 2, while a non-numeric string falls back to defaultValue.
	 */
	public static int getInt(String key, int defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getInt(key);
		} catch (JSONException e) {
			Log.e(TAG, "getInt config key not set: " + key);
		}
		return defaultValue;
	}

    /**
     * Converts every element of the array under key to int. A missing key yields defaultValues and
     * an empty array yields a zero-length array. One unconvertible element, e.g. [5, "x", 7],
     * stops the loop and returns defaultValues rather than a partial result.
     */
    public static int[] getIntArray(String key, int[] defaultValues) {
        JSONArray jsArray = getJSArray(key, null);
        if(null == jsArray) {
            return defaultValues;
        }
        boolean fatalError = false;
        int[]values = new int[jsArray.length()];
        for(int x = 0; x < values.length && !fatalError; x++) {
            try {
                values[x] = jsArray.getInt(x);
            } catch (JSONException jsExc) {
                fatalError = true;
                Log.e(TAG, "getIntArray exception (JSON values:" + jsArray.toString() + "): " + jsExc.getMessage());
            }
        }
        if(fatalError) {
            return defaultValues;
        }
        return values;
    }

	/**
	 * Returns the array under key, or defaultValue when config is null or the value is absent or
	 * not an array; getIntArray passes null here to detect a missing array.
	 */
	public static JSONArray getJSArray(String key, JSONArray defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getJSONArray(key);
		} catch (JSONException e) {
			Log.e(TAG, "getJSArray config key not set: " + key);
		}
		return defaultValue;
	}

	public static JSONObject getJSONObject(String key, JSONObject defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getJSONObject(key);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObject config key not set: " + key);
		}
		return defaultValue;
	}

	/**
	 * Same fallback as getInt, with long range.
	 */
	public static long getLong(String key, long defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getLong(key);
		} catch (JSONException e) {
			Log.e(TAG, "getLong config key not set: " + key);
		}
		return defaultValue;
	}
		
	/**
	 * Same fallback pattern; org.json turns a non-string value into its text, so a stored 30 comes
	 * back as "30".
	 */
	public static String getString(String key, String defaultValue) {
		if(config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
			Log.e(TAG, "Requesting " + key);
			return defaultValue;
		}
		try {
			return config.getString(key);
		} catch (JSONException e) {
			Log.e(TAG, "getString config key not set: " + key);
		}
		return defaultValue;
	}

	/**
	 * May be called again: each call resets config and forces a new fetch, but keeps the existing
	 * preferences and queue.
	 */
	public static void init(Context appContext, String pAppUUID) {
		appUUID = pAppUUID;

		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// The version string is the code divided by 1000, e.g. 1234 gives "1.234" and 2000
			// gives "2.0"; a code of 0 or below, or a failed lookup, leaves appVersion as it was.
			int pkgCode = pInfo.versionCode;
			if(pkgCode > 0) {
				appVersion = Double.toString(pkgCode / 1000.0);
			}
		} catch (Exception e) {

		}

        if(null == appConfigPrefs) {
            appConfigPrefs = appContext.getSharedPreferences(APP_CONFIG_PREFS, Context.MODE_PRIVATE);
        }
		// An empty object rather than null, so the length check below can tell that no reply has
		// been applied yet.
		config = new JSONObject();
		if(null == queue) {
			queue = Volley.newRequestQueue(appContext);
		}
		// Forced so a saved refresh interval cannot suppress the startup fetch; the request
		// completes later through the queue.
		refreshAppConfig(appContext, true);

		// Normally still empty here, so the saved config serves until the reply replaces it. With
		// nothing saved, loadAppConfig returns null and config becomes null; a corrupt saved
		// string leaves the empty object.
		if(config.length() == 0) {
			try {
				config = AppConfig.loadAppConfig();
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}
	}

	/**
	 * True for any non-zero integer under DEBUG_AD_NETWORK; false when the key is missing,
	 * non-numeric or config is unset.
	 */
	public static boolean isInDebugAdMode() {
		return getInt(DEBUG_AD_NETWORK, 0) != 0;
	}

	/**
	 * Returns null when nothing was ever saved and throws JSONException when the saved text is not
	 * a JSON object; needs appConfigPrefs from init.
	 */
	public static JSONObject loadAppConfig() throws JSONException {
		String appConfigString = appConfigPrefs.getString(GLOBAL_APP_CONFIG_KEY, null);

		if(appConfigString != null) {
			return new JSONObject(appConfigString);
		}

		return null;
	}

	/**
	 * Non-forced refresh, which skips the request while the last fetch is younger than the
	 * configured interval.
	 */
	public static void refreshAppConfig(Context appContext) {
		refreshAppConfig(appContext, false);
	}

	/**
	 * A name already present leaves the set unchanged.
	 */
	public static void registerForConfigUpdate(final String configName) {
		if(!configsToNotify.contains(configName)) {
			configsToNotify.add(configName);
		}
	}

    /**
     * Persists appConfig as the saved copy, then rebuilds the live config from the preferences so
     * that memory matches what was stored. A null argument is logged and changes nothing.
     */
    public static void saveAppConfig(JSONObject appConfig) {
        if(appConfig == null) {
            Log.e(TAG, "saveAppConfig:App config is NULL");
            return;
        }

        ArrayList<String>updatedConfigs = new ArrayList<>();

        // optInt yields -1 when the key is absent or not numeric. The key counts as updated when
        // the new value is present and either differs from the current one or no current value
        // exists.
        int fromConfig = appConfig.optInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
        if (fromConfig != -1) {
            int currentValue = AppConfig.getInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
            if (currentValue == -1 || currentValue != fromConfig) {
                updatedConfigs.add(AppConfig.VPN_TIMEOUT_INTERVAL);
            }
        }
        SharedPreferences.Editor updater = appConfigPrefs.edit();
        updater.putString(GLOBAL_APP_CONFIG_KEY, appConfig.toString());
        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // below already sees the new string.
        updater.apply();

        // If reparsing fails, the live config keeps its previous value.
        try {
            AppConfig.config = AppConfig.loadAppConfig(); // reload main config in memory
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

	/**
	 * Queues a GET for the config unless init has stored no UUID, or the call is non-forced and
	 * the last fetch is still within the interval. Results arrive later in the listeners; setup
	 * failures are logged, not thrown.
	 */
	public static void refreshAppConfig(Context appContext, Boolean forceRefresh) {
		try {
			if(appUUID != null) {
				// Only non-forced calls with a live config holding CONFIG_REFRESH_INTERVAL, in
				// seconds like the stored timestamp, are checked. E.g. a last fetch at 1000 with
				// interval 3600 skips any call before 4600; a zero timestamp or interval never
				// skips.
				if(!forceRefresh && config != null && config.has(CONFIG_REFRESH_INTERVAL)) {
					long lastRefresh = appConfigPrefs.getLong(LAST_CONFIG_REFRESH_TIMESTAMP, 0);
					int refreshInterval = config.optInt(CONFIG_REFRESH_INTERVAL);

					if (lastRefresh > 0 && refreshInterval > 0 &&
							(lastRefresh + refreshInterval) > (System.currentTimeMillis() / 1000)) {
						return;
					}
				}

				// uuid is always sent; app_version is added only when init derived one.
				String endpoint = ActAPI.actGetControlPlane() + "/api/device/app_config?uuid=" + appUUID;

				if (null != appVersion) {
					endpoint = endpoint + "&app_version=" + appVersion;
				}

				StringRequest appConfigRequest = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject responseObj = new JSONObject(response);
							// A missing status, or a missing reason on failure, throws
							// JSONException, which the catch below logs.
							if(responseObj.getString("status").equalsIgnoreCase("ok")) {
								// config is replaced here and again by saveAppConfig's reload. The
								// timestamp is written only on success, so a failed fetch is
								// retried on the next non-forced call.
								config = responseObj.getJSONObject("config");
								saveAppConfig(config);
								appConfigPrefs.edit().putLong(LAST_CONFIG_REFRESH_TIMESTAMP, (System.currentTimeMillis() / 1000)).apply();
							} else {
								Log.e(TAG, "Failed to get app config from controller: " + responseObj.getString("reason"));
							}
						} catch (JSONException jsException) {
							Log.e(TAG, "Exception while parsing app config response:" + jsException.getMessage());
						}
					}
				},  new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP errors are only logged; config and the timestamp keep
						// their previous values.
						Log.e(TAG, "Error while trying to retrieve app config from controller: " + error.getMessage());
					}
				});

				queue.add(appConfigRequest);
			}
		} catch (Exception jsException) {
			Log.e(TAG, "Exception while refreshing app config:" + jsException.getMessage());
		}
	}

	/**
	 * True once init has stored a non-null UUID, even before any config is loaded.
	 */
	public static Boolean isInited() {
		return (appUUID != null);
	}
}
