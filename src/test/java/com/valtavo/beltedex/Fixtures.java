package com.valtavo.beltedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.squareup.picasso.PicassoProvider;
import com.weltadex.actsdk.ActSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test setup shared by the classes that start MainActivity. */
public final class Fixtures {
    /**
     * Base time for the 5 s SDK timer of the most recent start. newProcess waits that long past
     * it.
     */
    private static long lastStart;

    private Fixtures() {
    }

    /**
     * What a device has and Robolectric leaves out: an ANDROID_ID, and the manifest's content
     * providers created at the start (Picasso's).
     */
    public static void device() {
        // A fixed ANDROID_ID, so anything derived from the device id is the same in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e86");
        // The authority is the package name plus ".com.squareup.picasso", as the provider is
        // registered for this app.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valtavo.beltedex.com.squareup.picasso");
    }

    /** Behind the licence check: the state a validated token leaves, stored by the test itself. */
    static void storeProductCode(boolean validatedNow) {
        device();
        // commit() writes synchronously, so the activity built next reads these values. A
        // timestamp of 0 makes the validation due at once.
        RuntimeEnvironment.getApplication().getSharedPreferences(ActSDK.VPN_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("sdk_product_code", "TESTPC")
                .putLong("sdk_product_code_updated_at", validatedNow ? System.currentTimeMillis() : 0)
                .commit();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        // At most 100 rounds: 50 ms of looper time (5 s in all) plus 20 ms of real sleep so
        // background threads can post. A condition already true returns without idling.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Serves the body at the path on a free loopback port; the caller stops the server. */
    public static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 takes any free port. Backlog 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The declared length must equal the body length. close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves the app config as the control plane does, and points the engine at it. */
    public static HttpServer serveConfig(String config) throws IOException {
        // The body is wrapped as the control plane sends it, e.g.
        // {"status":"ok","config":{"show_service_selector":1}}.
        HttpServer server = serve("/api/device/app_config",
                ("{\"status\":\"ok\",\"config\":" + config + "}").getBytes(StandardCharsets.UTF_8));
        // The engine reads the control-plane address from this property. It stays set for the rest
        // of the JVM.
        System.setProperty("engine.control.plane", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The SDK's static state as a new process has it, for a test after another in this JVM. */
    static void newProcess() {
        try {
            // An earlier start's 5 s SDK timer marks the proxy started: let it fire before the reset.
            Thread.sleep(Math.max(0, lastStart + 5000 - System.currentTimeMillis()));
            // These names must match ActSDK's static fields. A null instance makes getInstance
            // build a new one, and the flags restart false.
            for (String field : new String[] {"actSDK", "proxyStarted", "proxyInStateTransition", "startAttemptScheduled"}) {
                Field sdkField = ActSDK.class.getDeclaredField(field);
                sdkField.setAccessible(true);
                sdkField.set(null, field.equals("actSDK") ? null : false);
            }
            // Reset so that the next MainActivity sets up its services again.
            Field servicesInit = MainActivity.class.getDeclaredField("isServicesInit");
            servicesInit.setAccessible(true);
            servicesInit.set(null, false);
            // The start that follows the reset comes within a second.
            lastStart = System.currentTimeMillis() + 1000;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** MainActivity of a licensed run, after vpnInitComplete set up its regions list. */
    static ActivityController<MainActivity> startMain() {
        // Order matters: reset first, then store the code, so the start finds a validated licence.
        newProcess();
        storeProductCode(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The regions adapter is set only once vpnInitComplete has run.
        await(() -> ((ListView) main.get().findViewById(R.id.regions_list)).getAdapter() != null);
        return main;
    }
}
