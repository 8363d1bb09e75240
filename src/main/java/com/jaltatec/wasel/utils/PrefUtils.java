/*
 * Persists the app's settings and session state as static getters and setters over keyed values,
 * reading and writing through the inherited getString/putString, getBoolean/putBoolean,
 * getInt/putInt, getLong/putLong, remove and clearPrefs helpers. Most pairs just store a value and
 * return it with a fixed fallback for an unset key, while a few store objects as Gson JSON.
 * resetToDefault and isDefault work as a pair: the first writes the default connection settings,
 * and the second checks the same keys against the same values. The free-time counter keeps an
 * in-memory copy in two atomic fields, so the first read after an update is served without going
 * to the store. A static observer list hears about changes to the transport-mode flags, the free
 * IP address and resets.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.jaltatec.smoke2library.SmokeOptions;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Every member is static and the class has no instance state, so every accessor needs a Context,
 * which it passes straight to the inherited helpers.
 */
public class PrefUtils extends BasePrefUtils {
    /**
     * Public key constants are shared with other classes. Stored values sit under the key string,
     * not the constant name, so changing any string below leaves the values already stored under
     * the old string unreachable.
     */
    public static final String LAST_VERSION = "last_app_version";
    private static final String CONNECTION_STATUS = "connection_status";
    private static final String FASTEST_SERVER_FOUND = "fastest_server_found";
    private static final String IS_FASTEST = "is_fastest";

    /**
     * The stored key text does not match the constant name or its accessors, isFragmentation and
     * setFragmentation. Existing values live under the text, so that is what must stay stable.
     */
    private static final String IS_FRAGMENTATION = "is_hope_enabled";
    private static final String IS_TCP_TRICK = "is_tcp_trick";
    private static final String LAST_SERVER_COUNTRY_CODE = "last_server_country_code";
    private static final String BUTTON_TRY_FREE_CLICKED = "button_try_free_clicked";
    private static final String SELECTED_SERVER = "selected_server";
    private static final String FASTEST_SERVER_NAME = "fastest_server_name";
    private static final String FREE_USER_USERNAME = "free_user_username";
    private static final String FREE_USER_PASSWORD = "free_user_password";
    private static final String FREE_USER_CONNECTION_TIME = "free_user_connection_time";
    /**
     * Written by updateFreeUserConnectionTime with the current wall-clock millis each time an
     * update is accepted.
     */
    private static final String FREE_TIME_LAST_UPDATE = "free_time_last_update";
    /**
     * Public because setFreeIpAddress also passes this key to observers, so an observer can match
     * the key against this constant.
     */
    public static final String FREE_IP_ADDRESS = "free_ip_address";

    /**
     * The v1 and v2 transport-type keys are separate entries. resetToDefault and isDefault write
     * and check both.
     */
    private static final String SETTINGS_TRANSPORT_TYPE = "transport_type";
    private static final String SETTINGS_HOP_FUNCTION = "hop_function";
    private static final String SETTINGS_TRANSPORT_TYPE_V2 = "transport_type_v2";


    private static final String IS_SHOW_WARNING_DIALOG_FOR_CHINA_DEVICES = "warning_dialog_for_china_devices";
    private static final String FREE_PURCHASE = "free_purchase";
    private static final String RATE_DIALOG_WAS_SHOWN = "rate_dialog_was_shown";
    private static final String NEED_REPEAT_RATE_DIALOG = "need_repeat_rate_dialog";
    private static final String NEED_REPEAT_SHARE_DIALOG = "need_repeat_share_dialog";
    private static final String SHARE_ALARM_CANCELED = "shared_alarm_canceled";
    private static final String RATE_ALARM_ON = "rate_alarm_on";
    private static final String RATE_APP_POPUP_WAS_SHOWN = "popup_for_rate_the_app_was_shown";
    private static final String SHARE_APP_POPUP_WAS_SHOWN = "popup_for_share_the_app_was_shown";
    /**
     * Stored as a long. getFinishTrialDate returns 0 when it was never set.
     */
    private static final String FINISH_TRIAL_DATE = "finish_trial_date";
    private static final String TRIAL_BUTTON_WAS_CLICKED = "trial_button_was_clicked";
    private static final String NEED_DESTROY_NOTIFICATION = "need_destroy_notification";
    private static final String NEED_PING = "need_ping";
    private static final String NEED_RECONNECT = "need_reconnect";
    private static final String NEED_SCREEN_RECONNECT = "need_screen_reconnect";
    private static final String IS_SHOW_FIRST_RUN_AD = "need_show_first_run_ad";
    private static final String LAST_TIME_FREE_VERSION_API_CHECK = "last_time_free_version_api_check";
    private static final String LAST_USE_FREE_TIME = "last_free_time_click";
    /**
     * Written directly by setRewardAdLastUpdate, and also by setIsNeedWatchRewardedAds each time
     * it is called with true.
     */
    private static final String REWARD_AD_LAST_UPDATE = "reward_ad_last_update";
    private static final String SETTING_CUSTOM_USE_ADVANCED = "setting_custom_use_advanced_settings";
    private static final String SETTING_CUSTOM_USE_BRIDGE = "setting_custom_use_bridge";
    private static final String CUSTOM_SETTINGS_WERE_SAVED = "custom_settings_were_saved";
    private static final String SETTING_COMMON_VPN_PORT = "setting_common_vpn_port";
    private static final String SETTING_DRIVER = "setting_driver";
    private static final String SETTING_CONNECTION_TYPE = "setting_connection_type";
    private static final String SETTING_REMOTE_SSH_PORT = "setting_remote_ssh_port";
    private static final String SETTING_SSH_TYPE = "setting_ssh_type";
    private static final String SETTING_REMOTE_PORT = "setting_remote_port";
    private static final String SETTING_CONNECTION_LOST_TIMEOUT = "setting_connection_lost_timeout";
    /**
     * Uses the "prefs:" prefix, unlike most keys above. The full string, prefix included, is the
     * stored key.
     */
    public static final String LAST_PURCHASE_REPORT_TIME = "prefs:last_purchase_report_time";

    public static final String PREFS_FIELD_ISFIRST = "isfirst";
    public static final String PREFS_FIELD_ISCONNECTED = "connected";
    public static final String PREFS_FIELD_SESSIONID = "session_id";
    public static final String PREFS_FIELD_USERNAME = "username";
    public static final String PREFS_FIELD_PASS = "password";
    public static final String PREFS_FIELD_RUNSTARTUP = "run_stratup";
    public static final String PREFS_FIELD_ISACTIVEADVANCEDSETTINGS = "is_active_advanced_settings";
    public static final String PREFS_FIELD_ISAUTOMATICALLYCONNECT = "automatically_connect";
    public static final String PREFS_FIELD_AUTO_SERVER = "autoserver";
    public static final String PREFS_FIELD_LAST_SERVERNAME = "last_servername";
    public static final String PREFS_FIELD_LAST_ADDRESS = "last_address";
    public static final String PREFS_FIELD_ADDRESSES = "addresses";
    public static final String PREFS_FIELD_ACCSTATUS = "acc_status";
    public static final String PREFS_FIELD_NOW_RUN_AUTOMATICALLY = "now_run_automatically";
    public static final String PREFS_RESEND_EMAIL_ACTIVE = "prefs_resend_email_active";
    public static final String PREFS_RESEND_EMAIL_TIMESTAMP = "prefs_resend_email_timestamp";
    public static final String PREFS_FIELD_RECONNECT = "reconnect";
    private static final String WAS_CONNECTED = "was_connected";
    public static final String PREFS_FIELD_USER_ACTIVE = "is_active";
    public static final String PREFS_FIELD_DATE = "end_date";
    public static final String SMOKE_V2_LAST_SELECTED_SERVER = "smokeV2_last_selected_server";
    /**
     * Holds the Gson JSON of a SmokeOptions object, or null after setSmokeV2LastOptions(null).
     */
    public static final String SMOKE_V2_LAST_OPTIONS = "smokeV2_last_options";

    public static final String LAST_VERSION_CODE = "last_version_code";

    public static final String LAST_PAGE = "last_page";
    private static final String NO_INTERNET_TIME = "no_internet_time";
    private static final String NO_INTERNET_SERVER_NAME = "no_internet_server_name";
    private static final String PREFS_HOME_FIRST_RUN = "prefs:home_first_run";
    /**
     * A value rather than a key: the default connection-lost timeout. It is kept as a string
     * because getConnectionLostTimeout returns a string, and isDefault compares it with equals.
     */
    private static final String CONNECTION_LOST_TIMEOUT = "10";
    /**
     * Also values rather than keys. Both hold "Hybrid". V1 is the default for the transport-type
     * setting and V2 for the v2 setting, in both resetToDefault and isDefault.
     */
    private static final String TRANSPORT_TYPE_HYBRID_V1 = "Hybrid";
    private static final String TRANSPORT_TYPE_HYBRID_V2 = "Hybrid";
    public static final String PREFS_SHOULD_RECONNECT = "should_reconnect";
    /**
     * Backs the flag read by isNeedWatchRewardedAds and written by setIsNeedWatchRewardedAds.
     */
    private static final String PREFS_IS_15_MIN_OVER = "prefs:is_15_min_over";
    private static final String PREFS_IS_TIME_OVER_NOTIFICATION_SHOWN = "prefs:is_time_over_notification_shown";

    /**
     * Smoke v2 tuning keys. Each getter below falls back to the same value that resetToDefault
     * writes, so an unset key already counts as default in isDefault.
     */
    public static final String SETTING_SMOKE2_PORTS_CONFIG = "prefs:setting_smoke2_ports_config";
    public static final String SETTING_SMOKE2_CONNECTION_ATTEMPTS = "prefs:setting_smoke2_connection_attempts";
    public static final String SETTING_SMOKE2_CONNECTION_TIMEOUT = "prefs:setting_smoke2_connection_timeout";
    public static final String SETTING_SMOKE2_CONNECTION_SIMULTANEOUS_REQUESTS = "prefs:setting_smoke2_connection_simultaneous_requests";
    public static final String SETTING_SMOKE2_HOP_INTERVAL = "prefs:setting_smoke2_hop_interval";
    public static final String SETTING_SMOKE2_MSSFIX = "prefs:setting_smoke2_mssfix";
    public static final String SETTING_SMOKE2_TUN_MTU = "prefs:setting_smoke2_tun_mtu";
    public static final String SETTING_SMOKE2_TXQUEUELEN = "prefs:setting_smoke2_txqueuelen";
    public static final String SETTING_SMOKE2_HOP_ENABLED = "prefs:setting_smoke2_hop_enabled";
    public static final String SETTING_SMOKE2_VERBOSE = "prefs:setting_smoke2_verbose";
    public static final String SETTING_SMOKE2_AUTO_RESTART = "prefs:setting_smoke2_auto_restart";

    private static final String IS_INITIAL_LOAD = "servers_init_load";

    private static final String SORT_BY_NAME = "sort_by_name";
    public static final String PREF_USE_SSH = "preferences_us_ssh";
    public static final String PREF_USE_SMOKE = "preference_use_smoke";
    public static final String PREF_USE_SMOKE_v2 = "preference_use_smoke_v2";
    public static final String ROUTE_DELAY = "route-delay";
    public static final String IS_DISCONNECTED_BY_SCREEN = "is_disconnected_by_screen";
    public static final String IS_DISCONNECTED_ENABLED = "is_disconnected_enabled";
    public static final String GENERATED_KEY_SMOKE_V2 = "generated_key_smokeV2";

    public static final String PROFILE_LOADED_TIME = "profile_loaded_time";
    public static final String NOBIND = "nobind";
    public static final String CONNECT_RETRY = "connect-retry";
    public static final String CONNECT_RETRY_MAX = "connect-retry-max";
    public static final String RESOLVE_RETRY = "resolv-retry";
    public static final String PROTO = "proto";
    public static final String PERSIST_KEY = "persist-key";
    public static final String REMOTE_IP = "remote-ip";
    public static final String REMOTE_PORT = "remote-port";
    public static final String DEV = "dev";
    public static final String REDIRECT_GATEWAY = "redirect-gateway";
    public static final String TLS_EXIT = "tls-exit";
    public static final String HANDSHAKE_TIMEOUT = "handshake_timeout";
    public static final String REQUEST_BIG_PACKETS = "request_big_packets";
    public static final String SIMULT_REQUESTS = "simult_requests";
    public static final String STIM_HANDSHAKE = "stim_handshake";
    public static final String USE_CUSTOM = "use_custom";
    public static final String USE_CUSTOM_SMOKE = "use_custom_smoke";
    public static final String IS_ALLOW_LOCAL_LAN = "is_allow_local_lan";
    public static final String IS_RECONNECT_ACTION = "is_reconnect_action";
    public static final String IS_BATTERY_SAVING_SERVICE_ENABLED = "is_battery_saving_service_enabled";

    /**
     * Reports whether the connection settings still hold the values resetToDefault writes. Each
     * check runs only while every earlier one passed, so the first mismatch fixes the result at
     * false and the later getters are never called. The six string settings from the common VPN
     * port to the remote port default to null, so any non-null stored value for one of them makes
     * the result false.
     */
    public static boolean isDefault(Context context){
        // Advanced custom settings being on makes the result false, whatever every other value is.
        boolean isDefault = !isCustomSettingsUseAdvanced(context);
        if (isDefault){
            // isFastest falls back to true, so a flag that was never set passes this check.
            isDefault = isFastest(context);
        }

        if (isDefault){
            isDefault = getSettingCommonVpnPort(context) == null;
        }

        if (isDefault){
            isDefault = getSettingDriver(context) == null;
        }

        if (isDefault){
            isDefault = getSettingConnectionType(context) == null;
        }

        if (isDefault){
            isDefault = getSettingRemoteShhPort(context) == null;
        }

        if (isDefault){
            isDefault = getSettingSshType(context) == null;
        }

        if (isDefault){
            isDefault = getSettingRemotePort(context) == null;
        }

        if (isDefault){
            // Hop function and both transport types read as null when unset. On a store where
            // resetToDefault has never run, this check therefore fails and isDefault returns false
            // even though the user changed nothing.
            isDefault = context.getString(R.string.full).equals(getSettingHopFunction(context));
        }

        if (isDefault){
            isDefault = TRANSPORT_TYPE_HYBRID_V1.equals(getSettingTransportType(context));
        }

        if (isDefault){
            // An exact string match: the stored text must be "10". Text such as "010" or "10 "
            // fails, even though it reads as the same number.
            isDefault = CONNECTION_LOST_TIMEOUT.equals(getConnectionLostTimeout(context));
        }

        if (isDefault){
            // isTcpTrick falls back to true, so only an explicit false fails here.
            isDefault = isTcpTrick(context);
        }

        if (isDefault){
            isDefault = TRANSPORT_TYPE_HYBRID_V2.equals(getSettingTransportTypeV2(context));
        }

        if (isDefault){
            isDefault = !isFragmentation(context);
        }

        if (isDefault){
            // SSH mode on makes the result false even when a Smoke flag is also on.
            isDefault = !isUseSSH(context);
        }

        if (isDefault){
            // Either Smoke transport counts as default, matching resetToDefault, which switches
            // SSH and plain mode to Smoke.
            isDefault = isUseSmoke(context) || PrefUtils.isUseSmokeV2(context);
        }

        // The same flag gates the Smoke v2 block in resetToDefault. When it is off, Smoke v2
        // values have no effect on the result.
        if (App.SMOKE_V2_SETTINGS_ENABLED) {
            if (isDefault) {
                // The ports-config getter falls back to this same resource text, so an unset key
                // passes. For example, with nothing stored, the getter returns the default-both
                // string, which equals itself.
                isDefault = context.getString(R.string.smoke2_config_port_default_both).equals(getSmokeV2PortsConfig(context));
            }

            if (isDefault) {
                // These checks compare strings. A stored attempts value of "10.0" fails here, even
                // though it is numerically the same as "10".
                isDefault = "10".equals(getSmokeV2ConnectionAttempts(context));
            }

            if (isDefault) {
                isDefault = "5".equals(getSmokeV2ConnectionTimeout(context));
            }

            if (isDefault) {
                isDefault = "2".equals(getSmokeV2ConnectionSimultaneousRequests(context));
            }

            if (isDefault) {
                isDefault = "1800".equals(getSmokeV2HopInterval(context));
            }

            if (isDefault) {
                isDefault = "1420".equals(getSmokeV2Mssfix(context));
            }

            if (isDefault) {
                isDefault = "1420".equals(getSmokeV2TunMtu(context));
            }

            if (isDefault) {
                isDefault = "1000".equals(getSmokeV2Txqueuelen(context));
            }

            if (isDefault) {
                // Hop enabled and auto restart fall back to true and verbose falls back to false,
                // matching what resetToDefault writes.
                isDefault = isSmokeV2HopEnabled(context);
            }

            if (isDefault) {
                isDefault = !isSmokeV2Verbose(context);
            }

            if (isDefault) {
                isDefault = isSmokeV2AutoRestart(context);
            }
        }

        Timber.d("isDefault: %s", isDefault);
        return isDefault;
    }

    /**
     * Clears the server selection and writes the default connection settings that isDefault
     * checks. It leaves the bridge setting, the Smoke v2 transport flag and the user's account
     * data as they are.
     */
    public static void resetToDefault(Context context){
        Timber.d("resetToDefault: ");
        // Empties the fastest, selected and last server names and turns fastest-server mode on.
        // Among these, isDefault checks only isFastest.
        setFastestServer(context, "");
        setIsFastest(context, true);
        setSelectedServer(context, "");
        setLastServerName(context, "");

        // custom setting and advanced settings
        setCustomSettingsUseAdvanced(context, false);

        // Writes null for the six string settings that isDefault expects to read back as null.
        setSettingCommonVpnPort(context, null);
        setSettingDriver(context, null);
        setSettingConnectionType(context, null);
        setSettingRemoteSshPort(context, null);
        setSettingSshType(context, null);
        setSettingRemotePort(context, null);
        // The hop function is stored as the text of R.string.full, and isDefault compares against
        // the same resource, so both sides use whatever that resource resolves to.
        setSettingHopFunction(context, context.getString(R.string.full));
        setSettingTransportType(context, TRANSPORT_TYPE_HYBRID_V1);
        // The timeout goes in as the string "10", exactly the text isDefault compares with.
        setConnectionLostTimeout(context, CONNECTION_LOST_TIMEOUT);
        setTcpTrick(context, true);
        setSettingTransportTypeV2(context, TRANSPORT_TYPE_HYBRID_V2);

        // Gated by the same flag as the Smoke v2 checks in isDefault, so the two stay in step.
        if (App.SMOKE_V2_SETTINGS_ENABLED) {
            setSmokeV2PortsConfig(context, context.getString(R.string.smoke2_config_port_default_both));
            setSmokeV2ConnectionAttempts(context, "10");
            setSmokeV2ConnectionTimeout(context, "5");
            setSmokeV2ConnectionSimultaneousRequests(context, "2");
            setSmokeV2HopInterval(context, "1800");
            setSmokeV2Mssfix(context, "1420");
            setSmokeV2TunMtu(context, "1420");
            setSmokeV2Txqueuelen(context, "1000");
            setSmokeV2HopEnabled(context, true);
            setSmokeV2Verbose(context, false);
            setSmokeV2AutoRestart(context, true);
        }



        setFragmentation(context, false);
        // SSH and plain mode switch to Smoke, as on the first run. A user already on Smoke or Smoke
        // v2 keeps that choice. setUseSSH and setUseSmoke each notify observers on their own.
        if (!isUseSmoke(context) && !isUseSmokeV2(context)){
            setUseSSH(context, false);
            setUseSmoke(context, true);
        }

        // Sends every observer one change with an empty key and a null value after all the writes.
        // This comes on top of any per-key notifications that setUseSSH and setUseSmoke have
        // already sent. An observer that filters by key sees the reset only under the empty key.
        notifyChanged("", null);
    }

    /**
     * Only delegates to clearPrefs. The private in-memory state here (mIsChanged, mLeftTime,
     * mObservers) is not reachable from the base class, so it survives. A later
     * getFreeUserConnectionTime then falls back to the last cached mLeftTime.
     */
    public static void clearAllPrefs(Context context) {
        clearPrefs(context);
    }

    /**
     * A null purchase stores null under the key. Otherwise the Purchase object's fields are stored
     * as Gson JSON.
     */
    public static void setFreePurchase(Context context, Purchase purchase){
        if (purchase == null){
            putString(context, FREE_PURCHASE, null);
        } else {
            String json = new Gson().toJson(purchase);
            Timber.d("setFreePurchase: %s", json);
            putString(context, FREE_PURCHASE, json);
        }
    }

    public static Purchase getFreePurchase(Context context){
        String json = getString(context, FREE_PURCHASE, null);
        Timber.d("getFreePurchase: %s", json);
        Purchase purchase = null;

        // Only text that starts with "{" is handed to Gson. Null or any non-object text yields a
        // null purchase instead of a parse attempt. Malformed text that does start with "{" still
        // reaches Gson, which throws JsonSyntaxException.
        if (json != null && json.startsWith("{")){
            purchase = new Gson().fromJson(json, Purchase.class);
            Timber.d("getFreePurchase: %s, %s", json, purchase);
        }
        return purchase;
    }

    /**
     * Uses the same scheme as setFreePurchase: null clears the key, and anything else is stored as
     * Gson JSON.
     */
    public static void setSmokeV2LastOptions(Context context, SmokeOptions smokeOptions){
        if (smokeOptions == null){
            putString(context, SMOKE_V2_LAST_OPTIONS, null);
        } else {
            putString(context, SMOKE_V2_LAST_OPTIONS, new Gson().toJson(smokeOptions));
        }
    }

    public static SmokeOptions getSmokeV2LastOptions(Context context){
        String json = getString(context, SMOKE_V2_LAST_OPTIONS, null);
        // The same "{" guard as getFreePurchase: null or non-object text returns null.
        if (json != null && json.startsWith("{")){
            return new Gson().fromJson(json, SmokeOptions.class);
        }

        return null;
    }

    public static void setLastPage(Context context, int position){
        putInt(context, LAST_PAGE, position);
    }

    public static int getLastPage(Context context){
        // Falls back to page 1, not 0, when no page was saved.
        return getInt(context, LAST_PAGE, 1);
    }

    public static void setLastVersion(Context context, int lastVersion){
        putInt(context, LAST_VERSION, lastVersion);
    }

    public static int getLastVersion(Context context){
        // Returns 0 when no version was ever stored.
        return getInt(context, LAST_VERSION, 0);
    }

    public static void setLastVersionCode(Context context, int lastVersionCode){
        putInt(context, LAST_VERSION_CODE, lastVersionCode);
    }

    public static int getLastVersionCode(Context context){
        return getInt(context, LAST_VERSION_CODE, 0);
    }

    public static void setLastServerCountryCode(Context context, String key) {
        putString(context, LAST_SERVER_COUNTRY_CODE, key);
    }

    public static String getLastServerCountryCode(Context context){
        return getString(context, LAST_SERVER_COUNTRY_CODE, null);
    }

    public static boolean isFragmentation(Context context) {
        return getBoolean(context, IS_FRAGMENTATION, false);
    }

    public static void setFragmentation(Context context, boolean isFragmentation) {
        putBoolean(context, IS_FRAGMENTATION, isFragmentation);
    }

    public static boolean isTcpTrick(Context context) {
        // The fallback is true, the same value resetToDefault writes, so an unset key counts as
        // default.
        return getBoolean(context, IS_TCP_TRICK, true);
    }

    public static void setTcpTrick(Context context, boolean isTcpTrick) {
        putBoolean(context, IS_TCP_TRICK, isTcpTrick);
    }

    public static boolean isSortByName(Context context) {
        return getBoolean(context, SORT_BY_NAME, false);
    }
    public static void setSortByName(Context context, final boolean isByName) {
        putBoolean(context, SORT_BY_NAME, isByName);
    }

    public static void setCustomSettingsUseBridge(Context context, boolean useBridge){
        putBoolean(context, SETTING_CUSTOM_USE_BRIDGE, useBridge);
    }

    public static boolean isCustomSettingsUseBridge(Context context){
        return getBoolean(context, SETTING_CUSTOM_USE_BRIDGE, false);
    }

    public static void setProfileLoadedTime(Context context, long time) {
        putLong(context, PROFILE_LOADED_TIME, time);
    }

    public static long getProfileLoadedTime(Context context) {
        return getLong(context, PROFILE_LOADED_TIME, 0);
    }

    public static void setNoInternetTime(Context context, long time) {
        putLong(context, NO_INTERNET_TIME, time);
    }

    public static long getNoInternetTime(Context context) {
        return getLong(context, NO_INTERNET_TIME, 0);
    }

    public static void setNoInternetServerName(Context context, String name) {
        putString(context, NO_INTERNET_SERVER_NAME, name);
    }

    public static String getNoInternetServerName(Context context) {
        return getString(context, NO_INTERNET_SERVER_NAME, null);
    }

    public static void setSettingTransportType(Context context, String type){
        putString(context, SETTINGS_TRANSPORT_TYPE, type);
    }

    public static String getSettingTransportType(Context context){
        String transportType = getString(context, SETTINGS_TRANSPORT_TYPE, null);
        // Logs the raw value, which is null when the key is unset.
        Timber.d("getSettingTransportType: " + transportType);
        return transportType;
    }

    public static void setSettingTransportTypeV2(Context context, String typeV2){
        putString(context, SETTINGS_TRANSPORT_TYPE_V2, typeV2);
    }

    public static String getSettingTransportTypeV2(Context context){
        return getString(context, SETTINGS_TRANSPORT_TYPE_V2, null);
    }

    public static void setSettingHopFunction(Context context, String hopFunction){
        putString(context, SETTINGS_HOP_FUNCTION, hopFunction);
    }

    public static String getSettingHopFunction(Context context){
        return getString(context, SETTINGS_HOP_FUNCTION, null);
    }

    public static void setCustomSettingsUseAdvanced(Context context, boolean useAdvanced){
        putBoolean(context, SETTING_CUSTOM_USE_ADVANCED, useAdvanced);
    }

    public static boolean isCustomSettingsUseAdvanced(Context context){
        return getBoolean(context, SETTING_CUSTOM_USE_ADVANCED, false);
    }

    public static void setCustomSettingsWereSaved(Context context, boolean wereSaved){
        putBoolean(context, CUSTOM_SETTINGS_WERE_SAVED, wereSaved);
    }

    public static boolean isCustomSettingsWereSaved(Context context){
        return getBoolean(context, CUSTOM_SETTINGS_WERE_SAVED, false);
    }

    public static void setSettingCommonVpnPort(Context context, String port){
        putString(context, SETTING_COMMON_VPN_PORT, port);
    }

    public static String getSettingCommonVpnPort(Context context){
        return getString(context, SETTING_COMMON_VPN_PORT, null);
    }

    public static void setSettingDriver(Context context, String driver){
        putString(context, SETTING_DRIVER, driver);
    }

    public static String getSettingDriver(Context context){
        return getString(context, SETTING_DRIVER, null);
    }

    public static void setSettingConnectionType(Context context, String connectionType){
        putString(context, SETTING_CONNECTION_TYPE, connectionType);
    }

    public static String getSettingConnectionType(Context context){
        return getString(context, SETTING_CONNECTION_TYPE, null);
    }

    public static void setSettingRemotePort(Context context, String port){
        putString(context, SETTING_REMOTE_PORT, port);
    }

    public static String getSettingRemotePort(Context context){
        return getString(context, SETTING_REMOTE_PORT, null);
    }

    public static void setConnectionLostTimeout(Context context, String timeout){
        putString(context, SETTING_CONNECTION_LOST_TIMEOUT, timeout);
    }

    public static String getConnectionLostTimeout(Context context){
        return getString(context, SETTING_CONNECTION_LOST_TIMEOUT, null);
    }

    public static void setSettingRemoteSshPort(Context context, String port){
        putString(context, SETTING_REMOTE_SSH_PORT, port);
    }

    public static String getSettingRemoteShhPort(Context context){
        return getString(context, SETTING_REMOTE_SSH_PORT, null);
    }

    public static void setSettingSshType(Context context, String sshType){
        putString(context, SETTING_SSH_TYPE, sshType);
    }

    public static String getSettingSshType(Context context){
        return getString(context, SETTING_SSH_TYPE, null);
    }

    public static void setRateDialogWasShown(Context context, boolean wasShown){
        putBoolean(context, RATE_DIALOG_WAS_SHOWN, wasShown);
    }

    public static boolean isRateDialogWasShown(Context context){
        return getBoolean(context, RATE_DIALOG_WAS_SHOWN, false);
    }

    public static void setNeedRepeateRateDialog(Context context, boolean needRepeate){
        putBoolean(context, NEED_REPEAT_RATE_DIALOG, needRepeate);
    }

    public static void setNeedRepeateShareDialog(Context context, boolean needRepeate){
        putBoolean(context, NEED_REPEAT_SHARE_DIALOG, needRepeate);
    }

    public static boolean isNeedRepeateRateDialog(Context context){
        return getBoolean(context, NEED_REPEAT_RATE_DIALOG, false);
    }

    public static boolean isNeedRepeateShareDialog(Context context){
        return getBoolean(context, NEED_REPEAT_SHARE_DIALOG, false);
    }

    public static void setShareAlarmCanceled(Context context, boolean alarmCanceled) {
        putBoolean(context, SHARE_ALARM_CANCELED, alarmCanceled);
    }

    public static void setRateAlarmOn(Context context, boolean alarmOn) {
        putBoolean(context, RATE_ALARM_ON, alarmOn);
    }

    public static void setRateAppPopupWasShown(Context context, boolean rateShown) {
        putBoolean(context, RATE_APP_POPUP_WAS_SHOWN, rateShown);
    }

    public static void setShareAppPopupWasShown(Context context, boolean shareShown) {
        putBoolean(context, SHARE_APP_POPUP_WAS_SHOWN, shareShown);
    }

    public static boolean isRateAppPopupWasShown(Context context) {
        return getBoolean(context, RATE_APP_POPUP_WAS_SHOWN, false);
    }

    public static boolean isShareAppPopupWasShown(Context context) {
        return getBoolean(context, SHARE_APP_POPUP_WAS_SHOWN, false);
    }

    public static boolean isRateAlarmOn(Context context) {
        return getBoolean(context, RATE_ALARM_ON, false);
    }

    public static boolean isShareAlarmCanceled(Context context) {
        return getBoolean(context, SHARE_ALARM_CANCELED, false);
    }

    public static void setNeedDestroyNotification(Context context, boolean destroy) {
        putBoolean(context, NEED_DESTROY_NOTIFICATION, destroy);
    }

    public static boolean isNeedDestroyNotification(Context context) {
        return getBoolean(context, NEED_DESTROY_NOTIFICATION, false);
    }

    public static void setFinishTrialDate(Context context, long time) {
        putLong(context, FINISH_TRIAL_DATE, time);
    }

    public static long getFinishTrialDate(Context context) {
        return getLong(context, FINISH_TRIAL_DATE, 0);
    }

    public static void setTrialButtonWasClicked(Context context, boolean wasClicked) {
        putBoolean(context, TRIAL_BUTTON_WAS_CLICKED, wasClicked);
    }

    public static boolean isTrialButtonWasClicked(Context context) {
        return getBoolean(context, TRIAL_BUTTON_WAS_CLICKED, false);
    }

    public static boolean isInitialLoad(Context context) {
        // Returns false until setInitialLoad(true) has been called.
        return getBoolean(context, IS_INITIAL_LOAD, false);
    }
    public static void setInitialLoad(Context context, final boolean isInitialLoad) {
        putBoolean(context, IS_INITIAL_LOAD, isInitialLoad);
    }

    /**
     * Stores the flag first and then notifies observers with the key and the new Boolean, so an
     * observer that reads the setting back sees the new value.
     */
    public static void setUseSSH(Context context, final boolean isUseSSH) {
        putBoolean(context, PREF_USE_SSH, isUseSSH);
        notifyChanged(PREF_USE_SSH, isUseSSH);
    }

    public static boolean isUseSSH(Context context) {
        return getBoolean(context, PREF_USE_SSH, false);
    }

    /**
     * Follows the same store-then-notify order as setUseSSH. resetToDefault calls it together with
     * setUseSSH, so observers get two separate notifications.
     */
    public static void setUseSmoke(Context context, final boolean isUseSmoke) {
        putBoolean(context, PREF_USE_SMOKE, isUseSmoke);
        notifyChanged(PREF_USE_SMOKE, isUseSmoke);
    }

    public static boolean isUseSmoke(Context context) {
        return getBoolean(context, PREF_USE_SMOKE, false);
    }

    /**
     * Notifies under the PREF_USE_SMOKE_v2 key. resetToDefault never calls this, so a reset leaves
     * the v2 flag untouched.
     */
    public static void setUseSmokeV2(Context context, final boolean isUseSmoke) {
        putBoolean(context, PREF_USE_SMOKE_v2, isUseSmoke);
        notifyChanged(PREF_USE_SMOKE_v2, isUseSmoke);
    }

    public static boolean isUseSmokeV2(Context context) {
        return getBoolean(context, PREF_USE_SMOKE_v2, false);
    }

    public static void setConnected(Context context, boolean isConnected){
        putBoolean(context, PREFS_FIELD_ISCONNECTED, isConnected);
    }

    public static boolean isConnected(Context context){
        return getBoolean(context, PREFS_FIELD_ISCONNECTED, false);
    }

    public static void setSessionID(Context context, String sessionID){
        putString(context, PREFS_FIELD_SESSIONID, sessionID);
    }

    public static String getSessionID(Context context){
        return getString(context, PREFS_FIELD_SESSIONID, null);
    }

    public static void setUsername(Context context, String username){
        putString(context, PREFS_FIELD_USERNAME, username);
    }

    public static String getUsername(Context context){
        return getString(context, PREFS_FIELD_USERNAME, null);
    }

    public static void setUserDate(Context context, String endDate){
        putString(context, PREFS_FIELD_DATE, endDate);
    }

    public static String getUserDate(Context context){
        return getString(context, PREFS_FIELD_DATE, null);
    }

    public static void setUserActive(Context context, boolean isActive){
        putBoolean(context, PREFS_FIELD_USER_ACTIVE, isActive);
    }

    public static boolean isUserActive(Context context){
        return getBoolean(context, PREFS_FIELD_USER_ACTIVE, false);
    }

    public static void setPassword(Context context, String password){
        putString(context, PREFS_FIELD_PASS, password);
    }

    public static String getPassword(Context context){
        return getString(context, PREFS_FIELD_PASS, null);
    }

    public static void removeUsername(Context context){
        remove(context, PREFS_FIELD_USERNAME);
    }

    public static void removePassword(Context context){
        remove(context, PREFS_FIELD_PASS);
    }

    public static void removeSessionID(Context context){
        remove(context, PREFS_FIELD_SESSIONID);
    }

    public static void removeLastServerName(Context context){
        remove(context, PREFS_FIELD_LAST_SERVERNAME);
    }

    public static void removeLastServerAddress(Context context){
        remove(context, PREFS_FIELD_LAST_ADDRESS);
    }

    public static void setFastestServerFound(Context context, boolean isFound){
        putBoolean(context, FASTEST_SERVER_FOUND, isFound);
    }

    public static boolean isFastestServerFound(Context context){
        return getBoolean(context, FASTEST_SERVER_FOUND, false);
    }

    public static void setIsFirstRun(Context context, boolean isFirstRun){
        putBoolean(context, PREFS_FIELD_ISFIRST, isFirstRun );
    }

    public static boolean isFirstRun(Context context){
        // Reads true until setIsFirstRun(false) is stored.
        return getBoolean(context, PREFS_FIELD_ISFIRST, true);
    }

    public static void setIsHomeFirstRun(Context context, boolean isHomeFirstRun){
        putBoolean(context, PREFS_HOME_FIRST_RUN, isHomeFirstRun);
    }

    public static boolean isHomeFirstRun(Context context){
        // Like isFirstRun, it reads true until it is explicitly stored as false.
        return getBoolean(context, PREFS_HOME_FIRST_RUN, true);
    }

    /**
     * Marking the need also stamps the reward-ad time with the current millis before the flag is
     * written. Clearing the need leaves the previous stamp unchanged.
     */
    public static void setIsNeedWatchRewardedAds(Context context, boolean isNeed){
        if (isNeed) {
            setRewardAdLastUpdate(context, System.currentTimeMillis());
        }

        putBoolean(context, PREFS_IS_15_MIN_OVER, isNeed);
    }

    public static boolean isNeedWatchRewardedAds(Context context){
        return getBoolean(context, PREFS_IS_15_MIN_OVER, false);
    }

    public static void setIsTimeOverNotificationShown(Context context, boolean isShown){
        putBoolean(context, PREFS_IS_TIME_OVER_NOTIFICATION_SHOWN, isShown);
    }

    public static boolean isTimeOverNotificationShown(Context context){
        return getBoolean(context, PREFS_IS_TIME_OVER_NOTIFICATION_SHOWN, false);
    }

    public static boolean isActiveAdvancedSettings(Context context) {
        return getBoolean(context, PREFS_FIELD_ISACTIVEADVANCEDSETTINGS, false);
    }
    public static void setIsAdvancedSettings(Context context, final boolean isActiveAdvancedSettings) {
        putBoolean(context, PREFS_FIELD_ISACTIVEADVANCEDSETTINGS, isActiveAdvancedSettings);
    }

    public static void setAutomaticallyConnect(Context context, boolean isAutomaticallyConnect){
        putBoolean(context, PREFS_FIELD_ISAUTOMATICALLYCONNECT, isAutomaticallyConnect);
    }

    public static boolean isAutomaticallyConnect(Context context){
        return getBoolean(context, PREFS_FIELD_ISAUTOMATICALLYCONNECT, false);
    }

    public static void setRunSturtup(Context context, boolean isRunStartup){
        putBoolean(context, PREFS_FIELD_RUNSTARTUP, isRunStartup);
    }

    public static boolean isRunStartup(Context context){
        return getBoolean(context, PREFS_FIELD_RUNSTARTUP, false);
    }

    public static void setAutoServerSelection(Context context, boolean isAutoServerSelection){
        putBoolean(context, PREFS_FIELD_AUTO_SERVER, isAutoServerSelection);
    }

    public static boolean isAutoServerSelection(Context context){
        return getBoolean(context, PREFS_FIELD_AUTO_SERVER, false);
    }

    public static void setLastServerAddress(Context context, String lastServerAddress){
        putString(context, PREFS_FIELD_LAST_ADDRESS, lastServerAddress);
    }

    public static void setLastServerName(Context context, String lastServerName){
        putString(context, PREFS_FIELD_LAST_SERVERNAME, lastServerName);
    }

    public static String getLastServerName(Context context){
        return getString(context, PREFS_FIELD_LAST_SERVERNAME, null);
    }

    public static String getLastAddress(Context context){
        return getString(context, PREFS_FIELD_LAST_ADDRESS, null);
    }

    /**
     * Stores the Gson encoding of the profile's fields.
     */
    public static void saveVPNProfile(Context context, VpnProfile profile){
        // The literal key "vpn_profile" is shared with getVPNProfile. Gson writes the profile's
        // fields reflectively.
        putString(context, "vpn_profile", new Gson().toJson(profile) );
    }

    public static VpnProfile getVPNProfile(Context context) {
        // Falls back to an empty string when nothing is stored. Gson returns null for empty input,
        // so callers get null in that case.
        String json =  getString(context, "vpn_profile", "");
        return new Gson().fromJson(json, VpnProfile.class);
    }

    public static void setAccountActive(Context context, DateTime dateLong){
        // Compares with the current time at the moment of the call. A date one second in the past
        // stores false, and the stored flag is not re-evaluated as time passes.
        boolean activate = dateLong.isAfter(DateTime.now());
        putBoolean(context, PREFS_FIELD_ACCSTATUS, activate);
    }

    public static boolean isAccountActive(Context context){
        return getBoolean(context, PREFS_FIELD_ACCSTATUS, false);
    }

    /** Paid when the profile's end_paid date (ISO) lies ahead; the same flag as isAccountActive. */
    public static void setAccountStatus(Context context, String endPaid){
        DateTime paidDate = Utils.getPaidDate(endPaid);
        // Writes the same key as setAccountActive, so whichever setter ran last decides. A date
        // that Utils.getPaidDate cannot turn into a DateTime (returned as null) stores false.
        putBoolean(context, PREFS_FIELD_ACCSTATUS, paidDate != null && paidDate.isAfterNow());
    }

    public static boolean getAccountStatus(Context context){
        // Reads the same flag as isAccountActive.
        return isAccountActive(context);
    }

    public static void setShouldReconnect(Context context, boolean shouldReconnect){
        putBoolean(context, PREFS_SHOULD_RECONNECT, shouldReconnect);
    }

    public static void setNowRunAutomatically(Context context, boolean runAutomatically){
        putBoolean(context, PREFS_FIELD_NOW_RUN_AUTOMATICALLY, runAutomatically);
    }

    public static boolean isRunAutomaticallyNow(Context context){
        return getBoolean(context, PREFS_FIELD_NOW_RUN_AUTOMATICALLY, false);
    }

    public static void setResendEmailButtonActive(Context context, boolean isActive){
        putBoolean(context, PREFS_RESEND_EMAIL_ACTIVE, isActive);
    }

    public static boolean isResendEmailButtonActive(Context context){
        // Reads true until it is set to false.
        return getBoolean(context, PREFS_RESEND_EMAIL_ACTIVE, true);
    }

    public static void setNeedReconnect(Context context, boolean needReconnect){
        Timber.d("setNeedReconnect: %s", needReconnect);
        putBoolean(context, NEED_RECONNECT, needReconnect);
    }

    public static boolean getNeedReconnect(Context context){
        boolean needReconnect = getBoolean(context, NEED_RECONNECT, false);
        Timber.d("getNeedReconnect: %s", needReconnect);
        return needReconnect;
    }

    public static void setNeedScreenReconnect(Context context, boolean needScreenReconnect){
        putBoolean(context, NEED_SCREEN_RECONNECT, needScreenReconnect);
    }

    public static boolean getNeedScreenReconnect(Context context){
        boolean needScreenReconnect = getBoolean(context, NEED_SCREEN_RECONNECT, false);
        Timber.d("getNeedScreenReconnect: %s", needScreenReconnect);
        return needScreenReconnect;
    }

    public static void setWasConnected(Context context, boolean wasConnected){
        putBoolean(context, WAS_CONNECTED, wasConnected);
    }

    public static boolean wasConnected(Context context){
        return getBoolean(context, WAS_CONNECTED, false);
    }

    public static boolean getIsShowDialogForChinaDevices(Context context){
        // Reads true until it is set to false.
        return getBoolean(context, IS_SHOW_WARNING_DIALOG_FOR_CHINA_DEVICES, true);
    }

    public static void setIsShowDialogForChinaDevices(Context context, boolean isShow){
        putBoolean(context, IS_SHOW_WARNING_DIALOG_FOR_CHINA_DEVICES, isShow);
    }

    public static String getConnectionStatus(Context context) {
        // When nothing is stored, returns the text of R.string.state_disconnected rather than
        // null.
        return getString(context, CONNECTION_STATUS, context.getString(R.string.state_disconnected));
    }

    public static void setConnectionStatus(Context context, String status) {
        putString(context, CONNECTION_STATUS, status);
    }

    public static void setFastestServer(Context context, String serverName){
        Timber.d("setSelectedServer: %s", serverName);
        putString(context, FASTEST_SERVER_NAME, serverName);
    }

    public static String getFastestServer(Context context){
        // Falls back to an empty string, the same value resetToDefault writes.
        return getString(context, FASTEST_SERVER_NAME, "");
    }

    public static void setSelectedServer(Context context, String serverName){
        Timber.d("setSelectedServer: %s", serverName);
        putString(context, SELECTED_SERVER, serverName);
    }

    public static String getSelectedServer(Context context){
        return getString(context, SELECTED_SERVER, "");
    }

    public static void setIsFastest(Context context, boolean isFastest){

        putBoolean(context, IS_FASTEST, isFastest);
    }

    public static boolean isFastest(Context context){
        // Falls back to true, matching resetToDefault and the check in isDefault.
        return getBoolean(context, IS_FASTEST, true);
    }

    public static void setFreeVersion(Context context, boolean buttonClicked) {
        putBoolean(context, BUTTON_TRY_FREE_CLICKED, buttonClicked);
    }

    public static boolean isFreeVersion(Context context) {
        // Falls back to true, so a fresh store reports the free version until
        // setFreeVersion(false) is written.
        return getBoolean(context, BUTTON_TRY_FREE_CLICKED, true);
    }

    public static boolean isFree(Context context){
        // Reads the same stored flag as isFreeVersion.
        return isFreeVersion(context);
    }

    public static void setFreeUserUsername(Context context, String freeUsername) {
        putString(context, FREE_USER_USERNAME, freeUsername);
    }

    public static String getFreeUserUsername(Context context) {
        return getString(context, FREE_USER_USERNAME, null);
    }

    public static void setFreeUserPassword(Context context, String freePassword) {
        putString(context, FREE_USER_PASSWORD, freePassword);
    }

    public static String getFreeUserPassword(Context context) {
        return getString(context, FREE_USER_PASSWORD, null);
    }

    public static void setFreeIpAddress(Context context, String freeIpAddress) {
        putString(context, FREE_IP_ADDRESS, freeIpAddress);
        // Notifies observers only after the address is stored, passing the new String as the
        // value.
        notifyChanged(FREE_IP_ADDRESS, freeIpAddress);
    }

    public static String getFreeIpAddress(Context context) {
        return getString(context, FREE_IP_ADDRESS, "");
    }

    /**
     * Rounds the stored free time down to whole minutes. For example, 125 seconds gives minutes 2
     * and seconds 120; the difference of 5 triggers a write of 120. A value of 120 gives a
     * difference of 0, so nothing is written. A value of -5 gives minutes 0 and seconds 0, so 0 is
     * written.
     */
    public static void trimSeconds(Context context){
        int freeTime = PrefUtils.getFreeUserConnectionTime(context);
        int minutes = freeTime / 60;
        int seconds = minutes * 60;

        if (freeTime - seconds != 0){
            updateFreeConnectionTime(context, seconds);
        }
    }

    /**
     * Clamps negative input to 0. It then marks the cache changed and caches the value before
     * writing it, so getFreeUserConnectionTime returns the new value even before the store
     * reflects it.
     */
    public static void updateFreeConnectionTime(Context context, int timeLeft){
        if (timeLeft < 0){
            timeLeft = 0;
        }
        mIsChanged.set(true);
        mLeftTime.set(timeLeft);
        setFreeUserConnectionTime(context, timeLeft);
    }

    /**
     * Writes only when Utils.isCanUpdateFreeTime allows it or the given IP address differs from
     * the stored one. A null ipAddress never forces a write on its own.
     */
    public static void updateFreeUserConnectionTime(Context context, int timeLeft, String ipAddress) {
        boolean needUpdate = false;
        try {
            // Any exception from the comparison is caught and printed, leaving needUpdate false,
            // so only Utils.isCanUpdateFreeTime decides.
            needUpdate = ipAddress != null && !ipAddress.equals(getFreeIpAddress(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Utils.isCanUpdateFreeTime(context) || needUpdate) {
            // The update time is stamped before the counter is written, on every accepted update.
            setFreeTimeLastUpdate(context, System.currentTimeMillis());

            if (timeLeft < 0) timeLeft = 0;

            mIsChanged.set(true);
            // Stores one less than the clamped input; for example, 120 stores 119. The cache and
            // the store receive the same number.
            mLeftTime.set(timeLeft - 1);
            setFreeUserConnectionTime(context, timeLeft - 1);
        }
    }

    /**
     * Private so that writes go through updateFreeConnectionTime or updateFreeUserConnectionTime,
     * which keep mIsChanged and mLeftTime in step with the store.
     */
    private static void setFreeUserConnectionTime(Context context, int freeUserConnectionTime) {
        putInt(context, FREE_USER_CONNECTION_TIME, freeUserConnectionTime);
    }

    /**
     * mIsChanged is set by every counter update and cleared by the next read. mLeftTime holds the
     * last value written and is also the fallback when the key is unset.
     */
    private static AtomicBoolean mIsChanged = new AtomicBoolean();
    private static AtomicInteger mLeftTime = new AtomicInteger();

    /**
     * The first read after an update returns the cached value and clears the flag; later reads go
     * to the store. For example, after updateFreeConnectionTime(300), the first call returns 300
     * from memory and the next reads 300 back from the store. In a new process with nothing
     * stored, mLeftTime is 0, so the result is 0.
     */
    public static int getFreeUserConnectionTime(Context context) {
        if (mIsChanged.getAndSet(false)){
            return mLeftTime.get();
        } else {
            return getInt(context, FREE_USER_CONNECTION_TIME,  mLeftTime.get());
        }
    }

    public static void setDisconnectEnabled(Context context, boolean isDisconnectEnabled) {
        putBoolean(context, IS_DISCONNECTED_ENABLED, isDisconnectEnabled);
    }

    public static boolean isDisconnectEnabled(Context context) {
        return getBoolean(context, IS_DISCONNECTED_ENABLED, false);
    }

    public static void setIsDisconnected(Context context, boolean isDisconnected){
        putBoolean(context, IS_DISCONNECTED_BY_SCREEN, isDisconnected);
    }

    public static boolean isDisconnected(Context context){
        return getBoolean(context, IS_DISCONNECTED_BY_SCREEN, false);
    }

    public static void setNeedShowFirstRunAd(Context context, boolean needShowAd){
        putBoolean(context, IS_SHOW_FIRST_RUN_AD, needShowAd);
    }

    public static boolean isNeedShowFirstRunAd(Context context){
        return getBoolean(context, IS_SHOW_FIRST_RUN_AD, true);
    }

    public static void setLastTimeFreeVersionApiCheck(Context context, long lastTimeFreeVersionApiCheck){
        putLong(context, LAST_TIME_FREE_VERSION_API_CHECK, lastTimeFreeVersionApiCheck);
    }

    public static long getLastTimeFreeVersionApiCheck(Context context){
        return getLong(context, LAST_TIME_FREE_VERSION_API_CHECK, 0);
    }

    public static void setFreeTimeClick(Context context, long lastUseFreeTime){
        putLong(context, LAST_USE_FREE_TIME, lastUseFreeTime);
    }

    public static long getFreeTimeClick(Context context){
        return getLong(context, LAST_USE_FREE_TIME, 0);
    }

    public static void setFreeTimeLastUpdate(Context context, long time) {
        putLong(context, FREE_TIME_LAST_UPDATE, time);
    }

    public static long getFreeTimeLastUpdate(Context context) {
        return getLong(context, FREE_TIME_LAST_UPDATE, 0);
    }

    public static void setRewardAdLastUpdate(Context context, long time) {
        putLong(context, REWARD_AD_LAST_UPDATE, time);
    }

    public static long getRewardAdLastUpdate(Context context) {
        return getLong(context, REWARD_AD_LAST_UPDATE, 0);
    }

    public static void setGeneratedKeySmokeV2(Context context, String key) {
        putString(context, GENERATED_KEY_SMOKE_V2, key);
    }

    public static String getGeneratedKeySmokeV2(Context context) {
        return getString(context, GENERATED_KEY_SMOKE_V2, null);
    }

    public static void setSmokeV2LastSelectedServer(Context context, String serverName) {
        putString(context, SMOKE_V2_LAST_SELECTED_SERVER, serverName);
    }

    public static String getSmokeV2LastSelectedServer(Context context) {
        return getString(context, SMOKE_V2_LAST_SELECTED_SERVER, null);
    }

    public static void setAllowLocalLAN(Context context, boolean isAllow) {
        putBoolean(context, IS_ALLOW_LOCAL_LAN, isAllow);
    }

    public static boolean isAllowLocalLAN(Context context) {
        return getBoolean(context, IS_ALLOW_LOCAL_LAN, false);
    }

    public static void setReconnectAction(Context context, boolean isReconnect) {
        putBoolean(context, IS_RECONNECT_ACTION, isReconnect);
    }

    public static boolean isReconnectAction(Context context) {
        return getBoolean(context, IS_RECONNECT_ACTION, false);
    }

    public static void setBatterySavingServiceEnabled(Context context, boolean isEnabled) {
        putBoolean(context, IS_BATTERY_SAVING_SERVICE_ENABLED, isEnabled);
    }

    public static boolean isBatterySavingServiceEnabled(Context context) {
        return getBoolean(context, IS_BATTERY_SAVING_SERVICE_ENABLED, false);
    }

    public static void setLastPurchaseReportTime(Context context, long time) {
        putLong(context, LAST_PURCHASE_REPORT_TIME, time);
    }

    public static long getLastPurchaseReportTime(Context context) {
        return getLong(context, LAST_PURCHASE_REPORT_TIME, 0);
    }

    public static void setSmokeV2PortsConfig(Context context, String portsConfig){
        putString(context, SETTING_SMOKE2_PORTS_CONFIG, portsConfig);
    }

    public static String getSmokeV2PortsConfig(Context context){
        // The fallback text comes from the same resource that resetToDefault writes and isDefault
        // compares with.
        return getString(context, SETTING_SMOKE2_PORTS_CONFIG, context.getResources().getString(R.string.smoke2_config_port_default_both));
    }

    public static void setSmokeV2ConnectionAttempts(Context context, String attempts){
        putString(context, SETTING_SMOKE2_CONNECTION_ATTEMPTS, attempts);
    }

    public static String getSmokeV2ConnectionAttempts(Context context){
        // Falls back to "10", the value resetToDefault writes and isDefault checks. The getters
        // below also fall back to their reset values.
        return getString(context, SETTING_SMOKE2_CONNECTION_ATTEMPTS, "10");
    }

    public static void setSmokeV2ConnectionTimeout(Context context, String timeout){
        putString(context, SETTING_SMOKE2_CONNECTION_TIMEOUT, timeout);
    }

    public static String getSmokeV2ConnectionTimeout(Context context){
        return getString(context, SETTING_SMOKE2_CONNECTION_TIMEOUT, "5");
    }

    public static void setSmokeV2ConnectionSimultaneousRequests(Context context, String simRequests){
        putString(context, SETTING_SMOKE2_CONNECTION_SIMULTANEOUS_REQUESTS, simRequests);
    }

    public static String getSmokeV2ConnectionSimultaneousRequests(Context context){
        return getString(context, SETTING_SMOKE2_CONNECTION_SIMULTANEOUS_REQUESTS, "2");
    }

    public static void setSmokeV2HopInterval(Context context, String hopInterval){
        putString(context, SETTING_SMOKE2_HOP_INTERVAL, hopInterval);
    }

    public static String getSmokeV2HopInterval(Context context){
        return getString(context, SETTING_SMOKE2_HOP_INTERVAL, "1800");
    }

    public static void setSmokeV2Mssfix(Context context, String mssfix){
        putString(context, SETTING_SMOKE2_MSSFIX, mssfix);
    }

    public static String getSmokeV2Mssfix(Context context){
        return getString(context, SETTING_SMOKE2_MSSFIX, "1420");
    }

    public static void setSmokeV2TunMtu(Context context, String tunMtu){
        putString(context, SETTING_SMOKE2_TUN_MTU, tunMtu);
    }

    public static String getSmokeV2TunMtu(Context context){
        return getString(context, SETTING_SMOKE2_TUN_MTU, "1420");
    }

    public static void setSmokeV2Txqueuelen(Context context, String txqueuelen){
        putString(context, SETTING_SMOKE2_TXQUEUELEN, txqueuelen);
    }

    public static String getSmokeV2Txqueuelen(Context context){
        return getString(context, SETTING_SMOKE2_TXQUEUELEN, "1000");
    }

    public static void setSmokeV2HopEnabled(Context context, boolean hopEnabled){
        putBoolean(context, SETTING_SMOKE2_HOP_ENABLED, hopEnabled);
    }

    public static boolean isSmokeV2HopEnabled(Context context){
        // Falls back to true; isDefault requires it to be on.
        return getBoolean(context, SETTING_SMOKE2_HOP_ENABLED, true);
    }

    public static void setSmokeV2Verbose(Context context, boolean verboseEnabled){
        putBoolean(context, SETTING_SMOKE2_VERBOSE, verboseEnabled);
    }

    public static boolean isSmokeV2Verbose(Context context){
        // Falls back to false; isDefault requires it to be off.
        return getBoolean(context, SETTING_SMOKE2_VERBOSE, false);
    }

    public static void setSmokeV2AutoRestart(Context context, boolean autoRestartEnabled){
        putBoolean(context, SETTING_SMOKE2_AUTO_RESTART, autoRestartEnabled);
    }

    public static boolean isSmokeV2AutoRestart(Context context){
        // Falls back to true; isDefault requires it to be on.
        return getBoolean(context, SETTING_SMOKE2_AUTO_RESTART, true);
    }

    /**
     * A single static list for the whole process with no synchronization. A registered observer
     * stays referenced until removeObserver is called.
     */
    private static List<ValueObserver> mObservers = new ArrayList<>();

    /**
     * Calls observers in registration order on the caller's thread. If onValueChanged calls
     * addObserver or removeObserver, the list changes during iteration and ArrayList's iterator
     * throws ConcurrentModificationException.
     */
    private static void notifyChanged(String key, Object value) {
        for (ValueObserver observer : mObservers) {
            observer.onValueChanged(key, value);
        }
    }

    public static void addObserver(ValueObserver observer){
        // contains uses equals, so registering an equal observer again is ignored and each
        // observer is notified once per change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public static void removeObserver(ValueObserver observer){
        // Removes the first equal entry; nothing happens if the observer is absent.
        mObservers.remove(observer);
    }

    /**
     * The key is PREF_USE_SSH, PREF_USE_SMOKE, PREF_USE_SMOKE_v2, FREE_IP_ADDRESS, or empty after
     * resetToDefault. The value is a Boolean, a String, or null, to match.
     */
    public interface ValueObserver {
        void onValueChanged(String key, Object value);
    }


}
