/*
 * Base VpnService that ties the native client's tunnel to Android. startVPN either returns the
 * permission intent or starts the concrete service class. onStartCommand then registers the native
 * callbacks and calls vpnConnect. prepare_and_start_vpn_callback builds the tun interface from the
 * given address, route and DNS and returns its descriptor, and sock_protect_callback keeps a
 * socket outside the tunnel. The state, the interface and the result receiver are static, so every
 * instance and the static stop methods share them. Each state change is sent to the receiver as
 * its result code, with a "state" string.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Log;

public abstract class ActVpnService extends VpnService {
    private static final String TAG = "ActVpnService";
    /**
     * Session name for the tunnel unless getAcceleratorName is overridden.
     */
    private static final String DEFAULT_ACCEL_NAME = "accel.closest.d.service.example";

    /**
     * State codes held in state and sent as the ResultReceiver result code.
     */
    public static final int Failed = -1;
    public static final int Disconnected = 0;
    public static final int Connecting = 1;
    public static final int Retrying = 2;
    public static final int Connected = 3;
    static {
		System.loadLibrary("native");
		System.loadLibrary("actclient");
	}

    private static int state = Disconnected;
    /**
     * Static tun descriptor. It is non-null while a tunnel is open, which isRunning reports and
     * onDestroy checks.
     */
    private static ParcelFileDescriptor mInterface = null;
    public static native void vpnConnect();
    public static native void vpnDisconnect();
    public abstract Context getAppContext();
    public abstract boolean shouldBeConnected();
    public abstract void saveIntendedVpnState(boolean shouldBeConnected);
    /**
     * Set by setVpnServiceResultReceiver or by an intent's "receiver" extra, and cleared in
     * onDestroy. Every notice is skipped while it is null.
     */
    private static ResultReceiver vpnStateReceiver = null;
    static public void setVpnServiceResultReceiver( ResultReceiver receiver )
    {
    	vpnStateReceiver = receiver;
    }
    static public ResultReceiver getVpnServiceResultReceiver()
    {
    	return vpnStateReceiver;
    }
    
    public abstract Class<?> getVpnServiceClass();
    
    /**
     * Returns true once vpnConnect returns; in this class the tunnel itself is built only in
     * prepare_and_start_vpn_callback.
     */
    private boolean doConnect( ) {
			Log.i(TAG, "doConnect ");
            Log.i(TAG, "calling vpnConnect ");
			vpnConnect();
			return true;
    }
    
    public String getAcceleratorName() {
   		return DEFAULT_ACCEL_NAME;
   	}
    
    /**
     * Returns VpnService.prepare's permission intent, or null when permission is already held. An
     * exception is logged and also gives null, which startVPN treats as permission held.
     */
    public static Intent prepare(Context context) {
    	Log.d(TAG, "prepare, context:" + context);
		Intent i=null; 
		try { 
			i = VpnService.prepare(context); 
		} catch (Exception e) { 
			Log.e(TAG, "Exception while preparing VPN service:" + e.getMessage());
		}
		return i; 
    }

    /**
     * A null context returns null without starting anything. Otherwise a needed permission intent
     * is returned without being started, or the service class is started and null is returned.
     */
    public static Intent startVPN(Context context, Class<?> vpnServiceClass)
    {
    	Log.i(TAG, "startVPN");
        if (context == null) { return null; }
        Intent intent = prepare(context);
		if (intent != null) {
        	return intent;
        } else {
        	Intent i = new Intent( context, vpnServiceClass);
        	context.startService( i );
        }
        return null;
    }
    /**
     * Marks the state Disconnected and sends the notice first. It then closes the tun descriptor,
     * only logging a failure to close, and finally calls native vpnDisconnect.
     */
    public static void stopVPN()
    {
		Log.i(TAG, "stopVPN resultReceiver " + vpnStateReceiver);
		state = Disconnected;
		if ( vpnStateReceiver != null )
		{
			Bundle b = new Bundle();
			b.putString( "state", "VPN Service Stopping" );
			vpnStateReceiver.send(state, b);
   	}
		try {
		    if (mInterface != null)
		    	mInterface.close();		
		}
		catch ( Exception e ) {
			Log.e(TAG, "mInterface already closed " + e.getMessage());
		}
		mInterface = null;
    	vpnDisconnect();
    }
    
    /**
     * Does the same local teardown as stopVPN but sends "VPN Service Stopped" and does not call
     * vpnDisconnect. Any exception is printed rather than thrown.
     */
    public static void stop_vpn_callback() {
    	Log.i(TAG, "stop_vpn_callback ");
    	try {
    		state = Disconnected;
    		if ( vpnStateReceiver != null )
    		{
    			Bundle b = new Bundle();
    			b.putString( "state", "VPN Service Stopped" );
    			vpnStateReceiver.send(state, b);
    		}
    		try {
    		    if (null!=mInterface)
    			mInterface.close();		
    		}
    		catch ( Exception e ) {
    			Log.e(TAG, "mInterface already closed " + e.getMessage());
    		}
    		mInterface = null;
        } catch (Exception e) {
             e.printStackTrace();
        } 
    }

    @Override
    public void onCreate() {
    }
    
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Closes the tunnel only if one is open. Calling the parent's onRevoke directly skips this
        // class's onRevoke, which would save the intended state as off and call vpnDisconnect.
        if ( mInterface != null) stop_vpn_callback();
        super.onRevoke();
        super.onDestroy();
        mInterface = null;
        vpnStateReceiver = null;
    }
    
    @Override
    public void onRevoke() {
        Log.e(TAG, "onRevoke");
        // Mark the vpn as not being intended to be on
        saveIntendedVpnState(false);
    	stopVPN();
        super.onRevoke();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		Bundle extrasBundle = null;
		if (intent != null) {
			extrasBundle = intent.getExtras();
		}
		if (null != intent) {
			// A "receiver" extra replaces the stored ResultReceiver; intents without it keep the
			// previous one.
			if ( null != intent.getParcelableExtra("receiver") )
			{
				vpnStateReceiver = intent.getParcelableExtra("receiver");
			}
		}

		// Intents with a "connectivity" extra only adjust the connection. true together with
		// shouldBeConnected starts the VPN if the state is not Connected. Anything else stops it
		// unless it is already Disconnected and returns START_NOT_STICKY. startVPN starts this
		// service with an intent that has no extras, and that intent takes the else branch below
		// and connects.
		if (null!=intent && (null != extrasBundle && extrasBundle.containsKey("connectivity")))
		{
				Log.i(TAG, "onStartCommand extrasBundle connectivity " + extrasBundle.getBoolean("connectivity"));
                if (shouldBeConnected() && extrasBundle.getBoolean("connectivity")) {
					// Bring the VPN up if we are intended to be on
					if ( getState() != ActVpnService.Connected ) {
						startVPN(getAppContext(), getVpnServiceClass());
					}
				} else {
					if ( getState() != ActVpnService.Disconnected ) {
						stopVPN();
					}
					return START_NOT_STICKY;
				}
        } else {
        	try {
        	setSockProtectCallback();
            setTunInterfaceCallbacks();
            // doConnect runs only when shouldBeConnected is true. Otherwise stop_vpn_callback
            // reports Disconnected without calling native code.
            if (shouldBeConnected() && doConnect()) {
            	state = Connecting;
            	if ( vpnStateReceiver != null )
        		{
        			Bundle b = new Bundle();
        			b.putString( "state", "VPN Service Starting" );
        			vpnStateReceiver.send(state, b);
        		}
            	Log.e(TAG, "Connect In Process");
            } else {
               stop_vpn_callback();
            }
        	}
        	catch ( Error e)
        	{
        		Log.e(TAG, "*************************************************Couldn't start vpn service maybe actclient library not loaded???????????????" + e.getMessage());
        		return START_NOT_STICKY;
        	}
        }
        return START_STICKY;
    }

	
    public native void setSockProtectCallback();

    public native void setTunInterfaceCallbacks();
    
    /**
     * Sockets are protected whether or not the tunnel exists yet, so a socket opened before the
     * tunnel stays outside it once the tunnel is up.
     */
    public void sock_protect_callback(int socket) {
		// A non-positive descriptor is only logged and never passed to protect.
		if (socket <= 0) {
			Log.d(TAG, "socket protect bad socket " + socket);
		} else if (protect(socket)) {
			Log.d(TAG, "socket protect success " + socket);
		} else {
			Log.e(TAG, "socket protect failed " + socket);
		}
	}
    
    public int prepare_and_start_vpn_callback(String if_name, String addr, int vpn_mask_cidr_bits, String route, int route_mask_cidr_bits, String dns, int mtu) {
    	Log.i(TAG, "prepare_and_start_vpn_callback: if_name=" + if_name + ", addr=" + addr + ", vpn_mask_cidr_bits " + vpn_mask_cidr_bits +  " route " + route + " route_mask_cidr_bits " + route_mask_cidr_bits + " dns " + dns + " mtu " + mtu);
    	if (route == null) { route = "0.0.0.0"; }
    	if (dns.equals("0.0.0.0") ) { dns = "8.8.8.8"; }
    	if ( vpn_mask_cidr_bits == 0 ) { vpn_mask_cidr_bits = 32; }
    	try {
			Builder builder = new Builder();
			builder.setMtu( mtu );
			builder.addAddress(addr, vpn_mask_cidr_bits);
			builder.addRoute(route, route_mask_cidr_bits);
			builder.addDnsServer(dns);
			mInterface =  builder.setSession( getAcceleratorName()).establish();
	    } catch ( Exception e) {
    		Log.e(TAG, "mInterface Builder Failed " + e.getMessage());
    	}
    	if (null == mInterface) {
    		Log.d(TAG, "prepare_and_start_vpn_callback builder failed to create interface");
    		state = Failed;
    		
    		if ( vpnStateReceiver != null )
    		{
    			Bundle b = new Bundle();
    			b.putString( "state", "VPN Service Failed");
    			vpnStateReceiver.send(state, b);
    		}
    		else
    		{
    			Log.d( TAG, "resultReceiver = null" );
    		}
    		return 0;
    	}
    	Log.i(TAG, "New interface created: fd=" + mInterface.getFd());
    	state = Connected;

    	if ( vpnStateReceiver != null )
		{
			Bundle b = new Bundle();
			b.putString( "state", "VPN Service Started" );
			vpnStateReceiver.send(state, b);
		}
    	else
    	{
    		Log.d( TAG, "resultReceiver = null" );
    	}

    	return mInterface.getFd();
    }
    
    /**
     * Static, so it returns the last state set by any instance or by a static stop call.
     */
    public static int getState() {
        return state;
    }
    
    static public boolean isRunning() {
    	return mInterface != null;
    }

}
