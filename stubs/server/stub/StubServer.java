package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the store's HTTPS servers (store, reserve and test host): serves the files under a folder (GET/HEAD) and stores PUT bodies
 * (201 Created). Each request is appended to the log file (-Dstub.log, default &lt;putdir&gt;/../requests.log) as "METHOD host path status", with host
 * taken from the Host header, so a test can tell which of the store's host names the app asked for.
 *
 * Standalone:  java -Dstub.keystore=server.p12 [-Dstub.storepass=changeit] [-Dstub.port=443] StubServer.java DIR [PUTDIR]
 * In-process:  StubServer.start(dir, putDir, port, keystore, password)
 */
public final class StubServer {
    private StubServer() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -Dstub.keystore=FILE [-Dstub.storepass=P] [-Dstub.port=443] StubServer.java DIR [PUTDIR]");
            System.exit(2);
        }
        Path dir = Paths.get(args[0]);
        Path putDir = args.length > 1 ? Paths.get(args[1]) : dir;
        HttpsServer s = start(dir, putDir, Integer.getInteger("stub.port", 443),
                Paths.get(System.getProperty("stub.keystore", "server.p12")),
                System.getProperty("stub.storepass", "changeit").toCharArray());
        System.out.println("StubServer: https://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort()
                + " serving " + dir.toAbsolutePath() + ", PUT into " + putDir.toAbsolutePath());
    }

    public static HttpsServer start(Path dir, Path putDir, int port, Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        // the JDK's own TLS even if another provider (Robolectric's Conscrypt) comes first in this JVM
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // In a test JVM: make the JDK's TLS classes initialise now, while only the JDK's providers are installed.
        // Once Robolectric has put Conscrypt first, their static init takes Conscrypt's EC AlgorithmParameters,
        // fails (ECFieldF2m), and no TLS connection can be served for the rest of the JVM's life.
        ssl.createSSLEngine();

        Path root = dir.toAbsolutePath().normalize();
        Path putRoot = putDir.toAbsolutePath().normalize();
        Files.createDirectories(putRoot);
        Path log = Paths.get(System.getProperty("stub.log", putRoot.resolveSibling("requests.log").toString()));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, root, putRoot, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, Path root, Path putRoot, Path log) throws IOException {
        String method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host"); // e.g. "store.vendor.example" (the port only if not 443)
        ex.getResponseHeaders().add("X-Stub-Host", String.valueOf(host));
        int status;
        byte[] body = null;
        try {
            status = respond(ex, root, putRoot);
            if (status == 200 && !method.equals("HEAD")) body = Files.readAllBytes(fileOf(ex, root));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        // logged before the answer goes out, so a client that got it finds its line
        String line = method + " " + host + " " + ex.getRequestURI().getRawPath() + " " + status + "\n";
        synchronized (StubServer.class) {
            Files.write(log, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Path fileOf(HttpExchange ex, Path root) {
        return root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
    }

    /** Does the work of a request; returns the status to answer (200: the file at fileOf). */
    private static int respond(HttpExchange ex, Path root, Path putRoot) throws IOException {
        String method = ex.getRequestMethod();
        String rel = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        if (method.equals("PUT")) {
            Path target = putRoot.resolve(rel).normalize();
            if (!target.startsWith(putRoot) || target.equals(putRoot)) return 403;
            Files.createDirectories(target.getParent());
            try (InputStream in = ex.getRequestBody()) { Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING); }
            ex.getResponseHeaders().add("Location", ex.getRequestURI().getRawPath());
            return 201;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) return 405;
        Path file = fileOf(ex, root);
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return 404;
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
        return 200;
    }
}
