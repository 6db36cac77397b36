package com.app.elralio.copter.utils.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File copying, writing and closing.
 */
public class FileUtils {

    /**
     * Copies src to dst, replacing dst and creating its folder when needed.
     */
    public static void copy(File src, File dst) throws IOException {
        // The folder is made before the stream opens, since FileOutputStream cannot create a
        // missing parent.
        makeParentDirs(dst);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            // Both streams close in finally, even when a read or write throws. safeClose skips one
            // that never opened and is still null.
            safeClose(in);
            safeClose(out);
        }
    }

    /**
     * The file name without its extension, for example "libxwalkcore.so" gives "libxwalkcore".
     */
    public static String getName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        // index > 0 keeps a name that only starts with a dot whole, so ".nomedia" stays
        // ".nomedia". The last dot counts, so "a.b.c" gives "a.b".
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * Writes content as UTF-8 to file, appended or replacing it, and creates its folder when
     * needed.
     */
    public static void writeFile(String content, File file, boolean append) throws IOException {
        makeParentDirs(file);
        Writer writer = null;
        try {
            // With append false the file is truncated before content is written.
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            writer.write(content);
            writer.flush();
        } finally {
            safeClose(writer);
        }
    }

    /**
     * Closes the stream, ignoring null and any error.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void makeParentDirs(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. A folder that could not be made shows up as the
            // exception of the open that follows.
            parent.mkdirs();
        }
    }
}
