/*
 * Android service that sets up the native client when created and runs its proxy loop on a
 * dedicated thread. onCreate prepares the library, sets a device id built from ANDROID_ID and the
 * product code, initializes the library with the app's data directory, and reports the current
 * network. startProxyThread runs run(), which calls ActAPI.startProxy and calls it again only if
 * startRequested was set during that call. onStartCommand sets the flag and stops the proxy to
 * force such a restart, and it passes connectivity-change intents to updateReachability.
 * Subclasses can override getProductCode to change the product code.
 */
package com.weltadex.dash.actclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

/**
 * Applications should either extend this Service or use it's functionality.
 * Responsible to start proxy client on separate thread.
 * It reacts to network reachability changes as well.
 */
public class ActProxyService extends Service implements Runnable
{
	private static final String TAG = "ActProxyService";
    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";

    /**
     * Marked volatile because onStartCommand writes it on the main thread while run reads it on
     * the proxy thread. It starts true so that the first run enters the loop.
     */
    protected volatile boolean startRequested = true;
    /**
     * Static and set in onCreate from dataDir, so it is null if the package lookup failed.
     */
    public static String appDataPath;

    protected Thread proxyThread;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Pads id with "1" to at least 36 chars. Given a product code, it then builds the code plus
     * five dash-separated slices at indexes 0-7, 9-12, 13-16, 17-20 and 21-28, dropping index 8
     * and everything past 28. For id "0123456789abcdef" and "IDS" the result is
     * "IDS-01234567-9abc-def1-1111-11111111". A null product_code returns the padded id, and a
     * null id throws NullPointerException.
     */
    public static String getCodecId( String id, String product_code )
    {
        while ( id.length() < 36 )
        {
            id += "1";
        }
        String codecId = id;
        if ( product_code != null )
        {
        	codecId = product_code + "-" +
                String.copyValueOf( id.toCharArray(), 0, 8 ) + "-" +
                String.copyValueOf( id.toCharArray(), 9, 4 ) + "-" +
                String.copyValueOf( id.toCharArray(), 13, 4 ) + "-" +
                String.copyValueOf( id.toCharArray(), 17, 4 ) + "-" +
                String.copyValueOf( id.toCharArray(), 21, 8 );
        }
        Log.d(TAG,
              "getCodecId id " + id + " codecID " + codecId);
        return codecId;
    }
    
	/**
	 * Reads the data directory from the package's own PackageInfo, and logs and returns null on
	 * any lookup failure.
	 */
	public String dataDir () {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Error Package name not found ", e);
			return null;
		} catch (RuntimeException e) {
			Log.e(TAG, "Runtime exception:" + e.getMessage());
			return null;
		}
	}

    @Override
    public void onCreate()
    {
        Log.e( TAG, "onCreate");
        super.onCreate();
        appDataPath = dataDir();
        boolean actDebug = false;
        // Only the product code "IDE" turns on debug mode, so the default "IDS" runs without it.
        if (getProductCode().equals("IDE") ) {
        	actDebug = true;
        }
        ActAPI.actPrepare(actDebug ? 1 : 0);
        String dev_id_code = Settings.Secure.getString(getContentResolver(), 
                Settings.Secure.ANDROID_ID);
 		ActAPI.actSetDeviceId(getCodecId(dev_id_code, getProductCode()));
 		ActAPI.init(appDataPath, getProductCode());
    	ActAPI.setLicense( new ActLicense());
		updateReachability();
    }

    @Override
    public void onDestroy()
    {
        Log.i( TAG, "Shutdown the service..." );

        super.onDestroy();
        // Stopping the native proxy lets run() return, since startRequested stays false unless a
        // restart was requested.
        ActAPI.stopProxy();
        proxyThread = null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            // The flag is set before stopping the proxy, so run() sees true when startProxy
            // returns and starts the proxy again. In the reverse order the loop could exit first.
            if ( ACTION_RESTART_SERVICE.equals( intent.getAction() ) )
            {
                startRequested = true;
                ActAPI.stopProxy();
            }
        }

        if ( intent != null )
        {
            // The "network" extra defaults to 0, so only intents carrying CONNECTIVITY_CHANGE (5)
            // refresh reachability.
            if ( intent.getIntExtra("network", 0) == ActAPI.CONNECTIVITY_CHANGE) {
            		updateReachability();
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which both checks
        // above allow for.
        return START_STICKY;
    }

    @Override
    public void run()
    {
        while ( startRequested )
        {
            Log.i( TAG, "Starting the proxy..." );
            // Cleared before each start, so a single return from startProxy ends the loop unless a
            // restart set the flag again meanwhile.
            startRequested = false;
            Log.i(TAG, "ActProxyService.appDataPath " + dataDir());
            ActAPI.startProxy();
            Log.e( TAG, "We're back in the land of the living!!! Start is " + startRequested );
        }
    }

    /**
     * Each call creates and starts a new max-priority thread running this service's run();
     * proxyThread keeps only the newest one.
     */
    public void startProxyThread()
    {
        proxyThread = new Thread( this );
        proxyThread.setPriority( Thread.MAX_PRIORITY );
        proxyThread.start();
    }

    /**
     * Maps the active network's type to a reachability code and passes it to the native side, with
     * the Wi-Fi SSID when one is known. With no active network it reports NOT_REACHABLE. An
     * exception is logged and nothing is reported.
     */
    public void updateReachability( )
    {
        try
        {
            ConnectivityManager connManager = (ConnectivityManager) this.getSystemService( CONNECTIVITY_SERVICE );
            NetworkInfo curInfo = connManager.getActiveNetworkInfo();

            Log.e( TAG, "act_network_reachability_changed :" + (curInfo!=null?curInfo.toString():"None") );
            
            int reachability = ActAPI.NOT_REACHABLE;
            String ssid=null;
            if ( curInfo != null )
            {
                Log.e( TAG, "Active Network Type:" + curInfo.getType());
                int type = curInfo.getType();
                
                if ( type == ConnectivityManager.TYPE_MOBILE ) {
                	reachability = ActAPI.WWAN_REACHABLE;
                } else if (type == ConnectivityManager.TYPE_WIFI ) {
                    reachability = ActAPI.WIFI_REACHABLE;
                    WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    // The SSID can arrive wrapped in double quotes; the regex strips at most one
                    // quote from each end and leaves inner quotes.
                    if(wi != null && wi.getSSID() != null)
                    	ssid = wi.getSSID().replaceAll("^\"|\"$", "");		//remove extra quotes
                } else if (type == ConnectivityManager.TYPE_ETHERNET ) {
                	reachability = ActAPI.ETH_REACHABLE;
                } else if (curInfo.isConnectedOrConnecting()) {
                	reachability = ActAPI.OTHER_REACHABLE;
                } else {
                	reachability = ActAPI.NOT_REACHABLE;
                }
                ActAPI.reachabilityChanged( reachability , ssid);
            }
            else
            {
                ActAPI.reachabilityChanged( ActAPI.NOT_REACHABLE , ssid);
            }
            
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Failed to update network reachability information. Error:" + ex.getMessage() );
        }
    }

    /**
     * Default product code, used by onCreate's debug check, as the device id prefix and for init.
     */
    public String getProductCode()
    {
        return "IDS";
    }
}
