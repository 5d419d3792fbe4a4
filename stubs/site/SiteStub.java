/*
 * SiteStub: a small stand-in for the site's server (https://sportsapp.example), for runs and tests.
 * It does, for real, what the app calls on the site:
 *  - serves files from a folder, root() (system property stub.root, default target/site): the
 *    version file app/version.json, the APK it names, M3U lists;
 *  - /status/NNN answers HTTP NNN with an empty body;
 *  - the TV pairing API: POST /api/tv-pair -> {code, token, expiresIn};
 *    GET /api/tv-pair/{code}?token= -> {status: waiting|ready|expired, name, url}
 *    (404 unknown code, 403 wrong token);
 *  - the page the pairing QR opens: GET /pair/{code} shows a form (name, url), POST marks it ready.
 * HTTPS on port 443 with its own certificate for sportsapp.example and localhost (keystore from
 * stub.keystore, default target/stub/site.p12, password "changeit") and plain HTTP on 8765, same
 * handlers, both on the loopback address. The app's URLs reach it through a hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) and a trust store holding its certificate.
 * Standalone: java stubs/site/SiteStub.java [root]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 8765;
    /** How long a pairing session lives; tests may shorten it. */
    public static volatile int sessionTtlSeconds = 600;

    /** The app's TvPair.ALPHABET (copied: the stub also runs on its own). */
    static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String RUNNING = "site.SiteStub.servers";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static HttpServer[] servers;

    private static final class Session {
        final String token;
        final long expiresAt;
        volatile String name;
        volatile String url;

        Session(String token, long expiresAt) { this.token = token; this.expiresAt = expiresAt; }

        boolean expired() { return url == null && System.currentTimeMillis() > expiresAt; }
    }

    private SiteStub() {}

    public static Path root() {
        return Path.of(System.getProperty("stub.root", "target/site")).toAbsolutePath();
    }

    /** Writes [text] to root()/[relative] and returns its path. */
    public static Path put(String relative, String text) {
        try {
            Path p = root().resolve(relative);
            Files.createDirectories(p.getParent());
            return Files.writeString(p, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts both servers once per JVM. */
    public static synchronized void ensure() {
        if (servers != null) return;
        // A copy of this class from another class loader (another Robolectric sandbox) may hold
        // the ports: this one takes over, so its settings and sessions are the ones in use.
        Object old = System.getProperties().get(RUNNING);
        if (old instanceof HttpServer[] running) for (HttpServer s : running) s.stop(0);
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
            servers = new HttpServer[] {https, http};
            for (HttpServer s : servers) {
                s.createContext("/", SiteStub::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "site-stub");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            System.getProperties().put(RUNNING, servers);
        } catch (Exception e) {
            throw new IllegalStateException("site stub: can't start", e);
        }
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "target/stub/site.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (path.startsWith("/status/")) {
                x.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
            } else if (path.equals("/api/tv-pair") && method.equals("POST")) {
                startPairing(x);
            } else if (path.startsWith("/api/tv-pair/") && method.equals("GET")) {
                poll(x, path.substring(13), query(x.getRequestURI().getRawQuery()).get("token"));
            } else if (path.startsWith("/pair/")) {
                pairPage(x, path.substring(6).replace("-", "").toUpperCase());
            } else if (method.equals("GET") || method.equals("HEAD")) {
                file(x, path);
            } else {
                x.sendResponseHeaders(405, -1);
            }
        } catch (RuntimeException e) {
            x.sendResponseHeaders(400, -1);
        }
    }

    private static void startPairing(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        String code;
        do code = random(ALPHABET, 6); while (SESSIONS.containsKey(code));
        int ttl = sessionTtlSeconds;
        String token = random(TOKEN_CHARS, 32);
        SESSIONS.put(code, new Session(token, System.currentTimeMillis() + ttl * 1000L));
        send(x, 200, "application/json",
            "{\"code\":\"" + code + "\",\"token\":\"" + token + "\",\"expiresIn\":" + ttl + "}");
    }

    private static void poll(HttpExchange x, String code, String token) throws IOException {
        Session s = SESSIONS.get(code);
        if (s == null) { send(x, 404, "application/json", "{\"error\":\"unknown code\"}"); return; }
        if (!s.token.equals(token)) { send(x, 403, "application/json", "{\"error\":\"wrong token\"}"); return; }
        String status = s.url != null ? "ready" : s.expired() ? "expired" : "waiting";
        send(x, 200, "application/json", "{\"status\":\"" + status + "\",\"name\":" + json(s.name)
            + ",\"url\":" + json(s.url) + "}");
    }

    private static void pairPage(HttpExchange x, String code) throws IOException {
        Session s = SESSIONS.get(code);
        if (s == null || s.expired()) {
            page(x, s == null ? 404 : 410, "Código " + html(code) + (s == null ? " desconocido." : " vencido.")
                + " Pide un código nuevo en la TV.");
            return;
        }
        if (x.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String url = form.getOrDefault("url", "").trim();
            if (url.isEmpty()) { page(x, 400, "Falta la URL de la lista."); return; }
            s.name = form.getOrDefault("name", "").trim();
            s.url = url;
            page(x, 200, "¡Listo! La lista «" + html(s.name) + "» va camino a la TV.");
            return;
        }
        String dashed = code.substring(0, 3) + "-" + code.substring(3);
        page(x, 200, "<form method=\"post\" action=\"/pair/" + code + "\">"
            + "<p>Enviar una lista a la TV " + dashed + "</p>"
            + "<p><label>Nombre <input name=\"name\"></label></p>"
            + "<p><label>URL de la lista <input name=\"url\" type=\"url\" required></label></p>"
            + "<p><button type=\"submit\">Enviar</button></p></form>");
    }

    private static void file(HttpExchange x, String path) throws IOException {
        Path root = root();
        Path p = root.resolve(path.substring(1)).normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p)) { send(x, 404, "text/plain", "not found"); return; }
        String n = p.getFileName().toString();
        String type = n.endsWith(".json") ? "application/json"
            : n.endsWith(".apk") ? "application/vnd.android.package-archive"
            : n.endsWith(".m3u") || n.endsWith(".m3u8") ? "audio/x-mpegurl"
            : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        x.getResponseHeaders().set("Content-Type", type);
        long size = Files.size(p);
        if (x.getRequestMethod().equals("HEAD")) { x.sendResponseHeaders(200, -1); return; }
        x.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (var out = x.getResponseBody()) { Files.copy(p, out); }
    }

    private static void page(HttpExchange x, int code, String body) throws IOException {
        send(x, code, "text/html; charset=utf-8", "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Emparejar TV</title></head><body>"
            + body + "</body></html>");
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String random(String chars, int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static String json(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) System.setProperty("stub.root", args[0]);
        ensure();
        System.out.println("site stub: https://sportsapp.example (:" + HTTPS_PORT + ") and http://localhost:"
            + HTTP_PORT + ", files from " + root());
        Thread.currentThread().join();
    }
}
