/*
 * Calls the static helpers directly, without an activity: mini program user names, shared file
 * names and MIME types, the Jolimark byte frames, and the resume cover rule.
 * WX_MINI_PROGRAM_APPID_MAP is static shared state, so the one test that fills it clears it in a
 * finally block.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the bridge jobs rest on. */
public class RulesTest {
    @Test
    public void miniProgramUserNamePicksAndResolves() {
        // pick trims both values and returns the first non-blank one, and two nulls give an empty
        // string.
        assertEquals("gh_abc", MiniProgramUserName.pick("  gh_abc ", "wx1"));
        assertEquals("wx1", MiniProgramUserName.pick("  ", " wx1 "));
        assertEquals("", MiniProgramUserName.pick(null, null));
        // A blank value resolves to the fixed default name and a gh_ name passes through
        // unchanged. Any other id is looked up in the map, giving "" when it is absent.
        assertEquals("gh_000000000000", MiniProgramUserName.resolve(" "));
        assertEquals("gh_abc", MiniProgramUserName.resolve("gh_abc"));
        Config.WX_MINI_PROGRAM_APPID_MAP.put("wx1", "gh_mapped");
        try {
            assertEquals("gh_mapped", MiniProgramUserName.resolve("wx1"));
            assertEquals("", MiniProgramUserName.resolve("wx2"));
        } finally {
            Config.WX_MINI_PROGRAM_APPID_MAP.clear();
        }
    }

    @Test
    public void sharedFileNamesTypesAndLimit() {
        // Only the last segment after / or \ is kept, trimmed; an empty segment or ".." becomes
        // "file".
        assertEquals("report.pdf", FileBridgeRules.normalizeFileName(" ../../a\\b/report.pdf "));
        assertEquals("file", FileBridgeRules.normalizeFileName("dir/"));
        assertEquals("file", FileBridgeRules.normalizeFileName(".."));
        // The extension is lower-cased before the lookup. An unknown extension, or a name with no
        // extension, gives application/octet-stream even when the lookup would have answered.
        assertEquals("application/pdf", FileBridgeRules.resolveMimeType("A.PDF", ext -> ext.equals("pdf") ? "application/pdf" : null));
        assertEquals("application/octet-stream", FileBridgeRules.resolveMimeType("a.xyz", ext -> null));
        assertEquals("application/octet-stream", FileBridgeRules.resolveMimeType("noext", ext -> "text/plain"));
        // The WeChat limit of 10 MiB is inclusive: exactly 10485760 bytes passes and one more byte
        // fails.
        assertFalse(FileBridgeRules.isWechatFileTooLarge(10L * 1024 * 1024));
        assertTrue(FileBridgeRules.isWechatFileTooLarge(10L * 1024 * 1024 + 1));
    }

    @Test
    public void jolimarkCategoriesAndFrames() {
        // Category matching is case-sensitive, so "Label" and null both fall back to receipt.
        assertEquals("needle", JolimarkFrame.normalizeBtCategory("jolimark"));
        assertEquals("label", JolimarkFrame.normalizeBtCategory("label"));
        assertEquals("receipt", JolimarkFrame.normalizeBtCategory("Label"));
        assertEquals("receipt", JolimarkFrame.normalizeBtCategory(null));
        // The header is five bytes, and its last three, 0x00 0x01 0x2C, are the length 300 in
        // big-endian, so the frame is 305 bytes. A payload of 0x1000000 bytes does not fit in
        // three bytes and throws. The two CJK characters are 3 UTF-8 bytes each, hence 5 + 6.
        byte[] frame = JolimarkFrame.buildFrame(JolimarkFrame.TYPE_PNG, new byte[300]);
        assertEquals(305, frame.length);
        assertArrayEquals(new byte[]{0x01, 0x51, 0x00, 0x01, 0x2C}, java.util.Arrays.copyOf(frame, 5));
        assertEquals(5 + 6, JolimarkFrame.buildHtmlFrame("映美").length);
        assertThrows(IllegalArgumentException.class, () -> JolimarkFrame.buildFrame(JolimarkFrame.TYPE_ESC, new byte[0x1000000]));
    }

    @Test
    public void coverShowsOnlyWithAFrameAndNoSplash() {
        // The cover shows only when a frame exists and no splash is showing.
        assertTrue(ResumeCoverRules.shouldShowCover(true));
        assertFalse(ResumeCoverRules.shouldShowCover(true, true));
        assertFalse(ResumeCoverRules.shouldShowCover(false, false));
    }
}
