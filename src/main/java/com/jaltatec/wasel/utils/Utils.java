package com.jaltatec.wasel.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/**
 * Static helpers shared by the screens, services and tables.
 */
public final class Utils {

    /**
     * Shared by getGmtStamp and formatGmt. Stamps already stored in this pattern may no longer
     * parse if it changes, and formatGmt then shows them raw.
     */
    private static final String GMT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Alternates the free users' offer between the 30-day subscription and an ad. */
    private static boolean sOfferFree30Days;

    private Utils() {
    }

    /**
     * Work done on the default Realm by executeRealm and executeSyncRealm.
     */
    public interface RealmCall<T> {
        T call(Realm realm);
    }

    /**
     * The current time in GMT, as the logs table stores it.
     */
    public static String getGmtStamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII on any device locale, so the stamp always parses back.
        SimpleDateFormat format = new SimpleDateFormat(GMT_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * A stamp written by getGmtStamp, shown in the device's time zone; a stamp that can't be read
     * is shown as it is.
     */
    public static String formatGmt(String gmtStamp) {
        // Stops a null from reaching parse, which would throw.
        if (gmtStamp == null) {
            return "";
        }
        // Parsed as GMT but formatted with no time zone set, so in the device's default zone. For
        // example, 12:00:00 GMT shows as 15:00:00 on a device at GMT+3.
        SimpleDateFormat gmt = new SimpleDateFormat(GMT_PATTERN, Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = gmt.parse(gmtStamp);
            return new SimpleDateFormat(GMT_PATTERN, Locale.US).format(date);
        } catch (ParseException e) {
            return gmtStamp;
        }
    }

    /**
     * The profile's end_paid date (ISO, e.g. 2030-01-31T12:00:00), or null when it is missing or
     * can't be read.
     */
    public static DateTime getPaidDate(String paidDate) {
        // Null and "" give null without trying the parser.
        if (TextUtils.isEmpty(paidDate)) {
            return null;
        }
        try {
            // When the text has no offset, Joda reads the time in the device's default zone. Text
            // it can't read throws IllegalArgumentException.
            return ISODateTimeFormat.dateTimeParser().parseDateTime(paidDate);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * True when the given time lies on an earlier calendar day than today.
     */
    public static boolean isDayPast(long timeMillis) {
        // Compares calendar fields in the device's zone, not elapsed time. 23:59 yesterday is past
        // even a minute later. A time later today, or in the future, is not past.
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        // The year is compared first because DAY_OF_YEAR restarts each January. The last day of a
        // year is past on the first day of the next one.
        return then.get(Calendar.YEAR) < now.get(Calendar.YEAR)
                || then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when at least 24 hours lie between the two times.
     */
    public static boolean is24HAfter(long fromMillis, long toMillis) {
        // Exactly 24 hours counts. If toMillis is before fromMillis, the result is false.
        return toMillis - fromMillis >= TimeUnit.HOURS.toMillis(24);
    }

    /**
     * The free time rounded down to whole minutes, in seconds: 125 becomes 120.
     */
    public static int getTrimSecondsOfFreeTime(int seconds) {
        // Integer division truncates toward zero, so a negative count rounds up instead: -125
        // becomes -120.
        return seconds / 60 * 60;
    }

    /**
     * Seconds as hours and minutes, e.g. 3720 becomes "01:02".
     */
    public static String secondsToLabel(int seconds) {
        // A negative count shows as "00:00". Hours do not wrap at 24: 90000 becomes "25:00", and
        // 360000 becomes "100:00".
        int minutes = Math.max(seconds, 0) / 60;
        return leadingZero(minutes / 60) + ":" + leadingZero(minutes % 60);
    }

    public static String leadingZero(int value) {
        // %02d only pads to two digits, so -5 gives "-5" and 123 gives "123".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Adds the given addresses or networks to an OpenVPN excluded-routes string (entries separated
     * by newlines).
     */
    public static String addExcludedRoutes(String excludedRoutes, List<String> ips) {
        // A null or blank start gives no leading newline. For example, "A" with ["B", " C "] gives
        // "A\nB\nC".
        StringBuilder routes = new StringBuilder(excludedRoutes == null ? "" : excludedRoutes.trim());
        for (String ip : ips) {
            // A newline goes only between entries, never at the end.
            if (routes.length() > 0) {
                routes.append('\n');
            }
            routes.append(ip.trim());
        }
        return routes.toString();
    }

    /**
     * An IPv4 address as an int, first byte highest.
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Needs at least four bytes; later ones are ignored. The 0xff masks stop Java's signed
        // bytes from sign-extending into the higher bytes. {0x80, 0, 0, 1} gives 0x80000001, which
        // is a negative int.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public static byte[] intToByteArray(int value) {
        // The inverse of byteArrayToInt. The casts keep each shifted value's low 8 bits.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * A reply worth reading: 200, or a redirect that is then requested again.
     */
    public static boolean isResponseCodeValid(int code) {
        // Any other code, including other 2xx codes and 307/308, counts as not valid.
        return code == 200 || code == 301 || code == 302 || code == 303;
    }

    /**
     * Runs a read on the default Realm. Query results stay readable after it returns.
     */
    public static <T> T executeRealm(RealmCall<T> call) {
        // A new reference on each call, closed in finally, so the instance is released even when
        // the call throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            return call.call(realm);
        } finally {
            realm.close();
        }
    }

    /**
     * Runs a write on the default Realm in one transaction, committed before it returns.
     */
    public static <T> T executeSyncRealm(RealmCall<T> call) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // A one-element array, because the lambda can only capture effectively final locals.
            // If the call throws, executeTransaction cancels the transaction and the exception
            // passes on.
            Object[] result = new Object[1];
            realm.executeTransaction(r -> result[0] = call.call(r));
            @SuppressWarnings("unchecked")
            T value = (T) result[0];
            return value;
        } finally {
            realm.close();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used so the keyboard still hides.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getStatusBarHeight(Activity activity) {
        // The framework's own dimension, looked up by name. If it does not exist, getIdentifier
        // returns 0 and so does this method.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The free time is a daily allowance: the stored counter takes a new value once per day.
     */
    public static boolean isCanUpdateFreeTime(Context context) {
        return isDayPast(PrefUtils.getFreeTimeLastUpdate(context));
    }

    /**
     * The offer shown to a free user: a pending rate or share prompt first, otherwise the 30-day
     * subscription and an ad in turn.
     */
    public static Action decideAction() {
        Action proShareRate = decideProShareRate();
        if (proShareRate != null) {
            return proShareRate;
        }
        // Flipped before it is read, so the first offer in a process is FREE_30_DAYS, then ADS,
        // and so on. The flag is not saved, so a new process starts again with FREE_30_DAYS. A
        // rate or share prompt returned above leaves the flag as it is.
        sOfferFree30Days = !sOfferFree30Days;
        return sOfferFree30Days ? Action.FREE_30_DAYS : Action.ADS;
    }

    /**
     * A rate or share prompt that its alarm asked to repeat, or null.
     */
    public static Action decideProShareRate() {
        Context context = App.getAppContext();
        // The rate prompt comes before share when both are pending. It is offered only while it
        // has not been shown.
        if (PrefUtils.isNeedRepeateRateDialog(context) && !PrefUtils.isRateDialogWasShown(context)) {
            return Action.RATE;
        }
        if (PrefUtils.isNeedRepeateShareDialog(context)) {
            return Action.SHARE;
        }
        return null;
    }

    /**
     * The prompt for a paid user, or null.
     */
    public static Action decideProAction() {
        // Paid users get only the rate and share prompts, never the 30-day offer or an ad.
        return decideProShareRate();
    }

    /**
     * The notification small icon for a VPN state.
     */
    @DrawableRes
    public static int getIconByConnectionStatus(VpnStatus.ConnectionStatus status) {
        // Every other state, and null, gets the disconnected icon. Keep these branches in step
        // with getIconColorByConnectionStatus.
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            return R.drawable.ic_notification_connected;
        }
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            return R.drawable.ic_notification_connecting;
        }
        return R.drawable.ic_notification_disconnected;
    }

    /**
     * The notification accent colour for a VPN state.
     */
    @ColorRes
    public static int getIconColorByConnectionStatus(VpnStatus.ConnectionStatus status) {
        // Same state groups as getIconByConnectionStatus, so the icon and its colour always match.
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            return R.color.notification_connected;
        }
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            return R.color.notification_connecting;
        }
        return R.color.notification_disconnected;
    }
}
