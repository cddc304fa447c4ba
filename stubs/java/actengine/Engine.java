package actengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.IActEventHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native VPN/proxy engine (libraries "native" and "actclient"), which is the
 * maker's and cannot be had here. stubs/native/engine.c forwards each JNI entry point to the
 * method of the same name below. State is kept in memory. Regions, services and ad-block stats
 * come from the data files in stubs/data, or from the folder the system property "engine.data"
 * names; the control plane is the property "engine.control.plane", a loopback address by default.
 * The SDK token is a licence check: every token is refused and the token server always refuses.
 */
public final class Engine {
    private static final String TAG = "Engine";

    private static String deviceId;
    private static String userName;
    private static boolean registered;
    private static String productCode;
    private static String sdkToken;
    private static String deviceInfo;
    private static int adminPort;
    private static int proxyPort;
    private static boolean acceleration;
    private static boolean adBlock;
    private static String[] adBlockDomains = new String[0];
    private static ActLicense license;
    private static boolean inited;
    private static IActEventHandler eventHandler;
    private static String curAccelerator;
    private static String selectedService;
    private static ActVpnService vpnService;
    private static boolean vpnConnected;
    private static boolean proxyRunning;
    /** Calls whose effect lies outside the app: recorded only. */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<>());

    private Engine() {
    }

    private static void record(String call) {
        Log.i(TAG, call);
        RECORDED.add(call);
    }

    private static void postEvent(int event) {
        final IActEventHandler handler = eventHandler;
        if (handler != null) {
            new Handler(Looper.getMainLooper()).post(() -> handler.actEvent(event));
        }
    }

    private static List<String> readData(String name) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("engine.data", "stubs/data"), name),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "no data file " + name + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /** Column 0 is a region's label, column 1 its hostname. */
    private static String[] regionColumn(int column) {
        List<String> values = new ArrayList<>();
        for (String line : readData("regions.txt")) {
            String[] parts = line.split(",");
            if (parts.length == 2) {
                values.add(parts[column].trim());
            }
        }
        return values.toArray(new String[0]);
    }

    public static void initializeActClient(String appDataPath, String code) {
        inited = true;
    }

    public static void actAPIInitNative(String appDataPath, String apiToken) {
        inited = true;
    }

    public static boolean actIsInited() {
        return inited;
    }

    public static void actPrepare(int debugging) {
        record("actPrepare " + debugging);
    }

    public static void actSetProductCode(String code) {
        productCode = code;
    }

    public static void actSetDeviceId(String id) {
        deviceId = id;
    }

    public static void actSetSDKToken(String token) {
        sdkToken = token;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setRegistered() {
        registered = true;
    }

    public static void setDeviceInfo(String platform, String release, String model) {
        deviceInfo = platform + ":" + release + ":" + model;
    }

    public static void setAdminPort(int port) {
        adminPort = port;
    }

    public static void setProxyPort(int port) {
        proxyPort = port;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static void setLicense(ActLicense actLicense) {
        license = actLicense;
    }

    public static void setActEventHandler(IActEventHandler handler) {
        eventHandler = handler;
    }

    public static void getActConfig(ActConfig cfg) {
        cfg.codecID = deviceId;
        cfg.userName = userName;
        cfg.registered = registered ? 1 : 0;
        cfg.product_code = productCode;
        cfg.adblock = adBlock;
        cfg.controlplane = actGetControlPlane();
        cfg.accelerator = curAccelerator;
    }

    public static String actGetControlPlane() {
        return System.getProperty("engine.control.plane", "http://127.0.0.1:8380");
    }

    /** Reports started (116) and then the accelerator address set (120). */
    public static void actStart() {
        postEvent(IActEventHandler.ACT_EVENT_STARTED);
        postEvent(IActEventHandler.ACT_EVENT_ACCEL_ADDR_SET);
    }

    public static void actStop() {
        postEvent(IActEventHandler.ACT_EVENT_STOPPED);
    }

    /** Blocks the proxy thread until stopProxy releases it. */
    public static synchronized void startProxy() {
        record("startProxy");
        proxyRunning = true;
        try {
            while (proxyRunning) {
                Engine.class.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized void stopProxy() {
        proxyRunning = false;
        Engine.class.notifyAll();
    }

    /** The licence check: no token is accepted. */
    public static String actGetProductCodeFromSDKToken(String token) {
        return null;
    }

    /** The token server always refuses: it answers with event 139 and no product code. */
    public static void fetchSDKProductCode(String token) {
        record("fetchSDKProductCode");
        postEvent(IActEventHandler.ACT_EVENT_SDK_PRODUCT_CODE_FETCHED);
    }

    public static String getFetchedSDKProductCode() {
        return null;
    }

    public static void updateLicenseNow() {
        record("updateLicenseNow");
    }

    public static void reachabilityChanged(int reachability, String ssid) {
        record("reachabilityChanged " + reachability + " " + ssid);
    }

    public static boolean getAcceleration() {
        return acceleration;
    }

    public static void setAcceleration(boolean on) {
        acceleration = on;
    }

    public static void actSetAdBlock(boolean on) {
        adBlock = on;
    }

    public static int actSetAdBlockArray(String[] domains, int count) {
        adBlockDomains = domains.clone();
        return adBlockDomains.length;
    }

    public static String actGetAdBlockStats() {
        return String.join("\n", readData("adblock_stats.json"));
    }

    public static String[] getAcceleratorLabels() {
        return regionColumn(0);
    }

    public static String[] getAccelerators() {
        return regionColumn(1);
    }

    public static void changeAccelerator(String host) {
        curAccelerator = host;
    }

    /** Moves to the hostname after the current one, from the last back to the first. */
    public static void actTryAlternateServer() {
        String[] hosts = getAccelerators();
        if (hosts.length > 0) {
            int next = (Arrays.asList(hosts).indexOf(curAccelerator) + 1) % hosts.length;
            curAccelerator = hosts[next];
        }
    }

    /** Null, as the engine has no service list, when the data has no services file. */
    public static String[] getServices() {
        if (!Files.exists(Paths.get(System.getProperty("engine.data", "stubs/data"), "services.txt"))) {
            return null;
        }
        return readData("services.txt").stream().map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    public static boolean setService(String service) {
        for (String known : getServices() == null ? new String[0] : getServices()) {
            if (known.equalsIgnoreCase(service)) {
                selectedService = known;
                return true;
            }
        }
        return false;
    }

    public static String getSelectedService() {
        return selectedService;
    }

    public static void setSockProtectCallback(ActVpnService service) {
        vpnService = service;
    }

    public static void setTunInterfaceCallbacks(ActVpnService service) {
        vpnService = service;
    }

    /**
     * Returns at once; the tunnel is asked for afterwards on the main thread, as the engine does
     * from its own thread. A descriptor above 0 means connected.
     */
    public static void vpnConnect() {
        final ActVpnService service = vpnService;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service != null) {
                vpnConnected = service.prepare_and_start_vpn_callback("tun0", "10.8.0.2", 32,
                        "0.0.0.0", 0, "10.8.0.1", 1400) > 0;
            }
        });
    }

    public static void vpnDisconnect() {
        vpnConnected = false;
    }

    public static boolean isVpnConnected() {
        return vpnConnected;
    }
}
