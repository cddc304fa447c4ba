package com.weltadex.adblock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.valtavo.beltedex.Fixtures;
import com.weltadex.common.util.TinyDB;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    private static WebResourceRequest request(String url, String referer) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return referer == null ? Collections.emptyMap() : Collections.singletonMap("Referer", referer);
            }
        };
    }

    private static AdBlocker ready() {
        AdBlocker blocker = new AdBlocker();
        blocker.init(RuntimeEnvironment.getApplication());
        Fixtures.await(blocker::isAdBlockInit);
        return blocker;
    }

    private static void serveGzipped(HttpServer server, String file, String list) {
        server.createContext("/content-resources/" + file, exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write((list + "\n").getBytes(UTF_8));
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
    }

    @Test
    public void theFirstLaunchReadsTheAssetsListAndBlocksItsHostsAndTheirSubdomains() {
        AdBlocker blocker = ready();
        assertTrue(blocker.isAd(request("https://stats.g.doubleclick.net/pixel?id=1", null)));
        assertTrue(blocker.isAd(request("https://criteo.com/tag.js", null)));
        assertFalse(blocker.isAd(request("https://news.example.org/story", null)));
        assertFalse(blocker.isAd(request("not a url", null)));
    }

    @Test
    public void savedRegexAndOffsiteRulesBlock() {
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        tinyDB.putString("saved_regex_pattern", "/banner[0-9]+\\.");
        tinyDB.putListString("saved_offsite_list", new ArrayList<>(Arrays.asList("\"popunder.example\"")));
        AdBlocker blocker = ready();
        assertTrue(blocker.isAd(request("https://news.example.org/img/banner300.png", null)));
        assertTrue(blocker.isAd(request("https://shop.example.net/", "https://popunder.example/landing")));
        assertFalse(blocker.isAd(request("https://popunder.example/next", "https://popunder.example/landing")));
        assertFalse(blocker.isAd(request("https://shop.example.net/", "https://news.example.org/")));
    }

    @Test
    public void laterLaunchesReadTheCachedLists() throws IOException {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        try (FileWriter hosts = new FileWriter(new File(cache, "ad_host_list.txt"));
             FileWriter domains = new FileWriter(new File(cache, "ad_domain_list.txt"))) {
            hosts.write("tracker.cached.example\n");
            domains.write("domain.cached.example\n");
        }
        AdBlocker blocker = ready();
        assertTrue(blocker.isAd(request("https://tracker.cached.example/t.gif", null)));
        assertTrue(blocker.isAd(request("https://cdn.domain.cached.example/a.js", null)));
        assertTrue(blocker.isAd(request("https://www.google-analytics.com/collect", null)));
    }

    @Test
    public void theContentServersRulesBlockAndItsListsAreCachedForLaterLaunches() throws IOException {
        String config = "{\"URLRegEx\":\"/promo[0-9]+\\\\.\",\"OffsiteHostArray\":[\"popunder.example\"],"
                + "\"HostsFile\":\"ad_host_list.tz\",\"DomainsFile\":\"ad_domain_list.tz\"}";
        HttpServer server = Fixtures.serve("/content-resources/adblock_config.json", config.getBytes(UTF_8));
        serveGzipped(server, "ad_host_list.tz", "tracker.served.example");
        serveGzipped(server, "ad_domain_list.tz", "domain.served.example");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File hosts = new File(cache, "ad_host_list.txt");
        File domains = new File(cache, "ad_domain_list.txt");
        // Every outside host reaches the test's server, as through a proxy.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            AdBlocker blocker = ready();
            Fixtures.await(() -> domains.length() > 0);
            assertTrue(blocker.isAd(request("https://news.example.org/img/promo7.png", null)));
            assertTrue(blocker.isAd(request("https://shop.example.net/", "https://popunder.example/landing")));
            assertFalse(blocker.isAd(request("https://tracker.served.example/t.gif", null)));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
            server.stop(0);
        }
        assertEquals("tracker.served.example\n", new String(Files.readAllBytes(hosts.toPath()), UTF_8));
        assertEquals("domain.served.example\n", new String(Files.readAllBytes(domains.toPath()), UTF_8));
        AdBlocker later = ready();
        assertTrue(later.isAd(request("https://tracker.served.example/t.gif", null)));
        assertTrue(later.isAd(request("https://cdn.domain.served.example/a.js", null)));
    }
}
