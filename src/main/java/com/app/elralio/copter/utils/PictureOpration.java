package com.app.elralio.copter.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.elralio.copter.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding and saving.
 */
public class PictureOpration {

    /**
     * Decodes a drawable resource as RGB_565 to use half the memory of ARGB_8888.
     */
    public static Bitmap createLittleMemoryBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 has no alpha, so transparent areas of the resource come out opaque.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // Closed in finally so the stream is released even when decoding throws. decodeStream
            // returns null for data it cannot decode.
            FileUtils.safeClose(is);
        }
    }

    /**
     * The picture that CutActivity returns as the JPEG bytes of the "bitmap" extra; null when
     * there is none.
     */
    public static Bitmap dealCutPic(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        byte[] bytes = data.getByteArrayExtra("bitmap");
        // An empty array counts as missing. decodeByteArray returns null for bytes that are not an
        // image.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the bitmap as a JPEG to path, replacing any file there, and returns that file.
     */
    public static File saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If mkdirs fails, the FileOutputStream below throws FileNotFoundException, an
            // IOException.
            parent.mkdirs();
        }
        // An existing file at path is truncated.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // JPEG keeps no transparency. A false return becomes an IOException so a partial file
            // is never returned as saved.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("cannot compress bitmap to " + path);
            }
            out.flush();
        } finally {
            FileUtils.safeClose(out);
        }
        return file;
    }
}
