/*
 * Holds the fixed values that CPCLPrinter puts into its CPCL text commands or hands back through
 * its status callback. The string constants become words of a command line, such as the rotation
 * keyword that starts a text command or the font field after it. The int constants are either
 * numeric command arguments or error codes.
 */
package net.posprinter;

/**
 * The two negative error codes cannot clash with a real status. printerStatus masks a status byte
 * with 0xFF, which gives 0 to 255. It reports CONNECT_ERROR for a null connection or a null read,
 * and READ_TIMEOUT for an empty read.
 */
public class CPCLConst {

    /**
     * 连接错误
     */
    public static final int CONNECT_ERROR = -1;

    /**
     * 打印机相应超时
     */
    public static final int READ_TIMEOUT = -2;

    /**
     * 居中
     */
    public static final String ALIGNMENT_CENTER = "CENTER";

    /**
     * 右对齐
     */
    public static final String ALIGNMENT_RIGHT = "RIGHT";

    /**
     * 左对齐
     */
    public static final String ALIGNMENT_LEFT = "LEFT";


    /**
     * Fonts are sent as text in the field after the rotation word, and addText(x, y, text) picks
     * FNT_0. The set is not contiguous, since 24 and 55 sit among single digits.
     */
    public static final String FNT_0 = "0";
    public static final String FNT_1 = "1";
    public static final String FNT_2 = "2";
    public static final String FNT_24 = "24";
    public static final String FNT_4 = "4";
    public static final String FNT_5 = "5";
    public static final String FNT_55 = "55";
    public static final String FNT_6 = "6";
    public static final String FNT_7 = "7";


    /**
     * 二维码原始模式
     */
    public static final int QRCODE_MODE_ORG = 1;
    /**
     * 二维码增强模式
     */
    public static final int QRCODE_MODE_ENHANCE = 2;


    /**
     * Each value is the whole command word that opens a text line. For example, addText(10, 20,
     * FNT_0, "A") uses ROTATION_0 and sends "TEXT 0 0 10 20 A" plus CRLF.
     */
    public static final String ROTATION_0 = "TEXT";
    public static final String ROTATION_90 = "TEXT90";
    public static final String ROTATION_180 = "TEXT180";
    public static final String ROTATION_270 = "TEXT270";


    /**
     * Codes rise by one per size step, from 0x00 for TXT_SIZE16 to 0x0A for TXT_SIZE256.
     */
    public static final byte TXT_SIZE16 = 0x00;
    public static final byte TXT_SIZE24 = 0x01;
    public static final byte TXT_SIZE32 = 0x02;
    public static final byte TXT_SIZE48 = 0x03;
    public static final byte TXT_SIZE64 = 0x04;
    public static final byte TXT_SIZE72 = 0x05;
    public static final byte TXT_SIZE96 = 0x06;
    public static final byte TXT_SIZE128 = 0x07;
    public static final byte TXT_SIZE144 = 0x08;
    public static final byte TXT_SIZE192 = 0x09;
    public static final byte TXT_SIZE256 = 0x0A;

    /**
     * Code39编码方式
     */
    public static final String BCS_39 = "39";

    /**
     * Code93编码方式
     */
    public static final String BCS_93 = "93";

    /**
     * Code128编码方式
     */
    public static final String BCS_128 = "128";

    /**
     * Codabar编码方式
     */
    public static final String BCS_CODABAR = "CODABAR";

    /**
     * UPCA编码方式
     */
    public static final String BCS_UPCA = "UPCA";

    /**
     * UPCE编码方式
     */
    public static final String BCS_UPCE = "UPCE";

    /**
     * EAN8编码方式
     */
    public static final String BCS_EAN8 = "";


    /**
     * EAN13编码方式
     */
    public static final String BCS_EAN13 = "";

    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_0 = 0;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_1 = 1;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_2 = 2;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_3 = 3;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_4 = 4;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_20 = 20;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_21 = 21;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_22 = 22;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_23 = 23;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_24 = 24;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_25 = 25;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_26 = 26;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_27 = 27;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_28 = 28;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_29 = 29;
    /**
     * 窄细条纹宽度比
     */
    public static final int BCS_RATIO_30 = 30;

}
