package com.jaltatec.wasel.org.spongycastle.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encode and decode byte arrays (typically from binary to 7-bit ASCII
 * encodings).
 */
public interface Encoder
{
    /**
     * Returns the number of bytes written to out, which may differ from length since encoding
     * usually expands the data.
     */
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * Returns the number of bytes written to out after decoding.
     */
    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
