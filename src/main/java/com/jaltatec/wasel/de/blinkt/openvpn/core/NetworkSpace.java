/*
 * Turns a list of IPv4 and IPv6 networks, each flagged included or excluded, into the routes to
 * install. addIP, addIPSplit and addIPv6 append to one list and keep duplicates. getPositiveIPList
 * halves each included network until no excluded network lies strictly inside a piece, and drops
 * any piece equal to an excluded network. ipAddress stores every network as a BigInteger with its
 * host bits cleared, so both address families use the same shift arithmetic.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A set of networks, each either routed through the tunnel (included) or kept out of it
 * (excluded). A more specific network wins over a wider one, as in a routing table.
 */
public class NetworkSpace {
    private final List<ipAddress> mIPs = new ArrayList<>();

    public void addIP(CIDRIP ip, boolean include) {
        mIPs.add(new ipAddress(ip, include));
    }

    /** Adds the network as its two halves, so it is more specific than a route of the same size. */
    public void addIPSplit(CIDRIP ip, boolean include) {
        ipAddress net = new ipAddress(ip, include);
        mIPs.add(net.firstHalf());
        mIPs.add(net.secondHalf());
    }

    public void addIPv6(Inet6Address address, int mask, boolean included) {
        mIPs.add(new ipAddress(address, mask, included));
    }

    public void clear() {
        mIPs.clear();
    }

    /**
     * Returns a new list in insertion order, duplicates included.
     */
    public Collection<ipAddress> getNetworks(boolean included) {
        List<ipAddress> networks = new ArrayList<>();
        for (ipAddress ip : mIPs) {
            if (ip.included == included) networks.add(ip);
        }
        return networks;
    }

    /**
     * The included networks with every more specific excluded network cut out of them: the routes
     * to give the tun.
     */
    public Collection<ipAddress> getPositiveIPList() {
        // The excluded networks are gathered once and shared by every cutOut call.
        List<ipAddress> excluded = new ArrayList<>(getNetworks(false));
        List<ipAddress> positive = new ArrayList<>();
        for (ipAddress net : getNetworks(true)) {
            cutOut(net, excluded, positive);
        }
        return positive;
    }

    private static void cutOut(ipAddress net, List<ipAddress> excluded, List<ipAddress> out) {
        boolean overlaps = false;
        for (ipAddress ex : excluded) {
            // An excluded network wider than the piece is not contained by it, so the piece stays;
            // containsNet is false across address families.
            if (net.containsNet(ex)) {
                // containsNet needs the other mask to be at least as long, so an equal mask here
                // means the very same network, and the piece is dropped.
                if (ex.networkMask == net.networkMask) return;
                overlaps = true;
            }
        }
        if (!overlaps) {
            out.add(net);
            return;
        }
        cutOut(net.firstHalf(), excluded, out);
        cutOut(net.secondHalf(), excluded, out);
    }

    /** The networks of the device's current default network, as "address/length". */
    public static Vector<String> getLocalNetworks(Context context, boolean ipv6) {
        Vector<String> nets = new Vector<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        // With no active network, or no link properties for it, the result is an empty list.
        if (properties == null) return nets;
        for (LinkAddress linkAddress : properties.getLinkAddresses()) {
            InetAddress address = linkAddress.getAddress();
            if (address instanceof Inet4Address && !ipv6) {
                CIDRIP net = new CIDRIP(address.getHostAddress(), linkAddress.getPrefixLength());
                net.normalise();
                nets.add(net.toString());
            } else if (address instanceof Inet6Address && ipv6) {
                nets.add(new ipAddress((Inet6Address) address, linkAddress.getPrefixLength(), true).toString());
            }
        }
        return nets;
    }

    public static class ipAddress {
        public final int networkMask;
        private final BigInteger netAddress;
        private final boolean included;
        private final boolean isV4;

        public ipAddress(CIDRIP ip, boolean include) {
            this(BigInteger.valueOf(ip.getInt()), ip.len, include, true);
        }

        ipAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, include, false);
        }

        private ipAddress(BigInteger address, int mask, boolean include, boolean v4) {
            networkMask = mask;
            included = include;
            isV4 = v4;
            int hostBits = bits() - mask;
            netAddress = address.shiftRight(hostBits).shiftLeft(hostBits);
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        ipAddress firstHalf() {
            return new ipAddress(netAddress, networkMask + 1, included, isV4);
        }

        ipAddress secondHalf() {
            return new ipAddress(netAddress.setBit(bits() - networkMask - 1), networkMask + 1, included, isV4);
        }

        /** True when the other network lies inside this one (or is the same). */
        public boolean containsNet(ipAddress other) {
            if (isV4 != other.isV4 || other.networkMask < networkMask) return false;
            int hostBits = bits() - networkMask;
            return netAddress.shiftRight(hostBits).equals(other.netAddress.shiftRight(hostBits));
        }

        public String getIPv4Address() {
            // An IPv4 value sits in the low 32 bits of the long, so its four bytes are read by
            // shifting.
            long ip = netAddress.longValue();
            return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
        }

        public String getIPv6Address() {
            // toByteArray drops leading zero bytes and may add a sign byte, so the last 16 bytes
            // at most are copied right-aligned into a zeroed 16-byte array.
            byte[] raw = netAddress.toByteArray();
            byte[] address = new byte[16];
            int copy = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - copy, address, 16 - copy, copy);
            try {
                return InetAddress.getByAddress(address).getHostAddress();
            } catch (UnknownHostException e) {
                // getByAddress only rejects an array of the wrong length, which a 16-byte array
                // never is.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }
}
