/*
 * Static source of the app's constants and of the URLs built from the primary anchor address.
 * setAppContext must run first, because the version code, the default URL and every URL built on
 * getInfoHost read the stored context. API paths are relative and use %s placeholders for
 * String.format. Action names are the application id joined to a suffix, so they stay unique to
 * this app.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;

/**
 * The app's fixed values: broadcast action names, extras, the API paths (relative to the primary
 * anchor, see network/DynamicEndpoint), the platform name and the product ids.
 */
public final class Settings {

    private static final String APPLICATION_ID = "com.jaltatec.wasel";

    private static Context sContext;

    private Settings() {
    }

    public static void setAppContext(Context context) {
        // The application context is kept rather than the caller's, so this static field holds on
        // to no activity.
        sContext = context.getApplicationContext();
    }

    public static String getApplicationId() {
        return APPLICATION_ID;
    }

    public static int getVersionCode() {
        try {
            // versionCode is the package's integer version; a package name the manager cannot find
            // gives 0.
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getPlatformName() {
        return "android";
    }

    public static String getTempSaveDirName() {
        return "temp_save";
    }

    public static String getPurchasesKey() {
        // No store key is shipped: billing answers unpaid without one.
        return null;
    }

    /**
     * This is also the SKU of Pricing.ACCESS_30_DAYS_FREE.
     */
    public static String getSubscribtionId30DaysFree() {
        return "com.vpnpremium.waselpro.access_day_31";
    }

    /**
     * These are fixed answers: the trial time is always checked, and DNS never is.
     */
    public static boolean isNeedCheckTrialTime() {
        return true;
    }

    public static boolean isNeedCheckDNS() {
        return false;
    }

    // Hosts and web pages: all of them live on the primary anchor.

    public static String getUrlDefault() {
        // The first entry of the anchors array resource; reordering that array changes the
        // default.
        return sContext.getResources().getStringArray(R.array.anchors)[0];
    }

    public static String getUrlTemplate() {
        return "https://%s";
    }

    public static String getInfoHost() {
        return String.format(getUrlTemplate(), ParentServerTable.getInstance().getPrimaryAddress(sContext)) + "/";
    }

    public static String getUrlSiteHome() {
        return getInfoHost();
    }

    public static String getUrlRegistration() {
        return getInfoHost() + "register/";
    }

    public static String getChatSupportUrl() {
        return getInfoHost() + "support/chat/";
    }

    public static String getSupportEmail() {
        return "support@vpn-service.example";
    }

    public static String getUrlAuth() {
        // Two placeholders, username then password, are filled in order by String.format and sent
        // in the query string.
        return "/api/mobile_login/?username=%s&password=%s";
    }

    public static String getUrlProfile() {
        return "/en/api/user_profile/";
    }

    public static String getUrlGetServers() {
        return "/en/api/servers_info/";
    }

    public static String getUrlGetSSHServers() {
        // The same path as getUrlGetServers, with ssh=1 added.
        return "/en/api/servers_info/?ssh=1";
    }

    public static String getUrlConnect() {
        // The %s takes the name; the path carries its own API version segment.
        return "/en/api/use_vpn/version_1_7/?name=%s";
    }

    public static String getUrlFlush() {
        return "/en/api/flush_me/?username=%s";
    }

    public static String getUrlVerifyPurchase() {
        return "/backend/verify_payment/";
    }

    public static String getUrlResendActivationEmail() {
        return "/backend/resend_activation_link/";
    }

    public static String getUrlRegisterNewProfile() {
        return "/backend/registration/";
    }

    // Broadcast actions and extras.

    private static String action(String name) {
        // For example, START_SERVICE becomes the application id, a dot, then START_SERVICE.
        return getApplicationId() + "." + name;
    }

    public static String getExtraConnectionStatus() {
        return "connection_status";
    }

    public static String getActionStartService() {
        return action("START_SERVICE");
    }

    public static String getActionStartServiceSticky() {
        return action("START_SERVICE_STICKY");
    }

    public static String getActionAlwaysShowNotification() {
        return action("ALWAYS_SHOW_NOTIFICATION");
    }

    public static String getActionDisconnectVpn() {
        return action("DISCONNECT_VPN");
    }

    public static String getActionConnectVpn() {
        return action("CONNECT_VPN");
    }

    public static String getActionStopVpn() {
        return action("STOP_VPN");
    }

    public static String getActionStopService() {
        return action("STOP_SERVICE");
    }

    public static String getActionPauseVpn() {
        return action("PAUSE_VPN");
    }

    public static String getActionResumeVpn() {
        return action("RESUME_VPN");
    }

    public static String getActionVpnStatus() {
        return action("VPN_STATUS");
    }

    public static String getActionServiceResponse() {
        return action("SERVICE_RESPONSE");
    }

    public static String getActionUpdateViews() {
        return action("UPDATE_VIEWS");
    }

    public static String getActionStartCount() {
        return action("START_COUNT");
    }

    public static String getActionStopCount() {
        return action("STOP_COUNT");
    }

    public static String getActionStartCountService() {
        // The returned action ends in START_NO_COUNT, and receivers compare against that string.
        return action("START_NO_COUNT");
    }

    public static String getActionLoadTime() {
        return action("LOAD_FREE_TIME");
    }

    public static String getActionAlarmEnableResendEmail() {
        return action("ALARM_ENABLE_RESEND_EMAIL");
    }
}
