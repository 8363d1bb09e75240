package com.jaltatec.smoke2library;

/*
SmokeOptions class with required and optional fields
to describe smoke-client options.

For the basic setting require only `key` and `remote_key` additional
fields:
 1) `udp_remote_hosts`
 2) `tcp_remote_hosts`
 3) `excluded_route`
 4) `dns_list`
must also be set.
 */
@SuppressWarnings("unused")
public class SmokeOptions {
    // Required, basic configuration settings.
    public String key = "";                        // Required, private tunnel key.
    public String remote_key = "";                 // Required, server tunnel key.
    public String excluded_route = "";             // Required, ip without network allocation - ip/mask.

    public enum SmokeTransportMode {
        UDP,
        TCP,
        HYBRID
    }

    /**
     * One remote endpoint with an inclusive-looking port range; the constructor does not check
     * that first_port is not above last_port.
     */
    public static class RemoteHost {
        public String ip;                   // IP address of remote host
        public int first_port;              // start port of range
        public int last_port;               // end port of range

        // Required remote addresses, which are used for transport connections.
        public RemoteHost(String ip, int first_port, int last_port) {
            this.ip = ip;
            this.first_port = first_port;
            this.last_port = last_port;
        }

        @Override
        public String toString() {
            return "{" +
                    "ip: " + ip +
                    ", first_port: " + first_port +
                    ", last_port: " + last_port +
                    " }";
        }
    }
    /**
     * No default value, so these stay null until the caller assigns them.
     */
    public RemoteHost[] udp_remote_hosts;   // Required addresses for udp transport.
    public RemoteHost[] tcp_remote_hosts;   // Required addresses for tcp transport.

    public String[] dns_list;               // Required DNS list.


    // Optional settings.
    public int establish_connection_attempts = 10;
    public int establish_connection_timeout = 5;
    public int establish_connection_simultaneous_requests = 2;
    public int connection_lost_timeout = 10;

    public int hop_interval = 1800;
    public boolean hop_enabled = true;
    /**
     * HYBRID is the default; App also seeds the stored transport preference with "Hybrid" when it
     * is empty.
     */
    public SmokeTransportMode transport_mode = SmokeTransportMode.HYBRID;                   // (Optional) UDP|TCP|HYBRID
    public boolean use_tcp_trick = true;

    public int mssfix = 1420;                                               // (Optional) Alligment packet size to MTU.
    public int tun_mtu = 1420;                                              // (Optional) TUN device MTU.
    public int txqueuelen = 1000;                                           // (Optional) TUN device txqueue length.

    /**
     * Left null unless the caller supplies a listener for status changes.
     */
    public SmokeStatus status_callback;

    public boolean verbose = false;                                         // (Optional) The more verbose logging.
    public String log_path = "";                                            // (Optional) Smoke log path.
    public String nonce_folder = "";

    public boolean auto_restart = true;


    // Helper function to convert remote hosts into string.
    private String remoteHostsToString(RemoteHost[] remote_hosts) {
        StringBuilder builder = new StringBuilder();
        // Throws NullPointerException when the array is null, so toString() fails unless both host
        // arrays are set.
        for (int i = 0; i < remote_hosts.length; ++i) {
            // The separator goes before every element but the first, so one host gives "{...}"
            // with no comma and an empty array gives "".
            if (i > 0) {
                builder.append(", ");
                builder.append(remote_hosts[i].toString());
            } else {
                builder.append(remote_hosts[i].toString());
            }
        }
        return builder.toString();
    }

    // Helper function to convert dns list into string.
    private String dnsListToString(String[] dns_list) {
        StringBuilder builder = new StringBuilder();
        // Throws NullPointerException when dns_list is null; an empty list yields "".
        for (int i = 0; i < dns_list.length; ++i) {
            if (i > 0) {
                builder.append(", ");
                builder.append(dns_list[i]);
            } else {
                builder.append(dns_list[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Callback interface through which status codes are reported as plain ints.
     */
    public interface SmokeStatus {
        void SmokeStatusChanged(int status);
    }

    // Convert Smoke opions into String.
    @Override
    public String toString() {
        // Every required array must be non-null here, and transport_mode must not be null because
        // name() is called on it.
        return ("{\n" +
                "key: " + key + ", \n" +
                "remote_key: " + remote_key + ", \n" +
                "excluded_route: " + excluded_route + ", \n" +
                "udp_remote_hosts: [" + remoteHostsToString(udp_remote_hosts) + "], \n" +
                "tcp_remote_hosts: [" + remoteHostsToString(tcp_remote_hosts) + "], \n" +
                "dns_list: [" + dnsListToString(dns_list) + "], \n" +
                "establish_connection_attempts: " + establish_connection_attempts + ", \n" +
                "establish_connection_timeout: " + establish_connection_timeout + ", \n" +
                "establish_connection_simultaneous_requests: " + establish_connection_simultaneous_requests + ", \n" +
                "connection_lost_timeout: " + connection_lost_timeout + ", \n" +
                "hop_interval: " + hop_interval + ", \n" +
                "hop_enabled: " + hop_enabled + ", \n" +
                "transport_mode: " + transport_mode.name() + ", \n" +
                "use_tcp_trick: " + use_tcp_trick + ", \n" +
                "mssfix: " + mssfix + ", \n" +
                "tun_mtu: " + tun_mtu + ", \n" +
                "txqueuelen: " + txqueuelen + ", \n" +
                "verbose: " + verbose + ", \n" +
                "log_path: " + log_path + ", \n" +
                "nonce_folder: " + nonce_folder + ", \n" +
                "auto_restart: " + auto_restart + " \n" +
                "}");
    }
}
