/*
 * Builds length-prefixed byte frames for the Jolimark printer path and maps raw printer category
 * strings onto three category names; each typed builder wraps its payload through buildFrame under
 * its own type byte.
 */
package com.mellerex.xbc;

import java.nio.charset.StandardCharsets;

/**
 * 映美打印机数据帧：1 字节帧头(0x01) + 1 字节类型 + 3 字节长度(大端) + payload。
 */
public final class JolimarkFrame {

    public static final String CATEGORY_NEEDLE = "needle";
    public static final String CATEGORY_RECEIPT = "receipt";
    public static final String CATEGORY_LABEL = "label";
    public static final String CATEGORY_JOLIMARK_ALIAS = "jolimark";

    public static final byte FRAME_HEAD = 0x01;
    public static final byte TYPE_HTML = (byte) 0x52;
    public static final byte TYPE_PNG = (byte) 0x51;
    public static final byte TYPE_ESC = (byte) 0x50;
    public static final byte[] ESC_FORM_FEED = new byte[] { 0x0C };

    private JolimarkFrame() {
    }

    /** jolimark 视同 needle；label 保持不变；其余一律归为 receipt。 */
    public static String normalizeBtCategory(String raw) {
        if (CATEGORY_NEEDLE.equals(raw) || CATEGORY_JOLIMARK_ALIAS.equals(raw)) {
            return CATEGORY_NEEDLE;
        }
        if (CATEGORY_LABEL.equals(raw)) {
            return CATEGORY_LABEL;
        }
        return CATEGORY_RECEIPT;
    }

    public static byte[] buildFrame(byte type, byte[] payload) {
        int len = payload.length;
        // The length is written in three bytes, so payloads above 16,777,215 bytes are rejected; a
        // 300-byte payload gets length bytes 00 01 2C and a 305-byte frame.
        if (len > 0xFFFFFF) {
            throw new IllegalArgumentException("payload 超出 3 字节长度上限");
        }
        byte[] frame = new byte[5 + len];
        frame[0] = FRAME_HEAD;
        frame[1] = type;
        frame[2] = (byte) ((len >> 16) & 0xFF);
        frame[3] = (byte) ((len >> 8) & 0xFF);
        frame[4] = (byte) (len & 0xFF);
        System.arraycopy(payload, 0, frame, 5, len);
        return frame;
    }

    public static byte[] buildHtmlFrame(String html) {
        // HTML is sent as UTF-8, so the length field counts encoded bytes, not characters.
        return buildFrame(TYPE_HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] buildPngFrame(byte[] png) {
        return buildFrame(TYPE_PNG, png);
    }

    public static byte[] buildEscFrame(byte[] esc) {
        return buildFrame(TYPE_ESC, esc);
    }
}
