/*
 * Chooses and normalizes a mini-program user name: pick prefers the bridge value, and resolve
 * turns a name into an id.
 */
package com.mellerex.xbc;

/**
 * 小程序原始 ID（gh_xxx）与前端上报的 userName 解析。
 */
public final class MiniProgramUserName {

    private MiniProgramUserName() {
    }

    /**
     * A non-blank bridge value wins after trimming; otherwise the web value is trimmed, and "" is
     * returned when both are null.
     */
    public static String pick(String fromBridge, String fromWeb) {
        if (fromBridge != null) {
            String t = fromBridge.trim();
            if (!t.isEmpty()) {
                return t;
            }
        }
        return fromWeb != null ? fromWeb.trim() : "";
    }

    /**
     * A null or blank name gives a fixed default id, and a name starting with "gh_" is returned
     * trimmed. Any other name is looked up in Config.WX_MINI_PROGRAM_APPID_MAP, and an unknown key
     * yields "".
     */
    public static String resolve(String userName) {
        if (userName == null) {
            return "gh_000000000000";
        }
        String trimmed = userName.trim();
        if (trimmed.isEmpty()) {
            return "gh_000000000000";
        }
        if (trimmed.startsWith("gh_")) {
            return trimmed;
        }
        String mapped = Config.WX_MINI_PROGRAM_APPID_MAP.get(trimmed);
        return mapped != null ? mapped : "";
    }
}
