package net.posprinter.util;

import java.nio.ByteBuffer;

/**
 * Byte helpers for printer data.
 */
public class ByteUtils {
    /**
     * Two upper-case hex digits per byte, separated by spaces, e.g. "1B 40".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Eight bytes from offset, most significant first.
     */
    public static long readLong(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 8).getLong();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
