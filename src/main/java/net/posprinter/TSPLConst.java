/*
 * Holds fixed values grouped by prefix: status and error codes, barcode type names, alignment,
 * rotation, QR code settings, cutter, paper type, bitmap mode, print direction, code pages and
 * font names. Every field is a public static final int or String, so callers pick a value by its
 * constant name rather than writing the raw number or text.
 */
package net.posprinter;

public class TSPLConst {
    /** connection exception */
    public static final int CONNECT_ERROR = -1;
    /** data reading exceptions */
    public static final int READ_TIMEOUT = -2;
    /** data error (such as parameter setting error) */
    public static final int DATA_ERROR = -5;
    /**
     * Connection states are 0 and 1, while the error codes above are all negative (-1, -2, -5), so
     * the sign alone separates an error from a state; CONNECT_ERROR has the same value as
     * POSConnect.CONNECT_FAIL.
     */
    public static final int STS_DISCONNECT = 0;
    public static final int STS_CONNECT = 1;
    /**
     * Barcode types are strings, so comparing them needs equals rather than ==; the "+2" and "+5"
     * variants keep the base name with a suffix, for example EAN13 becomes "EAN13+2".
     */
    public static final String CODE_TYPE_128 = "128";
    public static final String CODE_TYPE_128M = "128M";
    public static final String CODE_TYPE_EAN128 = "EAN128";
    public static final String CODE_TYPE_25 = "25";
    public static final String CODE_TYPE_25C = "25C";
    public static final String CODE_TYPE_39 = "39";
    public static final String CODE_TYPE_39C = "39C";
    public static final String CODE_TYPE_93 = "93";
    public static final String CODE_TYPE_EAN13 = "EAN13";
    public static final String CODE_TYPE_EAN13_2 = "EAN13+2";
    public static final String CODE_TYPE_EAN13_5 = "EAN13+5";
    public static final String CODE_TYPE_EAN14 = "EAN14";
    public static final String CODE_TYPE_EAN8 = "EAN8";
    public static final String CODE_TYPE_EAN8_2 = "EAN8+2";
    public static final String CODE_TYPE_EAN8_5 = "EAN8+5";
    public static final String CODE_TYPE_CODA = "CODA";
    public static final String CODE_TYPE_MSIC = "MSIC";
    public static final String CODE_TYPE_11 = "11";
    public static final String CODE_TYPE_TELEPEN = "TELEPEN";
    public static final String CODE_TYPE_TELEPENN = "TELEPENN";
    public static final String CODE_TYPE_PLESSEY = "PLESSEY";
    public static final String CODE_TYPE_ITF14 = "ITF14";
    public static final String CODE_TYPE_CPOST = "CPOST";
    public static final String CODE_TYPE_CODE49 = "CODE49";
    public static final String CODE_TYPE_PLANET = "PLANET";
    public static final String CODE_TYPE_DPI = "DPI";
    public static final String CODE_TYPE_DPL = "DPL";
    public static final String CODE_TYPE_MSI = "MSI";
    public static final String CODE_TYPE_POST = "POST";
    public static final String CODE_TYPE_UPCA = "UPCA";
    public static final String CODE_TYPE_UPCA_2 = "UPCA+2";
    public static final String CODE_TYPE_UPCA_5 = "UPCA+5";
    public static final String CODE_TYPE_UPCE = "UPCE";
    public static final String CODE_TYPE_UPCE_2 = "UPCE+2";
    public static final String CODE_TYPE_UPCE_5 = "UPCE+5";
    /**
     * Alignment runs from 1 to 3 with no zero, while the readable positions add 0 for none, so
     * LEFT, CENTER and RIGHT share the numbers 1, 2 and 3 in both groups.
     */
    public static final int ALIGNMENT_LEFT = 1;
    public static final int ALIGNMENT_CENTER = 2;
    public static final int ALIGNMENT_RIGHT = 3;
    public static final int READABLE_NONE = 0;
    public static final int READABLE_LEFT = 1;
    public static final int READABLE_CENTER = 2;
    public static final int READABLE_RIGHT = 3;
    /**
     * Each rotation value is its angle in degrees, in steps of 90.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;
    public static final String EC_LEVEL_L = "L";
    public static final String EC_LEVEL_M = "M";
    public static final String EC_LEVEL_Q = "Q";
    public static final String EC_LEVEL_H = "H";
    /**
     * QRCODE_MODE_MANUAL and EC_LEVEL_M both hold "M", so a bare value cannot tell which group it
     * came from.
     */
    public static final String QRCODE_MODE_AUTO = "A";
    public static final String QRCODE_MODE_MANUAL = "M";
    public static final String QRCODE_MODEL_M1 = "M1";
    public static final String QRCODE_MODEL_M2 = "M2";
    /**
     * The batch setting uses -1, which keeps it apart from CUTTER_OFF at 0.
     */
    public static final int CUTTER_OFF = 0;
    public static final int CUTTER_BATCH = -1;
    public static final int PAPER_TYPE_GAP = 1;
    public static final int PAPER_TYPE_BLINE = 2;
    public static final int PAPER_TYPE_CONTINUOUS = 3;
    /**
     * Each _C mode is its plain mode plus 3, for example OVERWRITE is 0 and OVERWRITE_C is 3, and
     * XOR is 2 and XOR_C is 5.
     */
    public static final int BMP_MODE_OVERWRITE = 0;
    public static final int BMP_MODE_OR = 1;
    public static final int BMP_MODE_XOR = 2;
    public static final int BMP_MODE_OVERWRITE_C = 3;
    public static final int BMP_MODE_OR_C = 4;
    public static final int BMP_MODE_XOR_C = 5;
    public static final int DIRECTION_FORWARD = 0;
    public static final int DIRECTION_REVERSE = 1;
    /**
     * Each code page value equals the number in its field name.
     */
    public static final int PAGE_437 = 437;
    public static final int PAGE_850 = 850;
    public static final int PAGE_852 = 852;
    public static final int PAGE_860 = 860;
    public static final int PAGE_863 = 863;
    public static final int PAGE_865 = 865;
    public static final int PAGE_1250 = 1250;
    public static final int PAGE_1252 = 1252;
    public static final int PAGE_1253 = 1253;
    public static final int PAGE_1254 = 1254;
    /**
     * The first eight font values are the digits "1" to "8", while the Korean and Chinese fonts
     * use the name strings shown instead of digits.
     */
    public static final String FNT_8_12 = "1";
    public static final String FNT_12_20 = "2";
    public static final String FNT_16_24 = "3";
    public static final String FNT_24_32 = "4";
    public static final String FNT_32_48 = "5";
    public static final String FNT_14_19 = "6";
    public static final String FNT_21_27 = "7";
    public static final String FNT_14_25 = "8";
    public static final String FNT_KOREAN = "K";
    public static final String FNT_TRADITIONAL_CHINESE = "TST24.BF2";
    public static final String FNT_SIMPLIFIED_CHINESE = "TSS24.BF2";
}
