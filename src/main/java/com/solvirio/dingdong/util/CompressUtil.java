/*
 * Wraps java.util.zip in two static helpers. compress deflates a whole array in one pass.
 * decompress inflates it back, or returns the input unchanged when it is not valid zlib. Each call
 * makes and ends its own Deflater or Inflater, so calls share no state.
 */
package com.solvirio.dingdong.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** zlib, for message bodies sent behind the {"z":1} marker. */
public final class CompressUtil {

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // deflate fills at most 4096 bytes per call, and finish makes the loop run until all
        // output is drained.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end frees the native zlib memory at once rather than leaving it to garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /** The inflated data, or the data as it is when it is not zlib. */
    public static byte[] decompress(byte[] data) {
        if (data == null) return null;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // With no output and more input or a preset dictionary needed, the loop could
                // never finish. Truncated or dictionary-based data therefore returns whatever was
                // inflated so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // The caller gets its own array back, so a body that was never compressed passes
            // through as it is.
            return data;
        } finally {
            inflater.end();
        }
    }
}
