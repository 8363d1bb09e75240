// Stand-in of the app's API server, used for local runs and tests (not the real service).
package com.jaltatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's data folder: servers.json, smoke_servers.json, smoke_v2_servers.json and
 * accounts.json, read once at start. Files are parsed leniently, so they may start with // comments.
 */
final class DataFiles {
    private final JsonArray servers, smokeServers, smokeV2Servers, accounts;
    private final Map<String, String> sshKeys = new HashMap<>(); // server name -> base64 key text
    final String caPem;

    DataFiles(Path dir, String caPem) throws IOException {
        this.caPem = caPem;
        servers = read(dir.resolve("servers.json"));
        smokeServers = read(dir.resolve("smoke_servers.json"));
        smokeV2Servers = read(dir.resolve("smoke_v2_servers.json"));
        accounts = read(dir.resolve("accounts.json"));
        for (JsonElement e : servers) {
            JsonElement keyFile = e.getAsJsonObject().remove("ssh_key_file");
            String key = keyFile == null ? "" : Base64.getEncoder().encodeToString(
                    Files.readAllBytes(dir.resolve(keyFile.getAsString())));
            sshKeys.put(name(e), key);
        }
        for (JsonElement e : smokeServers) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("ca") || o.get("ca").getAsString().isEmpty()) o.addProperty("ca", caPem);
        }
    }

    private static JsonArray read(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonArray(); // lenient: allows // comments
        } catch (RuntimeException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    static String name(JsonElement server) { return server.getAsJsonObject().get("name").getAsString(); }

    /** servers_info entries: the *-TCP-TUN / *-UDP-TUN variants when asked for, else the others. */
    JsonArray servers(boolean withTcpUdp) {
        JsonArray out = new JsonArray();
        for (JsonElement e : servers) {
            if (withTcpUdp == name(e).matches(".*-(TCP|UDP)-TUN")) out.add(e.deepCopy());
        }
        return out;
    }

    /** A copy of the named server, or null. */
    JsonObject server(String name) {
        for (JsonElement e : servers) if (name(e).equals(name)) return e.getAsJsonObject().deepCopy();
        return null;
    }

    /**
     * The distinct address:port pairs of the servers (where their VPN endpoints listen), with the
     * Smoke v2 servers' first listen address and the first port of their range, which the data keeps
     * equal to their first main port (the app points to one or the other, as its ports config says).
     */
    List<InetSocketAddress> vpnAddresses() {
        Set<InetSocketAddress> out = new LinkedHashSet<>();
        for (JsonElement e : servers) {
            JsonObject o = e.getAsJsonObject();
            out.add(new InetSocketAddress(o.get("address").getAsString(), o.get("port").getAsInt()));
        }
        for (JsonElement e : smokeV2Servers) {
            JsonObject o = e.getAsJsonObject();
            out.add(new InetSocketAddress(o.getAsJsonArray("listen_ip_pool").get(0).getAsString(),
                    o.getAsJsonObject("ports_range").get("first").getAsInt()));
        }
        return new ArrayList<>(out);
    }

    String sshKeyBase64(String serverName) { return sshKeys.getOrDefault(serverName, ""); }

    JsonArray smokeServers() { return smokeServers.deepCopy(); }

    JsonArray smokeV2Servers() { return smokeV2Servers.deepCopy(); }

    /** Creates the seed accounts, all unpaid. */
    void seedAccounts(Accounts target) {
        for (JsonElement e : accounts) {
            JsonObject o = e.getAsJsonObject();
            String email = o.get("email").getAsString();
            target.create(email, o.get("password").getAsString(), string(o, "country"));
            target.setActive(email, o.has("active") && o.get("active").getAsBoolean());
        }
    }

    private static String string(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** PEM text of the root (last) certificate of the keystore's first key entry. */
    static String caPem(KeyStore store) throws GeneralSecurityException {
        for (String alias : Collections.list(store.aliases())) {
            Certificate[] chain = store.getCertificateChain(alias);
            if (store.isKeyEntry(alias) && chain != null && chain.length > 0) {
                String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(chain[chain.length - 1].getEncoded());
                return "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n";
            }
        }
        throw new GeneralSecurityException("keystore has no key entry");
    }
}
