/*
 * Plain holder of client settings, passed to the native library by ActAPI.setActConfig and handed
 * to ActAPI.getActConfig to fill. Every field is public and unchecked, and toString renders a
 * subset of them for logging.
 */
package com.weltadex.dash.actclient;

import android.os.Build;

public class ActConfig {
	public boolean	codec;
	public boolean 	network;
	public boolean	packet_mode;
	public int 		obj_cache_policy;
	public int		encrypt_policy;
	public boolean	ssl_accelerate;
	public boolean	direct;
	public int 		prefetchers;
	public boolean	adblock;
	public boolean  adaptive_timeout;
	public int		image_reduce_policy;
	public int		video_reduce_policy;
	public int		utm_policy;
	public String	vaultPath;
	public String	objCachePath;
	public String	origCertsPath;
	public String	certPath;
	public String	dnsPath;
	public String	codecID;
	public String	userAgent;
	/**
	 * Set to the device model from Build.MODEL when the object is created; every other field
	 * starts at its Java default.
	 */
	public String	device_name=Build.MODEL;
	public String	userName;
	/**
	 * Held as an int rather than a boolean; toString labels it isRegistered.
	 */
	public int		registered;
	public String	controlplane;
	public String	vpnplane;
	public int		vpn_port;
	public String	accelerator;
	public String	app_id;
	public int		token_validation_interval;
	public int		failed_token_validation_attempt_threshold;
	public int		failed_token_validation_attempt_interval;
	public String	configPath;
	public String   product_code;
	
	@Override
	public String toString() {
		
		// Each line is the name, two tabs, the value and a CRLF, and null Strings print as "null".
		// image_reduce_policy, video_reduce_policy, utm_policy, userName, controlplane, vpnplane,
		// vpn_port, app_id, configPath and product_code are not printed.
		return
		   "codec\t\t" + codec + "\r\n" +
		   "network\t\t" + network + "\r\n" +
		   "packet_mode\t\t" + packet_mode + "\r\n" +
		   "obj_cache_policy\t\t" + obj_cache_policy + "\r\n" +
		   "encrypt_policy\t\t" + encrypt_policy + "\r\n" +
		   "ssl_accelerate\t\t" + ssl_accelerate + "\r\n" +
		   "direct\t\t" + direct + "\r\n" +
		   "prefetchers\t\t" + prefetchers + "\r\n" +
		   "adblock\t\t" + adblock + "\r\n" +
		   "adaptive_timeout\t\t" + adaptive_timeout + "\r\n" +
		   "vaultPath\t\t" + vaultPath + "\r\n" +
           "objCachePath\t\t" + objCachePath + "\r\n" +
           "origCertsPath\t\t" + origCertsPath + "\r\n" +
           "certPath\t\t" + certPath + "\r\n" +
           "dnsPath\t\t" + dnsPath + "\r\n"+
           "codecID\t\t" + codecID + "\r\n" +
           "userAgent\t\t" + userAgent + "\r\n" + 
		   "device_name\t\t" + device_name + "\r\n" +
           "isRegistered\t\t" + registered + "\r\n" +
           "accelerator\t\t" + accelerator + "\r\n" +
           "token_validation_interval\t\t" + token_validation_interval + "\r\n" +
           "failed_token_validation_attempt_threshold\t\t" + failed_token_validation_attempt_threshold + "\r\n" +
           "failed_token_validation_attempt_interval\t\t" + failed_token_validation_attempt_interval + "\r\n";
		
		
	}
}
