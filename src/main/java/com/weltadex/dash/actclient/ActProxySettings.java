package com.weltadex.dash.actclient;

import android.content.Context;
import android.util.Log;

/**
 * Points the app's own HTTP and HTTPS traffic at the local proxy client (127.0.0.1 and the proxy
 * port) and back, through the process-wide proxy properties. The port given here is the base
 * port, and the proxy listens 50 above it (see ActAPI.actAPIInit); with no base given, the proxy
 * port set on the native client is used.
 */
public class ActProxySettings {
	private static final String TAG = "ActProxySettings";
	private static final String LOCAL_HOST = "127.0.0.1";
	private static final String[] PROXY_HOST_KEYS = {"http.proxyHost", "https.proxyHost"};
	private static final String[] PROXY_PORT_KEYS = {"http.proxyPort", "https.proxyPort"};

	private static ActProxySettings instance;
	private static String applicationClassName;
	private static final int PROXY_PORT_OFFSET = 50;
	private int basePort;

	/**
	 * Synchronized so that threads racing on the first call still share one instance.
	 */
	public static synchronized ActProxySettings getInstance() {
		if (instance == null) {
			instance = new ActProxySettings();
		}
		return instance;
	}

	/**
	 * Name of the app's Application class, kept for the proxy settings of that application.
	 */
	public static void setApplicationClass(String className) {
		applicationClassName = className;
	}

	public void setProxyPort(int port) {
		basePort = port;
	}

	public boolean setProxy(Context ctx) {
		// A base port of 8000 gives 8050. With base 0 the native client's port is used unchanged.
		int proxyPort = (basePort > 0) ? basePort + PROXY_PORT_OFFSET : ActAPI.getProxyPort();
		// Zero or a negative port means no proxy, so the properties are left as they were.
		if (proxyPort <= 0) {
			Log.e(TAG, "setProxy: no proxy port set");
			return false;
		}
		// The host and port keys pair up by index, and both schemes get the same host and port.
		for (int i = 0; i < PROXY_HOST_KEYS.length; i++) {
			System.setProperty(PROXY_HOST_KEYS[i], LOCAL_HOST);
			System.setProperty(PROXY_PORT_KEYS[i], Integer.toString(proxyPort));
		}
		Log.i(TAG, "proxy set to " + LOCAL_HOST + ":" + proxyPort + " for " + applicationClassName);
		return true;
	}

	public boolean resetProxy(Context ctx) {
		// Clearing the properties returns both schemes to direct connections. This method always
		// reports true.
		for (int i = 0; i < PROXY_HOST_KEYS.length; i++) {
			System.clearProperty(PROXY_HOST_KEYS[i]);
			System.clearProperty(PROXY_PORT_KEYS[i]);
		}
		Log.i(TAG, "proxy reset");
		return true;
	}
}
