package com.jaltatec.wasel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Test stand-in for the tun device: establish() gives the descriptor of a plain temporary file.
 * The builder's string overloads parse with Android's InetAddress.parseNumericAddress, which the
 * JVM lacks, so they go to the InetAddress overloads.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // A numeric literal is parsed by getByName without a DNS lookup; a host name would be
        // resolved.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each establish() gets its own new file. deleteOnExit removes it when the JVM ends, not
        // when the tunnel closes.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        // Read-write, so the tunnel can both read and write the descriptor.
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
