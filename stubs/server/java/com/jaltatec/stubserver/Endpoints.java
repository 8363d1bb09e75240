// Stand-in of the app's API server, used for local runs and tests (not the real service).
package com.jaltatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaltatec.stubserver.StubApiServer.Request;
import com.jaltatec.stubserver.StubApiServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** The stub server's endpoints, plus the device and free-VPN state they keep. */
final class Endpoints {
    interface Handler { Response handle(Request r); }

    record Route(String method, Handler handler) {}

    static final long FREE_MINUTES_PER_DAY = 60;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final DateTimeFormatter END_PAID = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Set<String> TRUE = Set.of("1", "true", "yes", "on");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A free VPN credential; its 60 minutes start at the first request of each day. */
    private static final class FreeVpn {
        final String username = "free-" + Accounts.randomToken(6), password = Accounts.randomToken(12);
        LocalDate day;
        Instant dayStart;
    }

    private final Accounts accounts;
    private final DataFiles data;
    private final Supplier<Instant> now;
    private final Map<String, String> devices = new ConcurrentHashMap<>(); // device id that got free time -> os
    private final Map<String, FreeVpn> freeVpn = new ConcurrentHashMap<>(); // remote address or username -> credential

    Endpoints(Accounts accounts, DataFiles data, Supplier<Instant> now) {
        this.accounts = accounts;
        this.data = data;
        this.now = now;
    }

    Map<String, Route> routes() {
        return Map.ofEntries(
                Map.entry("/api/ip_echo/", new Route("GET", r -> Response.ok(obj("sender_ip", r.remoteIp())))),
                Map.entry("/api/mobile_login/", new Route("GET", this::mobileLogin)),
                Map.entry("/backend/registration/", new Route("POST", this::registration)),
                Map.entry("/backend/resend_activation_link/", new Route("POST", this::resendActivation)),
                Map.entry("/backend/password_reset/", new Route("POST", this::passwordReset)),
                Map.entry("/backend/verify_payment/", new Route("POST", this::verifyPayment)),
                Map.entry("/en/api/flush_me/", new Route("GET", this::flushMe)),
                Map.entry("/en/api/servers_info/", new Route("GET",
                        r -> Response.ok(data.servers(truthy(r.param("withTcpUdp")) || truthy(r.param("tcpudp")))))),
                Map.entry("/en/api/use_vpn/version_1_7/", new Route("GET", this::useVpn)),
                Map.entry("/en/api/user_profile/", new Route("GET", this::userProfile)),
                Map.entry("/api/mobile/get_free_time/", new Route("GET", this::getFreeTime)),
                Map.entry("/api/get_free_vpn/", new Route("GET", this::getFreeVpn)),
                Map.entry("/api/mobile/check_user_device_id/", new Route("GET", this::checkDevice)),
                Map.entry("/api/detail_server_list/", new Route("GET", r -> Response.ok(data.smokeServers()))),
                Map.entry("/api/smokevpnapi/list_servers/", new Route("GET", this::listServers)),
                Map.entry("/api/smokevpnapi/provide_key/", new Route("GET", this::provideKey)));
    }

    /** A JSON object from name/value pairs (strings). */
    static JsonObject obj(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    private static boolean truthy(String value) { return TRUE.contains(value.toLowerCase(Locale.ROOT)); }

    private static JsonObject fieldError(String field, String code) {
        JsonObject o = new JsonObject();
        JsonArray codes = new JsonArray();
        codes.add(code);
        o.add(field, codes);
        return o;
    }

    private static Response statusError(String message) { return Response.ok(obj("status", "error", "error", message)); }

    private String sessionUser(Request r) { return accounts.sessionUser(r.cookie("sessionid")); }

    private Response mobileLogin(Request r) {
        String user = r.param("username");
        if (!accounts.checkPassword(user, r.param("password"))) {
            return statusError("Your username and password were incorrect.");
        }
        JsonObject o = obj("status", "ok");
        o.addProperty("active", accounts.isActive(user));
        return Response.ok(o).withHeader("Set-Cookie", "sessionid=" + accounts.openSession(user) + "; Path=/");
    }

    private Response registration(Request r) {
        String email = Accounts.norm(r.param("email"));
        if (!EMAIL.matcher(email).matches()) return Response.of(400, obj("email", "invalid"));
        if (r.param("password").isEmpty()) return Response.of(400, fieldError("password", "required"));
        if (!accounts.create(email, r.param("password"), r.param("country"))) {
            return Response.of(400, obj("email", "duplicate"));
        }
        return Response.of(201, obj("email", email));
    }

    private Response resendActivation(Request r) {
        String email = r.param("email");
        if (!accounts.exists(email)) return Response.of(400, obj("error", "unknown email"));
        accounts.countResend(email);
        return Response.ok(new JsonObject());
    }

    private Response passwordReset(Request r) {
        if (!accounts.exists(r.param("email"))) return Response.of(400, obj("error", "unknown email"));
        return Response.ok(new JsonObject());
    }

    /** Accepts only purchase tokens registered with {@link Accounts#addPurchaseToken}. */
    private Response verifyPayment(Request r) {
        String user = sessionUser(r);
        if (user == null && accounts.exists(r.param("email"))) user = r.param("email");
        long id;
        try {
            id = Long.parseLong(r.param("id"));
        } catch (NumberFormatException e) {
            return Response.of(400, obj("error", "invalid id"));
        }
        if (user == null || !accounts.redeem(user, r.param("token"), r.param("order_id"))) {
            return Response.of(400, obj("error", "payment not verified"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return Response.ok(o);
    }

    private Response flushMe(Request r) {
        accounts.dropVpn(r.param("username"));
        return Response.ok(obj("status", "ok"));
    }

    /** With a session, the account's VPN login; without one, the free credential of get_free_vpn. */
    private Response useVpn(Request r) {
        String user = sessionUser(r);
        FreeVpn free = user == null ? freeVpn.get(r.remoteIp()) : null;
        if (user == null && free == null) return statusError("Authentication required");
        String name = r.param("name");
        JsonObject server = data.server(name);
        if (server == null) return statusError("Server not found");
        if (server.has("private") && server.get("private").getAsInt() == 1 && (user == null || !accounts.isPaid(user))) {
            return statusError("This server is for paid accounts only");
        }
        server.addProperty("status", "ok");
        server.addProperty("username", user != null ? user : free.username);
        server.addProperty("vpn_password", user != null ? accounts.startVpn(r.cookie("sessionid"), name) : free.password);
        server.addProperty("ca_cert", Base64.getEncoder().encodeToString(data.caPem.getBytes(StandardCharsets.US_ASCII)));
        server.addProperty("remaining_time", user != null ? accounts.remainingMinutes(user) : remainingMinutes(free));
        server.addProperty("ssh_user_key", data.sshKeyBase64(name));
        return Response.ok(server);
    }

    private Response userProfile(Request r) {
        String user = sessionUser(r);
        if (user == null) return statusError("Authentication required");
        Instant until = accounts.paidUntil(user);
        JsonObject o = new JsonObject();
        o.addProperty("end_paid", until == null ? null : END_PAID.format(until.atZone(ZoneId.systemDefault())));
        o.addProperty("active", accounts.isActive(user));
        return Response.ok(o);
    }

    private static JsonObject codeMessage(int code, String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (status != null) o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private Response getFreeTime(Request r) {
        String device = r.param("device_id");
        if (device.isEmpty()) return Response.ok(codeMessage(2, null, "device_id is required"));
        return Response.ok(devices.putIfAbsent(device, r.param("os")) == null
                ? codeMessage(0, null, "Free time granted")
                : codeMessage(5, null, "Free time was already used on this device"));
    }

    private Response checkDevice(Request r) {
        return Response.ok(devices.containsKey(r.param("device_id"))
                ? codeMessage(0, "ok", "Device ID already used")
                : codeMessage(0, "error", "Device ID is new"));
    }

    /** Reuses the credential named by the freevpn cookie, else the one of the remote address. */
    private Response getFreeVpn(Request r) {
        String cookie = r.cookie("freevpn");
        FreeVpn c = cookie == null ? null : freeVpn.get(cookie);
        if (c == null) c = freeVpn.computeIfAbsent(r.remoteIp(), k -> new FreeVpn());
        freeVpn.putIfAbsent(c.username, c);
        JsonObject o = new JsonObject();
        o.addProperty("remaining_time", remainingMinutes(c));
        o.addProperty("username", c.username);
        o.addProperty("password", c.password);
        return Response.ok(o).withHeader("Set-Cookie", "freevpn=" + c.username + "; Path=/");
    }

    /** The free minutes left today; the day starts at its first request. */
    private long remainingMinutes(FreeVpn c) {
        synchronized (c) {
            Instant t = now.get();
            LocalDate today = LocalDate.ofInstant(t, ZoneId.systemDefault());
            if (!today.equals(c.day)) {
                c.day = today;
                c.dayStart = t;
            }
            return Math.max(0, FREE_MINUTES_PER_DAY - Duration.between(c.dayStart, t).toMinutes());
        }
    }

    private Response listServers(Request r) {
        String user = sessionUser(r);
        if (user == null) return Response.of(403, obj("error", "Authentication required"));
        if (!accounts.isPaid(user)) return Response.of(403, obj("error", "Paid account required"));
        return Response.ok(data.smokeV2Servers());
    }

    private Response provideKey(Request r) {
        String user = sessionUser(r);
        if (user == null) return Response.of(403, obj("status", "error", "error", "Authentication required"));
        String key = r.param("public_key");
        if (key.isEmpty()) return Response.of(400, obj("status", "error", "error", "public_key is required"));
        accounts.setPublicKey(user, key);
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Response.ok(obj("status", "ok", "key", Base64.getEncoder().encodeToString(b)));
    }
}
