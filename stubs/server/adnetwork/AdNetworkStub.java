/*
 * Stand-in for the ad network's servers (s.adnetwork.example and s.adserver.example), which can't
 * be had here. It runs in the test's process as an HTTPS server on 127.0.0.1:443; stubs/hosts
 * points both names at this machine and the build makes its certificate, so the SDK's urls stay
 * as they are. It answers init.php, gift.php and h5.php with init.xml, gift.xml and h5.xml of a
 * folder (its own, stubs/adnetwork, unless the caller names another), serves any picture url
 * ending in .png as a solid-colour PNG, and records every request so that the reports the SDK sends
 * to its tracking urls can be shown.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public class AdNetworkStub {

    public static final File OWN_FOLDER = new File("stubs/adnetwork");

    private static AdNetworkStub running;

    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private volatile File folder = OWN_FOLDER;
    private volatile CountDownLatch gate = new CountDownLatch(0);

    /** Starts the server once per process; later calls hand it a new folder and clear the record. */
    public static synchronized AdNetworkStub start(File folder) throws Exception {
        if (running == null) {
            running = new AdNetworkStub();
        }
        running.folder = folder;
        running.release();
        synchronized (running.requests) {
            running.requests.clear();
        }
        return running;
    }

    private AdNetworkStub() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adnetwork-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Keeps the answers to init.php, gift.php and h5.php back until release. */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    /** Every request so far, in order of arrival: a post's form fields, with "host" and "path" (and query) added. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<Map<String, String>>(requests);
        }
    }

    /** Waits for a request whose field has the given value, and returns it; null on time-out. */
    public Map<String, String> await(String field, String value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (requests) {
            while (true) {
                for (Map<String, String> request : requests) {
                    if (value.equals(request.get(field))) return request;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                requests.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body = new byte[0];
        boolean isPost = "POST".equals(exchange.getRequestMethod());
        Map<String, String> request = parseForm(isPost
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "");
        request.put("host", exchange.getRequestHeaders().getFirst("Host"));
        request.put("path", exchange.getRequestURI().toString());
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        if (isPost) {
            if (path.endsWith(".php") && !request.containsKey("type")) {
                awaitGate();
                File answer = new File(folder, path.substring(path.lastIndexOf('/') + 1).replace(".php", ".xml"));
                if (answer.isFile()) {
                    body = Files.readAllBytes(answer.toPath());
                } else {
                    code = 404;
                }
            }
        } else if (path.endsWith(".png")) {
            body = solidPng(0xff000000 | (path.hashCode() & 0xffffff));
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void awaitGate() {
        try {
            gate.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A 32x32 PNG of one colour (0xAARRGGBB; alpha is dropped). */
    private static byte[] solidPng(int argb) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
