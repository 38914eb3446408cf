/*
 * Stand-in for the two web servers that the app fetches from: the vendor's announcement feed
 * (https://www.vendor.example) and the version and donation service
 * (https://www.donation-service.example), both on port 443. Each host name is served from its own
 * folder, FOLDER/<host name>/ (picked by the request's Host header), as the request path names the
 * files (JDK HttpServer/HttpsServer, GET only):
 * a path ending in "/" serves "<id>.json" of that folder when the query holds id=..., else "index.json".
 * HTTPS uses a self-signed certificate for both host names made at run time with the JDK's keytool (keystore()).
 * Start: scripts/web.sh [FOLDER] (default stubs/web/site), as root inside scripts/netns.sh.
 * Tests: WebStub.serve(folder, 443, WebStub.serverContext(ks)), which serves one folder for any host; ... stop(0).
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStub {

    public static final String VENDOR = "www.vendor.example";
    public static final String DONATION = "www.donation-service.example";
    public static final String PASSWORD = "changeit";

    private WebStub() {
    }

    /** Serves the files of root on 127.0.0.1:port, over HTTPS when ssl is given. */
    public static HttpServer serve(final File root, int port, SSLContext ssl) throws IOException {
        return serve(root, port, ssl, false);
    }

    /** As above; with byHost each request is answered from root/<host name of its Host header>/. */
    public static HttpServer serve(final File root, int port, SSLContext ssl, final boolean byHost) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (ssl != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> answer(byHost ? hostFolder(root, exchange) : root, exchange));
        server.start();
        return server;
    }

    /** root/<host name> for the two known host names, else null. */
    private static File hostFolder(File root, HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        return host.equals(VENDOR) || host.equals(DONATION) ? new File(root, host) : null;
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        File file = root == null ? null
                : fileFor(root, exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
        if (!"GET".equals(exchange.getRequestMethod()) || file == null) {
            exchange.sendResponseHeaders(file == null ? 404 : 405, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file a request names inside root, or null when there is none. */
    static File fileFor(File root, String path, String query) throws IOException {
        if (path.endsWith("/")) {
            String id = "index";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("id=")) {
                    id = pair.substring(3);
                }
            }
            path = path + id + ".json";
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    /** Makes (once) a PKCS12 keystore in dir with a self-signed certificate for both host names. */
    public static File keystore(File dir) throws IOException, InterruptedException {
        File ks = new File(dir, "web.p12");
        if (ks.isFile()) {
            return ks;
        }
        dir.mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=" + DONATION, "-ext", "SAN=dns:" + DONATION + ",dns:" + VENDOR,
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return ks;
    }

    /** The server side TLS context over the keystore. */
    public static SSLContext serverContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** WebStub [FOLDER [TLS-DIR]]: both host names on port 443, each over FOLDER/<its host name>. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/web/site");
        File ks = keystore(new File(args.length > 1 ? args[1] : "target/web-tls"));
        serve(folder, 443, serverContext(ks), true);
        System.out.println("https://" + VENDOR + " and https://" + DONATION + " served from " + folder
                + "; clients trust " + ks + " (password " + PASSWORD + ")");
    }
}
