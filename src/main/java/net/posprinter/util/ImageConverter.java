package net.posprinter.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.posprinter.model.AlgorithmType;

/**
 * Turns a bitmap into 1-bit dot rows, 8 dots a byte, the leftmost dot in the highest bit, each row
 * padded to whole bytes.
 */
public class ImageConverter {
    /** A pixel darker than this (0..255) is a printed dot. */
    private static final int THRESHOLD = 128;

    /**
     * @param algorithm None and Threshold both cut at the same grey level; neither dithers
     * @param whiteIsOne true when a set bit means white (no dot), as TSPL's BITMAP wants
     */
    public static byte[] toDotBytes(Bitmap bitmap, AlgorithmType algorithm, boolean whiteIsOne) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Transparent pixels count as white paper.
                boolean dark = Color.alpha(pixel) >= THRESHOLD && grey < THRESHOLD;
                if (dark != whiteIsOne) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            if (whiteIsOne) {
                // the padding bits past the right edge are white too
                for (int x = width; x < rowBytes * 8; x++) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
