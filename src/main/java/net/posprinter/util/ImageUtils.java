package net.posprinter.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Image scaling and data compression for bitmap commands.
 */
public class ImageUtils {
    /**
     * A copy scaled to the width, keeping the aspect ratio (at least one row high).
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The data compressed with zlib's deflate.
     */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }
}
