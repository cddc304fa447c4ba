/*
 * Stand-in for the native VPN/proxy engine that the app loads as "native" and "actclient".
 * The real engine and its servers are the maker's and cannot be had here. Every native method of
 * ActAPI and ActVpnService that the project calls is provided under its JNI name and forwards to
 * the static method of the same name in stubs/java/actengine/Engine.java, which holds the state.
 */
#include <jni.h>

#define STR "Ljava/lang/String;"
#define API(type, name) JNIEXPORT type JNICALL Java_com_weltadex_dash_actclient_ActAPI_##name
#define VPN(type, name) JNIEXPORT type JNICALL Java_com_weltadex_dash_actclient_ActVpnService_##name
#define CALL(kind, name, sig, ...) \
	jclass engine = (*env)->FindClass(env, "actengine/Engine"); \
	return (*env)->CallStatic##kind##Method(env, engine, \
		(*env)->GetStaticMethodID(env, engine, name, sig), ##__VA_ARGS__)

API(void, initializeActClient)(JNIEnv *env, jclass k, jstring path, jstring code) { CALL(Void, "initializeActClient", "(" STR STR ")V", path, code); }
API(void, actAPIInitNative)(JNIEnv *env, jclass k, jstring path, jstring token) { CALL(Void, "actAPIInitNative", "(" STR STR ")V", path, token); }
API(void, startProxy)(JNIEnv *env, jclass k) { CALL(Void, "startProxy", "()V"); }
API(void, stopProxy)(JNIEnv *env, jclass k) { CALL(Void, "stopProxy", "()V"); }
API(void, actPrepare)(JNIEnv *env, jclass k, jint debugging) { CALL(Void, "actPrepare", "(I)V", debugging); }
API(void, actSetProductCode)(JNIEnv *env, jclass k, jstring code) { CALL(Void, "actSetProductCode", "(" STR ")V", code); }
API(void, actSetDeviceId)(JNIEnv *env, jclass k, jstring id) { CALL(Void, "actSetDeviceId", "(" STR ")V", id); }
API(void, actSetSDKToken)(JNIEnv *env, jclass k, jstring token) { CALL(Void, "actSetSDKToken", "(" STR ")V", token); }
API(void, actTryAlternateServer)(JNIEnv *env, jclass k) { CALL(Void, "actTryAlternateServer", "()V"); }
API(void, actStart)(JNIEnv *env, jclass k) { CALL(Void, "actStart", "()V"); }
API(void, actStop)(JNIEnv *env, jclass k) { CALL(Void, "actStop", "()V"); }
API(jstring, actGetControlPlane)(JNIEnv *env, jclass k) { CALL(Object, "actGetControlPlane", "()" STR); }
API(jboolean, actIsInited)(JNIEnv *env, jclass k) { CALL(Boolean, "actIsInited", "()Z"); }
API(void, actSetAdBlock)(JNIEnv *env, jclass k, jboolean on) { CALL(Void, "actSetAdBlock", "(Z)V", on); }
API(jint, actSetAdBlockArray)(JNIEnv *env, jclass k, jobjectArray domains, jint count) { CALL(Int, "actSetAdBlockArray", "([" STR "I)I", domains, count); }
API(jstring, actGetAdBlockStats)(JNIEnv *env, jclass k) { CALL(Object, "actGetAdBlockStats", "()" STR); }
API(jstring, actGetProductCodeFromSDKToken)(JNIEnv *env, jclass k, jstring token) { CALL(Object, "actGetProductCodeFromSDKToken", "(" STR ")" STR, token); }
API(void, fetchSDKProductCode)(JNIEnv *env, jclass k, jstring token) { CALL(Void, "fetchSDKProductCode", "(" STR ")V", token); }
API(jstring, getFetchedSDKProductCode)(JNIEnv *env, jclass k) { CALL(Object, "getFetchedSDKProductCode", "()" STR); }
API(jboolean, isVpnConnected)(JNIEnv *env, jclass k) { CALL(Boolean, "isVpnConnected", "()Z"); }
API(jboolean, getAcceleration)(JNIEnv *env, jclass k) { CALL(Boolean, "getAcceleration", "()Z"); }
API(void, setAcceleration)(JNIEnv *env, jclass k, jboolean on) { CALL(Void, "setAcceleration", "(Z)V", on); }
API(void, changeAccelerator)(JNIEnv *env, jclass k, jstring host) { CALL(Void, "changeAccelerator", "(" STR ")V", host); }
API(jstring, getSelectedService)(JNIEnv *env, jclass k) { CALL(Object, "getSelectedService", "()" STR); }
API(jboolean, setService)(JNIEnv *env, jclass k, jstring service) { CALL(Boolean, "setService", "(" STR ")Z", service); }
API(jobjectArray, getAcceleratorLabels)(JNIEnv *env, jclass k) { CALL(Object, "getAcceleratorLabels", "()[" STR); }
API(jobjectArray, getAccelerators)(JNIEnv *env, jclass k) { CALL(Object, "getAccelerators", "()[" STR); }
API(jobjectArray, getServices)(JNIEnv *env, jclass k) { CALL(Object, "getServices", "()[" STR); }
API(void, setActEventHandler)(JNIEnv *env, jclass k, jobject handler) { CALL(Void, "setActEventHandler", "(Lcom/weltadex/dash/actclient/IActEventHandler;)V", handler); }
API(jstring, getUserName)(JNIEnv *env, jclass k) { CALL(Object, "getUserName", "()" STR); }
API(void, setUserName)(JNIEnv *env, jclass k, jstring name) { CALL(Void, "setUserName", "(" STR ")V", name); }
API(void, getActConfig)(JNIEnv *env, jclass k, jobject cfg) { CALL(Void, "getActConfig", "(Lcom/weltadex/dash/actclient/ActConfig;)V", cfg); }
API(void, setAdminPort)(JNIEnv *env, jclass k, jint port) { CALL(Void, "setAdminPort", "(I)V", port); }
API(void, setProxyPort)(JNIEnv *env, jclass k, jint port) { CALL(Void, "setProxyPort", "(I)V", port); }
API(jint, getProxyPort)(JNIEnv *env, jclass k) { CALL(Int, "getProxyPort", "()I"); }
API(void, setLicense)(JNIEnv *env, jclass k, jobject license) { CALL(Void, "setLicense", "(Lcom/weltadex/dash/actclient/ActLicense;)V", license); }
API(void, setDeviceInfo)(JNIEnv *env, jclass k, jstring platform, jstring release, jstring model) { CALL(Void, "setDeviceInfo", "(" STR STR STR ")V", platform, release, model); }
API(void, setRegistered)(JNIEnv *env, jclass k) { CALL(Void, "setRegistered", "()V"); }
API(void, updateLicenseNow)(JNIEnv *env, jclass k) { CALL(Void, "updateLicenseNow", "()V"); }
API(void, reachabilityChanged)(JNIEnv *env, jclass k, jint reachability, jstring ssid) { CALL(Void, "reachabilityChanged", "(I" STR ")V", reachability, ssid); }

VPN(void, vpnConnect)(JNIEnv *env, jclass k) { CALL(Void, "vpnConnect", "()V"); }
VPN(void, vpnDisconnect)(JNIEnv *env, jclass k) { CALL(Void, "vpnDisconnect", "()V"); }
VPN(void, setSockProtectCallback)(JNIEnv *env, jobject service) { CALL(Void, "setSockProtectCallback", "(Lcom/weltadex/dash/actclient/ActVpnService;)V", service); }
VPN(void, setTunInterfaceCallbacks)(JNIEnv *env, jobject service) { CALL(Void, "setTunInterfaceCallbacks", "(Lcom/weltadex/dash/actclient/ActVpnService;)V", service); }
