/*
 * Declares RSA signing, interface-address lookup and descriptor closing, all done in native code;
 * the static block loads stlport_shared and then opvpnutil when the class is first initialised.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import java.security.InvalidKeyException;

public class NativeUtils {
    public static native byte[] rsasign (byte[] input,int pkey) throws InvalidKeyException;
    public static native String[] getIfconfig() throws IllegalArgumentException;
    static native void jniclose(int fdint);

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("opvpnutil");
    }
}
