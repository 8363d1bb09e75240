// Stand-in of the app's API server, used for local runs and tests (not the real service).
package com.jaltatec.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS stand-in of the app's API server. All answers are computed from the request, the in-memory
 * state ({@link Accounts}, {@link Endpoints}) and the files of the data folder.
 *
 * <p>System properties: {@code stubserver.keystore} (PKCS12 or JKS, required),
 * {@code stubserver.keystorePassword} (default "changeit"), {@code stubserver.dataDir}
 * (default "stubs/server/data"), {@code stubserver.host} / {@code stubserver.port}
 * (default localhost:18443; main's arguments [host [port]] win), {@code stubserver.verbose}.
 */
public final class StubApiServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpsServer https;
    private final ExecutorService executor;
    private final Accounts accounts;
    private final Map<String, Endpoints.Route> routes;
    private final VpnEndpoints vpnEndpoints;
    private volatile Clock clock = Clock.systemDefaultZone();
    private volatile boolean verbose = Boolean.getBoolean("stubserver.verbose");

    private StubApiServer(String host, int port, SSLContext tls, DataFiles data) throws IOException {
        accounts = new Accounts(this::now);
        data.seedAccounts(accounts);
        routes = new Endpoints(accounts, data, this::now).routes();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
        vpnEndpoints = new VpnEndpoints(data.vpnAddresses());
    }

    /** Starts a server configured by the system properties; port 0 picks a free port. */
    public static StubApiServer start(String host, int port) throws IOException {
        String keystore = System.getProperty("stubserver.keystore");
        if (keystore == null) throw new IllegalStateException("system property stubserver.keystore is not set");
        return start(host, port, Path.of(keystore),
                System.getProperty("stubserver.keystorePassword", "changeit").toCharArray(),
                Path.of(System.getProperty("stubserver.dataDir", "stubs/server/data")));
    }

    /** Starts a server with explicit keystore and data folder; port 0 picks a free port. */
    public static StubApiServer start(String host, int port, Path keystore, char[] password, Path dataDir)
            throws IOException {
        try {
            KeyStore store = KeyStore.getInstance(keystore.toFile(), password); // detects PKCS12 or JKS
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return new StubApiServer(host, port, tls, new DataFiles(dataDir, DataFiles.caPem(store)));
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + keystore, e);
        }
    }

    public int getPort() { return https.getAddress().getPort(); }

    /** "https://localhost:PORT" (the certificate is issued for localhost). */
    public String baseUrl() { return "https://localhost:" + getPort(); }

    public Accounts accounts() { return accounts; }

    /** Test hook: the clock used for paid-until checks and free time. */
    public void setClock(Clock clock) { this.clock = clock; }

    public void setVerbose(boolean verbose) { this.verbose = verbose; }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
        vpnEndpoints.close();
    }

    private Instant now() { return clock.instant(); }

    private void handle(HttpExchange ex) throws IOException {
        Response res;
        try {
            String path = ex.getRequestURI().getPath();
            Endpoints.Route route = routes.get(path);
            if (route == null) res = Response.of(404, Endpoints.obj("error", "not found"));
            else if (!route.method().equals(ex.getRequestMethod())) res = Response.of(405, Endpoints.obj("error", "method not allowed"));
            else res = route.handler().handle(readRequest(ex, path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Response.of(500, Endpoints.obj("error", String.valueOf(e)));
        }
        if (verbose) System.err.printf("%s %s -> %d%n", ex.getRequestMethod(), ex.getRequestURI(), res.status());
        byte[] body = GSON.toJson(res.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        res.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(res.status(), body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Request readRequest(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = "POST".equals(ex.getRequestMethod())
                ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : Map.of();
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return new Request(path, parseForm(ex.getRequestURI().getRawQuery()), form, cookies,
                ex.getRemoteAddress().getAddress().getHostAddress());
    }

    /** Parses application/x-www-form-urlencoded text (also used for query strings). */
    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A parsed request: query and form parameters, cookies and the peer's address. */
    record Request(String path, Map<String, String> query, Map<String, String> form,
                   Map<String, String> cookies, String remoteIp) {
        /** Query parameter, else form parameter, else "". */
        String param(String name) { return query.getOrDefault(name, form.getOrDefault(name, "")); }

        String cookie(String name) { return cookies.get(name); }
    }

    /** A JSON answer with its HTTP status and extra headers. */
    record Response(int status, JsonElement body, Map<String, String> headers) {
        static Response of(int status, JsonElement body) { return new Response(status, body, Map.of()); }

        static Response ok(JsonElement body) { return of(200, body); }

        Response withHeader(String name, String value) {
            Map<String, String> h = new LinkedHashMap<>(headers);
            h.put(name, value);
            return new Response(status, body, h);
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : System.getProperty("stubserver.host", "localhost");
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubserver.port", "18443"));
        StubApiServer server = start(host, port);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.err.printf("stub API server listening on https://%s:%d%n", host, server.getPort());
    }
}
