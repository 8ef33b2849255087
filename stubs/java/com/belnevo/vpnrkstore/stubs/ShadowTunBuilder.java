/*
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder.establish(). The
 * descriptor it hands back is one end of a connected loopback UDP pair (one datagram = one IPv4
 * packet); the run holds the other end in {@link #peer} and writes and reads raw packets there.
 */
package com.belnevo.vpnrkstore.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    /** The run's end of the TUN. */
    public static volatile DatagramChannel peer;

    @RealObject private VpnService.Builder self;

    // The real ones parse with Android's InetAddress.parseNumericAddress, which the JVM lacks;
    // the stand-in device takes any address.
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return self; }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return self; }

    @Implementation protected VpnService.Builder addDnsServer(String address) { return self; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel p = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        tun.connect(p.getLocalAddress());
        p.connect(tun.getLocalAddress());
        File f = File.createTempFile("tun", null);
        f.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        ShadowTunDescriptor.channels.put(pfd, tun);
        peer = p;
        return pfd;
    }
}
