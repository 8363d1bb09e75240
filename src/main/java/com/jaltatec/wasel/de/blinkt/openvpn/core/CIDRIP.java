package com.jaltatec.wasel.de.blinkt.openvpn.core;

import java.util.Locale;

/**
 * An IPv4 address with a prefix length, e.g. 10.8.0.2/24.
 */
public class CIDRIP {
    public String mIp;
    public int len;

    /** The mask is a dotted netmask; a mask that is not contiguous gives length 32. */
    public CIDRIP(String ip, String mask) {
        mIp = ip;
        long hostBits = ~getInt(mask) & 0xffffffffL;
        len = (hostBits & (hostBits + 1)) == 0 ? 32 - Long.bitCount(hostBits) : 32;
    }

    public CIDRIP(String address, int prefixLength) {
        mIp = address;
        len = prefixLength;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    /** Clears the host bits; true when any was set. */
    public boolean normalise() {
        long ip = getInt(mIp);
        // With len 0 the long shift by 32 keeps the high bits, and masking then leaves 0, so any
        // address becomes 0.0.0.0.
        long network = ip & (0xffffffffL << (32 - len)) & 0xffffffffL;
        if (network == ip) return false;
        mIp = String.format(Locale.US, "%d.%d.%d.%d", (network >> 24) & 0xff, (network >> 16) & 0xff,
                (network >> 8) & 0xff, network & 0xff);
        return true;
    }

    public long getInt() {
        return getInt(mIp);
    }

    public static long getInt(String ipaddr) {
        String[] parts = ipaddr.split("\\.");
        long ip = 0;
        for (String part : parts) {
            ip = (ip << 8) + Long.parseLong(part);
        }
        return ip;
    }
}
