// Stand-in of the app's API server, used for local runs and tests (not the real service).
package com.jaltatec.stubserver;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * In-memory accounts of the stub server with their login sessions, active VPN sessions and
 * purchases. Accounts are keyed by e-mail (lower-cased), which is also the login user name.
 * Public methods double as test hooks; they throw IllegalArgumentException for unknown accounts.
 */
public final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        String password, country, publicKey, activeVpnServer;
        boolean active;
        Instant paidUntil;
        int resendCount;
        final List<String> orderIds = new ArrayList<>();
    }

    private record Session(String email, String vpnPassword) {}

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();        // sessionid -> session
    private final Map<String, Integer> purchaseTokens = new HashMap<>();  // not yet redeemed: token -> days
    private final Map<String, String> redeemedTokens = new HashMap<>();   // token -> email
    private final Supplier<Instant> now;

    Accounts(Supplier<Instant> now) { this.now = now; }

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private Account get(String email) {
        Account a = accounts.get(norm(email));
        if (a == null) throw new IllegalArgumentException("unknown account: " + email);
        return a;
    }

    /** Creates an inactive, unpaid account; false if the e-mail is taken. */
    public synchronized boolean create(String email, String password, String country) {
        if (accounts.containsKey(norm(email))) return false;
        Account a = new Account();
        a.password = password;
        a.country = country;
        accounts.put(norm(email), a);
        return true;
    }

    public synchronized boolean exists(String email) { return accounts.containsKey(norm(email)); }

    public synchronized void setActive(String email, boolean active) { get(email).active = active; }

    public synchronized boolean isActive(String email) { return get(email).active; }

    /** Sets the paid-until instant; null makes the account unpaid. */
    public synchronized void setPaidUntil(String email, Instant paidUntil) { get(email).paidUntil = paidUntil; }

    public synchronized Instant paidUntil(String email) { return get(email).paidUntil; }

    public synchronized boolean isPaid(String email) {
        Instant until = get(email).paidUntil;
        return until != null && until.isAfter(now.get());
    }

    /** Whole minutes of paid time left (0 when unpaid or expired). */
    public synchronized long remainingMinutes(String email) {
        Instant until = get(email).paidUntil;
        return until == null ? 0 : Math.max(0, Duration.between(now.get(), until).toMinutes());
    }

    /** Registers a store purchase token that verify_payment will accept once, adding {@code days} of paid time. */
    public synchronized void addPurchaseToken(String token, int days) { purchaseTokens.put(token, days); }

    public synchronized int resendCount(String email) { return get(email).resendCount; }

    /** Name of the server of the account's active VPN session, or null. */
    public synchronized String activeVpnServer(String email) { return get(email).activeVpnServer; }

    /** Public key last given to provide_key, or null. */
    public synchronized String publicKey(String email) { return get(email).publicKey; }

    public synchronized String country(String email) { return get(email).country; }

    /** Order ids of the purchases verified for the account, oldest first. */
    public synchronized List<String> orderIds(String email) { return List.copyOf(get(email).orderIds); }

    // ---- used by the endpoints ----

    synchronized boolean checkPassword(String email, String password) {
        Account a = accounts.get(norm(email));
        return a != null && a.password.equals(password);
    }

    /** Opens a login session and returns its token (the sessionid cookie). */
    synchronized String openSession(String email) {
        String token = randomToken(24);
        sessions.put(token, new Session(norm(email), randomToken(12)));
        return token;
    }

    /** The e-mail of a session token, or null. */
    synchronized String sessionUser(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : s.email();
    }

    /** Marks a VPN session as active on {@code server}; returns the login session's VPN password. */
    synchronized String startVpn(String token, String server) {
        Session s = sessions.get(token);
        get(s.email()).activeVpnServer = server;
        return s.vpnPassword();
    }

    /** Drops the active VPN session of an account, if any. */
    synchronized void dropVpn(String email) {
        Account a = accounts.get(norm(email));
        if (a != null) a.activeVpnServer = null;
    }

    synchronized void countResend(String email) { get(email).resendCount++; }

    synchronized void setPublicKey(String email, String key) { get(email).publicKey = key; }

    /**
     * Redeems a registered purchase token for an account, extending its paid time. A token already
     * redeemed by the same account is accepted again without extending (client retries).
     */
    synchronized boolean redeem(String email, String token, String orderId) {
        if (norm(email).equals(redeemedTokens.get(token))) return true;
        Integer days = purchaseTokens.remove(token);
        if (days == null) return false;
        Account a = get(email);
        Instant from = a.paidUntil != null && a.paidUntil.isAfter(now.get()) ? a.paidUntil : now.get();
        a.paidUntil = from.plus(Duration.ofDays(days));
        a.orderIds.add(orderId);
        redeemedTokens.put(token, norm(email));
        return true;
    }
}
