package com.mellerex.xbc;

import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Rules for files the page shares: a name safe to store, its MIME type and WeChat's size limit.
 */
public final class FileBridgeRules {
    /** WeChat takes shared files up to 10 MB. */
    public static final long WECHAT_FILE_LIMIT_BYTES = 10L * 1024 * 1024;
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private FileBridgeRules() {
    }

    /** The last path segment, trimmed; "file" when nothing usable is left. */
    public static String normalizeFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "file" : name;
    }

    /** The type the lookup gives for the lower-case extension, or a generic binary type. */
    public static String resolveMimeType(String fileName, UnaryOperator<String> lookup) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            String type = lookup.apply(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null && !type.isEmpty()) {
                return type;
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    public static boolean isWechatFileTooLarge(long bytes) {
        return bytes > WECHAT_FILE_LIMIT_BYTES;
    }
}
