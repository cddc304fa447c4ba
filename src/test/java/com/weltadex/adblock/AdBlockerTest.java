/*
 * Checks AdBlocker's isAd decisions from four sources: the bundled asset list, rules saved in
 * TinyDB, host and domain lists cached in the app's cache directory, and rules fetched from the
 * content server. A local TLS server answers CONNECT as an HTTPS proxy, using a certificate
 * generated by keytool that the JVM's HttpsURLConnection factory is set to trust.
 * withContentServer installs it around a check and then restores the previous factory and proxy
 * port. Each blocker is awaited with ready before it is queried.
 */
package com.weltadex.adblock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.valtavo.beltedex.Fixtures;
import com.weltadex.common.util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    /**
     * Builds a GET subresource request with every flag false; a Referer header is added only when
     * referer is non-null.
     */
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

    /**
     * init finishes in the background, so queries wait until isAdBlockInit reports true.
     */
    private static AdBlocker ready() {
        AdBlocker blocker = new AdBlocker();
        blocker.init(RuntimeEnvironment.getApplication());
        Fixtures.await(blocker::isAdBlockInit);
        return blocker;
    }

    private static byte[] gzipped(String list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer; without the close the
        // bytes are incomplete.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            // The trailing newline ends the single entry as one line, which the cache check later
            // compares with "tracker.served.example\n".
            gzip.write((list + "\n").getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time and stops at the blank line ending the header, so no byte after
        // it is consumed. The TLS handshake then finds its first byte on the same stream. The loop
        // also stops at end of stream.
        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
            head.append((char) c);
        }
        return head.toString();
    }

    /**
     * The content server as the JVM's HTTPS proxy reaches it: answers CONNECT, then serves the files
     * over TLS as content.provider.example, with a certificate the test makes and alone trusts.
     */
    private static ServerSocket serveOverTls(Map<String, byte[]> files) throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "content.p12");
        char[] password = "testpass".toCharArray();
        // keytool writes an RSA key pair for content.provider.example into a fresh PKCS12 store;
        // waitFor makes the file exist before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "content",
                "-keyalg", "RSA", "-dname", "CN=content.provider.example", "-ext", "SAN=dns:content.provider.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "testpass")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Using the same store for trust means the client accepts only the certificate just
        // generated.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Every HttpsURLConnection opened from here on uses this context until withContentServer
        // restores the previous factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, and binding to loopback keeps the server local.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            // Closing the ServerSocket makes accept throw; the catch swallows that and the loop
            // check then exits.
            while (!proxy.isClosed()) {
                try (Socket plain = proxy.accept()) {
                    // The CONNECT request is read and discarded, since every tunnel leads to the
                    // same files.
                    head(plain.getInputStream());
                    plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                    // Wraps the accepted socket with autoClose false, and server mode makes this
                    // side present the certificate.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), false);
                    secure.setUseClientMode(false);
                    // The request line looks like "GET /path HTTP/1.1", so index 1 is the path.
                    String path = head(secure.getInputStream()).split(" ")[1];
                    // An unknown path gets a 404 with an empty body and Content-Length 0.
                    byte[] body = files.getOrDefault(path, new byte[0]);
                    secure.getOutputStream().write(((files.containsKey(path) ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                    secure.getOutputStream().write(body);
                    secure.close();
                } catch (IOException e) {
                    // the connection ends; the next one is served
                }
            }
        });
        // As a daemon, the thread does not keep the JVM running after the tests.
        server.setDaemon(true);
        server.start();
        return proxy;
    }

    /** Runs the check while the JVM's HTTPS proxy is the content server serving the files. */
    private static void withContentServer(Map<String, byte[]> files, Runnable check) throws Exception {
        // The previous factory and proxy port are saved so the finally block can put them back.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        String proxyPort = System.getProperty("https.proxyPort");
        ServerSocket server = serveOverTls(files);
        // Points the HTTPS proxy port at the local server for the duration of the check.
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        try {
            check.run();
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            server.close();
        }
    }

    @Test
    public void theFirstLaunchReadsTheAssetsListAndBlocksItsHostsAndTheirSubdomains() {
        AdBlocker blocker = ready();
        // stats.g.doubleclick.net is blocked as a subdomain of a listed host.
        assertTrue(blocker.isAd(request("https://stats.g.doubleclick.net/pixel?id=1", null)));
        assertTrue(blocker.isAd(request("https://criteo.com/tag.js", null)));
        assertFalse(blocker.isAd(request("https://news.example.org/story", null)));
        // A string that parses to no host is not treated as an ad.
        assertFalse(blocker.isAd(request("not a url", null)));
    }

    @Test
    public void savedRegexAndOffsiteRulesBlock() {
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        // The stored pattern is what blocks banner300.png below.
        tinyDB.putString("saved_regex_pattern", "/banner[0-9]+\\.");
        // The entry is stored with its quotes, and it still matches popunder.example as a referer.
        tinyDB.putListString("saved_offsite_list", new ArrayList<>(Arrays.asList("\"popunder.example\"")));
        AdBlocker blocker = ready();
        assertTrue(blocker.isAd(request("https://news.example.org/img/banner300.png", null)));
        // A request to another host whose Referer is on the offsite list is blocked; one that
        // stays on the same host, checked next, is not.
        assertTrue(blocker.isAd(request("https://shop.example.net/", "https://popunder.example/landing")));
        assertFalse(blocker.isAd(request("https://popunder.example/next", "https://popunder.example/landing")));
        assertFalse(blocker.isAd(request("https://shop.example.net/", "https://news.example.org/")));
    }

    @Test
    public void laterLaunchesReadTheCachedLists() throws IOException {
        // Writing the cache files before ready makes this blocker read them instead of the asset
        // list.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        try (FileWriter hosts = new FileWriter(new File(cache, "ad_host_list.txt"));
             FileWriter domains = new FileWriter(new File(cache, "ad_domain_list.txt"))) {
            hosts.write("tracker.cached.example\n");
            domains.write("domain.cached.example\n");
        }
        AdBlocker blocker = ready();
        assertTrue(blocker.isAd(request("https://tracker.cached.example/t.gif", null)));
        assertTrue(blocker.isAd(request("https://cdn.domain.cached.example/a.js", null)));
        // This host appears in neither cached file and is still blocked.
        assertTrue(blocker.isAd(request("https://www.google-analytics.com/collect", null)));
    }

    @Test
    public void theContentServersRulesBlockAndItsListsAreCachedForLaterLaunches() throws Exception {
        // After Java and JSON unescaping, the regex is /promo[0-9]+\. and it matches "/promo7." in
        // promo7.png.
        String config = "{\"URLRegEx\":\"/promo[0-9]+\\\\.\",\"OffsiteHostArray\":[\"popunder.example\"],"
                + "\"HostsFile\":\"ad_host_list.tz\",\"DomainsFile\":\"ad_domain_list.tz\"}";
        Map<String, byte[]> files = new HashMap<>();
        files.put("/content-resources/adblock_config.json", config.getBytes(UTF_8));
        files.put("/content-resources/ad_host_list.tz", gzipped("tracker.served.example"));
        files.put("/content-resources/ad_domain_list.tz", gzipped("domain.served.example"));
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File hosts = new File(cache, "ad_host_list.txt");
        File domains = new File(cache, "ad_domain_list.txt");
        withContentServer(files, () -> {
            AdBlocker blocker = ready();
            // The domains file is written once the download is done, so a non-empty file means
            // both lists have arrived.
            Fixtures.await(() -> domains.length() > 0);
            assertTrue(blocker.isAd(request("https://news.example.org/img/promo7.png", null)));
            assertTrue(blocker.isAd(request("https://shop.example.net/", "https://popunder.example/landing")));
            // The blocker that fetched the served lists does not block their hosts yet; only the
            // later instance does.
            assertFalse(blocker.isAd(request("https://tracker.served.example/t.gif", null)));
        });
        // The cache holds the decompressed list text, including its newline.
        assertEquals("tracker.served.example\n", new String(Files.readAllBytes(hosts.toPath()), UTF_8));
        assertEquals("domain.served.example\n", new String(Files.readAllBytes(domains.toPath()), UTF_8));
        // A new blocker reads the cached served lists, so their host and its subdomains are
        // blocked.
        AdBlocker later = ready();
        assertTrue(later.isAd(request("https://tracker.served.example/t.gif", null)));
        assertTrue(later.isAd(request("https://cdn.domain.served.example/a.js", null)));
    }

    @Test
    public void anEmptyServedOffsiteArrayBlocksNoReferredRequest() throws Exception {
        String config = "{\"URLRegEx\":\"/promo[0-9]+\\\\.\",\"OffsiteHostArray\":[],"
                + "\"HostsFile\":\"ad_host_list.tz\",\"DomainsFile\":\"ad_domain_list.tz\"}";
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        // Only the config is served, so the list downloads get 404s.
        withContentServer(Collections.singletonMap("/content-resources/adblock_config.json", config.getBytes(UTF_8)), () -> {
            AdBlocker blocker = ready();
            // Waits until the served regex has been saved, which shows the config was applied.
            Fixtures.await(() -> !tinyDB.getString("saved_regex_pattern").isEmpty());
            // With the served offsite array empty, a Referer from another host blocks nothing,
            // while the served regex still does.
            assertFalse(blocker.isAd(request("https://shop.example.net/", "https://news.example.org/")));
            assertTrue(blocker.isAd(request("https://news.example.org/img/promo7.png", "https://news.example.org/")));
        });
    }
}
