/*
 * Tests AppConfig against a loopback HTTP server standing in for the control plane at
 * /api/device/app_config, with the property engine.control.plane pointed at it. Each test sets
 * response before AppConfig.init, because the handler reads it on the server's thread. It then
 * waits until a fetched value can be read. The handler records the last query string and counts
 * answered requests so tests can check what was sent.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.beltedex.Fixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private HttpServer controlPlane;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastQuery;
    private volatile String response;

    @Before
    public void serveTheControlPlane() throws Exception {
        // Port 0 takes any free port; the property set at the end of this method is built from the
        // port actually bound.
        controlPlane = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        controlPlane.createContext("/api/device/app_config", exchange -> {
            lastQuery = exchange.getRequestURI().getQuery();
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the body is written and closed, so a count of 2 means two
            // complete answers.
            requests.incrementAndGet();
        });
        controlPlane.start();
        System.setProperty("engine.control.plane", "http://127.0.0.1:" + controlPlane.getAddress().getPort());
    }

    @After
    public void stop() {
        controlPlane.stop(0);
    }

    @Test
    public void theFetchedConfigIsSavedAndReadThroughTypedGettersWithDefaults() throws Exception {
        response = "{\"status\":\"ok\",\"config\":{\"show_service_selector\":1,\"ratio\":0.5,\"big\":12345678901,"
                + "\"flag\":true,\"list\":[1,2],\"bad\":[1,\"x\"],\"obj\":{\"a\":1},\"name\":\"n\"}}";
        AppConfig.init(RuntimeEnvironment.getApplication(), "uuid-1");
        Fixtures.await(() -> AppConfig.getInt("show_service_selector", 0) == 1);
        // The query carries the uuid passed to init and an app_version.
        assertEquals("uuid=uuid-1&app_version=0.068", lastQuery);
        assertEquals(0.5, AppConfig.getDouble("ratio", 0), 0);
        assertEquals(12345678901L, AppConfig.getLong("big", 0));
        assertTrue(AppConfig.getBoolean("flag", false));
        assertEquals("n", AppConfig.getString("name", ""));
        assertEquals(1, AppConfig.getJSONObject("obj", null).getInt("a"));
        assertArrayEquals(new int[] {1, 2}, AppConfig.getIntArray("list", null));
        int[] defaults = {9};
        // assertSame shows the caller's own default array is returned when "bad" holds a string
        // among its numbers.
        assertSame("one bad element discards the array", defaults, AppConfig.getIntArray("bad", defaults));
        assertEquals(7, AppConfig.getInt("missing", 7));
        // "obj" holds a JSON object, so the int getter falls back to 5.
        assertEquals("a wrong type reads as the default", 5, AppConfig.getInt("obj", 5));
        assertEquals(1, AppConfig.loadAppConfig().getInt("show_service_selector"));
    }

    @Test
    public void refreshesWaitForTheIntervalUnlessForcedAndOnlyAnOkStatusReplaces() {
        response = "{\"status\":\"ok\",\"config\":{\"config_refresh_interval\":3600,\"v\":1}}";
        AppConfig.init(RuntimeEnvironment.getApplication(), "uuid-2");
        Fixtures.await(() -> AppConfig.getInt("v", 0) == 1);

        // The config just fetched sets a 3600-second interval, so this unforced refresh sends no
        // request.
        AppConfig.refreshAppConfig(RuntimeEnvironment.getApplication());
        response = "{\"status\":\"error\",\"reason\":\"busy\"}";
        // The forced refresh does reach the server, but its status "error" must leave v at 1.
        AppConfig.refreshAppConfig(RuntimeEnvironment.getApplication(), true);
        Fixtures.await(() -> requests.get() >= 2);
        Fixtures.await(() -> true);
        assertEquals("the throttled refresh sent nothing", 2, requests.get());
        assertEquals(1, AppConfig.getInt("v", 0));
    }
}
