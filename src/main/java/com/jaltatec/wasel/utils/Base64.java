package com.jaltatec.wasel.utils;

/** Decodes the Base64 fields of the server's replies (certificate, SSH key). */
public class Base64 {
    private Base64() {
    }

    public static byte[] decode(String data) {
        // DEFAULT accepts line breaks. Malformed input throws IllegalArgumentException.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
