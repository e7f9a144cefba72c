/*
 * Reads and writes whole text files as UTF-8. Writing reports failure as false, while reading
 * throws IOException and closes the stream it reads.
 */
package com.jd.lib.link.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** Writes content to path as UTF-8, replacing the file; false on failure. */
    public static boolean writeFile(String content, String path) {
        // FileOutputStream truncates an existing file, so old content is replaced, not appended
        // to.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readFile(String path) throws IOException {
        // readStream closes this FileInputStream, and a missing file throws FileNotFoundException
        // from here.
        return readStream(new FileInputStream(new File(path)));
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte characters whole even when they span two
            // 4096-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
