/*
 * Static hub for OpenVPN status. updateStateString maps a state name to a string resource and a
 * ConnectionStatus, logs it through Timber and calls every registered StateListener on the
 * caller's thread. updateByteCount does the same for traffic totals, deriving the change since the
 * previous call. The listener lists are copy-on-write, so they can be walked while other threads
 * register or remove listeners. The log methods only forward to Timber under this tag.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import com.jaltatec.wasel.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Process-wide OpenVPN state: the listeners told about state changes and traffic counters, and
 * the log lines of the OpenVPN part.
 */
public class VpnStatus {
    private static final String TAG = "OpenVPN";

    /**
     * Iteration works on a snapshot, so a listener that removes itself inside updateState causes
     * no ConcurrentModificationException.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    /**
     * Totals from the previous updateByteCount; starting at 0 makes the first call's differences
     * equal its totals.
     */
    private static long mLastIn = 0;
    private static long mLastOut = 0;

    public enum ConnectionStatus {
        // LEVEL_CONNECTED must stay first: callers test ordinal() == 0.
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED;

        /**
         * The level whose name is given (as sent in the status broadcast); any other text means
         * not connected.
         */
        public static ConnectionStatus valueFor(String name) {
            // Compares enum names, not management state names: valueFor("LEVEL_VPNPAUSED") gives
            // LEVEL_VPNPAUSED, while valueFor("CONNECTED") or null gives LEVEL_NOTCONNECTED.
            for (ConnectionStatus status : values()) {
                if (status.toString().equals(name)) return status;
            }
            return LEVEL_NOTCONNECTED;
        }
    }

    public interface StateListener {
        /**
         * The state name, its message, the string resource chosen for it and the level derived
         * from it.
         */
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        /**
         * in and out are running totals; diffIn and diffOut are the change since the previous
         * report.
         */
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * The lock makes contains-then-add atomic, so two threads cannot add the same listener twice;
     * a single remove needs no lock on a copy-on-write list.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /**
     * A state as named by the OpenVPN management interface (CONNECTING, WAIT, AUTH, GET_CONFIG,
     * ASSIGN_IP, ADD_ROUTES, CONNECTED, RECONNECTING, EXITING, RESOLVE, TCP_CONNECT) or by this
     * app (NOPROCESS, NONETWORK, USERPAUSE, SCREENOFF).
     */
    public static void updateStateString(String state, String msg) {
        // Example: "AUTH" is sent with R.string.state_auth and LEVEL_CONNECTING_SERVER_REPLIED. A
        // null state throws NullPointerException, because both helpers switch on the string.
        updateStateString(state, msg, getLocalizedState(state), getLevel(state));
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        // The state is logged before any listener runs, so it appears in the log even if a
        // listener throws.
        Timber.tag(TAG).i("state %s %s (%s)", state, msg, level);
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    /** Totals since the process started; listeners also get the change since the last call. */
    public static void updateByteCount(long in, long out) {
        // Example: a previous total of 1000 and a new total of 1500 give diffIn 500; a total
        // smaller than the previous one gives a negative difference.
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    /**
     * DISCONNECTED has its own text even though getLevel treats it like any unlisted name; unknown
     * names get R.string.unknown_state.
     */
    public static int getLocalizedState(String state) {
        switch (state) {
            case "CONNECTING":
                return R.string.state_connecting;
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "GET_CONFIG":
                return R.string.state_get_config;
            case "ASSIGN_IP":
                return R.string.state_assign_ip;
            case "ADD_ROUTES":
                return R.string.state_add_routes;
            case "CONNECTED":
                return R.string.state_connected;
            case "DISCONNECTED":
                return R.string.state_disconnected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "EXITING":
                return R.string.state_exiting;
            case "RESOLVE":
                return R.string.state_resolve;
            case "TCP_CONNECT":
                return R.string.state_tcp_connect;
            case "NOPROCESS":
                return R.string.state_noprocess;
            case "NONETWORK":
                return R.string.state_nonetwork;
            case "USERPAUSE":
                return R.string.state_userpause;
            case "SCREENOFF":
                return R.string.state_screenoff;
            default:
                return R.string.unknown_state;
        }
    }

    /**
     * Pause states (NONETWORK, USERPAUSE, SCREENOFF) map to LEVEL_VPNPAUSED rather than
     * disconnected; NOPROCESS, EXITING, DISCONNECTED and any unknown name map to
     * LEVEL_NOTCONNECTED.
     */
    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTING":
            case "WAIT":
            case "RECONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "NONETWORK":
            case "USERPAUSE":
            case "SCREENOFF":
                return ConnectionStatus.LEVEL_VPNPAUSED;
            default:
                return ConnectionStatus.LEVEL_NOTCONNECTED;
        }
    }

    public static void logInfo(String message) {
        Timber.tag(TAG).i(message);
    }

    // Lines given by resource id are logged by id with their arguments: no Context is at hand here.
    public static void logInfo(int resId, Object... args) {
        // Logs the id as eight zero-padded hex digits followed by the arguments in list form, e.g.
        // {"a", 3} as "[a, 3]".
        Timber.tag(TAG).i("string 0x%08x %s", resId, Arrays.toString(args));
    }

    public static void logDebug(int resId, Object... args) {
        Timber.tag(TAG).d("string 0x%08x %s", resId, Arrays.toString(args));
    }

    public static void logWarning(int resId, Object... args) {
        Timber.tag(TAG).w("string 0x%08x %s", resId, Arrays.toString(args));
    }

    public static void logError(String message) {
        Timber.tag(TAG).e(message);
    }

    public static void logError(int resId, Object... args) {
        Timber.tag(TAG).e("string 0x%08x %s", resId, Arrays.toString(args));
    }

    /**
     * Logged at error level together with the exception's stack trace.
     */
    public static void logException(Exception e) {
        Timber.tag(TAG).e(e);
    }
}
