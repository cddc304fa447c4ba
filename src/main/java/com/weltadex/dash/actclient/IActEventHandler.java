/*
 * Callback contract keyed by plain int event codes. An implementer receives each code through
 * actEvent, which returns nothing, or through actBlockingEvent, which hands a string back to the
 * caller. Handlers can tell events apart only by number, so codes must stay unique.
 */
package com.weltadex.dash.actclient;

public interface IActEventHandler {

	int ACT_EVENT_CERTS_CLEAR            = 96;
	int ACT_EVENT_DNS_CLEAR              = 97;
	int ACT_EVENT_CACHE_CLEAR            = 98;
	int ACT_EVENT_CODEC_CLEAR            = 99;

	int ACT_EVENT_LICENSE_STATUS_CURRENT = 100;
	int ACT_EVENT_LICENSE_STATUS_CONSUMED= 101;
	int ACT_EVENT_LICENSE_STATUS_RATE_LIMIT = 102;
	int ACT_EVENT_LICENSE_STATUS_PENDING = 103;
	int ACT_EVENT_LICENSE_STATUS_UNAVAILABLE = 104;
	int ACT_TEST_EVENT                   = 105;
	int ACT_EVENT_CA_CERT                = 106;
	int ACT_EVENT_VPN_START              = 107;
	int ACT_EVENT_VPN_STOP               = 108;
	int ACT_EVENT_VPN_FAILED             = 109;
	int ACT_EVENT_CONFIG                 = 110;
	int ACT_EVENT_REGIONS                = 111;
	int ACT_EVENT_INSTALL_VPN            = 112;
	int ACT_EVENT_RESET_STATS            = 113;
	int ACT_EVENT_SHOW_AD                = 114;
	int ACT_EVENT_STOPPED                = 115;
	int ACT_EVENT_STARTED                = 116;
	int ACT_EVENT_LICENSE                = 117;
	int ACT_EVENT_REWARD_INFO 			 = 118;
	int ACT_EVENT_VPN_EXT_STATE 		 = 119;
	int ACT_EVENT_ACCEL_ADDR_SET         = 120;
	int ACT_EVENT_APP_CONFIG 		     = 121;
	int ACT_EVENT_APP_CONFIG_UPDATE	 	 = 122;
	int ACT_EVENT_TEST_SET_AD_FREE_SECONDS = 123;
	int ACT_EVENT_FORCE_REFRESH_APP_CONFIG = 124;
    /**
     * Breaks the run 96 to 124, leaving 125 to 138 unassigned among the listed codes.
     */
    int ACT_EVENT_SDK_PRODUCT_CODE_FETCHED = 139;

	String actBlockingEvent(int in_nEventType);
	void   actEvent(int in_nEventType);
}
