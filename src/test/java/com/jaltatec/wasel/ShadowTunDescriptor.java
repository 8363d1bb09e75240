package com.jaltatec.wasel;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * detachFd (SmokeV2VpnService hands the tun to the native side with it) takes the raw descriptor
 * through Android's FileDescriptor owner API, which the JVM lacks: here the JVM's own field is read
 * and cleared, and its cleanup unregistered, so Java no longer closes it (the cleanup would close
 * the number once the descriptor is collected, by then perhaps another socket's).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor descriptor = getFileDescriptor();
        // The JVM's private descriptor field. Reflection on it needs java.io to be open to this
        // code.
        Field raw = FileDescriptor.class.getDeclaredField("fd");
        raw.setAccessible(true);
        int fd = raw.getInt(descriptor);
        // Cleared so that closing the ParcelFileDescriptor later does not close the number now
        // owned by the native side.
        raw.setInt(descriptor, -1);
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(descriptor);
        // From here the caller alone owns the descriptor number.
        return fd;
    }
}
