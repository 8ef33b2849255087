/*
 * Stand-in for the TUN device, second half: the ParcelFileDescriptor that ShadowTunBuilder hands
 * out gives the UDP socket's own descriptor, so the service's FileInputStream/FileOutputStream
 * read and write whole packets on it; closing it closes the socket.
 */
package com.belnevo.vpnrkstore.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    static final Map<ParcelFileDescriptor, DatagramChannel> channels = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor self;

    @Implementation
    @Override protected FileDescriptor getFileDescriptor() {
        DatagramChannel c = channels.get(self);
        if (c == null) return super.getFileDescriptor();
        try {
            Field fd = c.getClass().getDeclaredField("fd");  // needs --add-opens java.base/sun.nio.ch
            fd.setAccessible(true);
            return (FileDescriptor) fd.get(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override protected void close() throws IOException {
        DatagramChannel c = channels.remove(self);
        if (c != null) c.close();
        super.close();
    }
}
