/*
 * Streams a file through MessageDigest in 8 KB chunks, so the whole file is never held in memory.
 */
package com.app.elralio.copter.activitys.camera.youku.uploader;

import com.app.elralio.copter.utils.file.FileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Util {

    /**
     * The MD5 of a file as 32 lower-case hex digits; "" when the file cannot be read.
     */
    public static String getFileMD5(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking and %02x give exactly two digits per byte with a leading zero, e.g. byte
                // -1 gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // in is still null here when the failure came before the stream opened.
            FileUtils.safeClose(in);
        }
    }
}
