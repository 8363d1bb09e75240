package com.jaltatec.smoke2library;

import android.net.VpnService;

@SuppressWarnings ({"unused", "ALL"})
public abstract class SmokeV2 extends VpnService {
    // Static, so it is shared by every instance and survives between service starts within the
    // process.
    public static SmokeOptions options;

    static {
        // Loads the native library once when the class is first used; a missing library fails here
        // with UnsatisfiedLinkError before any native method can run.
        System.loadLibrary("smokeV2");
    }

    public static native String GenerateKey();

    // Implemented in native code, which calls back into the abstract hooks below.
    public native void StartSmoke(SmokeOptions options);

    public native void StopSmoke();

    /**
     * A hook method that allows the child VpnService to provide a Builder for
     * establishing the underlying VPN interface.
     *
     * @param ip            IPv4 address which represent the virtual network interface
     * @param excludedRoute networks kept out of the VPN, as ip/mask entries
     * @param mtu           MTU of the virtual network interface
     * @return The file descriptor of the underlying VPN interface or -1 in
     * case of errors.
     */
    public abstract int establishTunnel(String ip, String excludedRoute, int mtu);

    /**
     * A hook method that allows the child VpnService to exclude a socket
     * from the VPN enabled connection. If excluded from the VPN the respective
     * socket will use the default network, instead of the VPN.
     *
     * @param socket the file descriptor representing the socket that should be excluded from the VPN
     */
    public abstract void protectSocket(int socket);

    // Receives log messages from the native library.
    public abstract void smokeV2Log(String msg);
}
