/*
 * Collects an input stream into a byte array in reads of up to 4096 bytes, closing the stream
 * whether reading ends or fails.
 */
package com.app.elralio.copter.utils.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFullBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read throws; an error while closing is only
            // printed.
            FileUtils.safeClose(in);
        }
    }
}
