/*
 * Small static helpers: an SDK check, a lookup of the device's own non-loopback address, and a
 * touch listener. The listener feeds a GestureDetector and turns qualifying horizontal flings into
 * swipe callbacks that subclasses override.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device and view helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The first address of the device's network interfaces that is not a loopback address, IPv4
     * or IPv6 (without its zone) as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // getNetworkInterfaces can return null, which makes Collections.list throw; the catch
            // below turns that, and any socket error, into "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    // The first address of the requested family, in enumeration order, wins;
                    // addresses of the other family are skipped.
                    if (useIPv4 && isIPv4) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && !isIPv4) {
                        String host = address.getHostAddress();
                        int zone = host.indexOf('%');
                        // For example, fe80::1%wlan0 becomes FE80::1: the zone after % is cut off
                        // and the hex digits are upper-cased.
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Turns horizontal flings on a view into onSwipeLeft and onSwipeRight calls.
     */
    public static class OnSwipeTouchListener implements View.OnTouchListener {

        /**
         * Distance is in pixels along x, and velocity in pixels per second, as GestureDetector
         * reports them.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        private final GestureDetector mGestureDetector;

        public OnSwipeTouchListener(Context context) {
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event makes onTouch return true for it, so the view keeps
                    // getting the moves and the up from which a fling is detected.
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // With no starting event there is no distance to measure, so the fling is left
                    // unhandled.
                    if (e1 == null) {
                        return false;
                    }
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // The fling must be mostly horizontal, long enough and fast enough: dx -150,
                    // dy 40, velocityX -800 gives onSwipeLeft, while dx 80 gives nothing.
                    if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (dx > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }
    }
}
