package net.posprinter.util;

import java.util.List;

/**
 * Logs parsed values and the bytes sent to the printer through PrinterLog.
 */
public class LogUtils {
    public static void log(String msg) {
        PrinterLog.debug(msg);
    }

    public static void logBytes(byte[] data) {
        PrinterLog.debug(ByteUtils.toHexString(data));
    }

    public static void logBytes(List<byte[]> data) {
        for (byte[] b : data) {
            logBytes(b);
        }
    }
}
