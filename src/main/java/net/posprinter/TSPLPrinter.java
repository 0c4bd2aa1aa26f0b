/*
 * Turns calls into TSPL label-printer command text, sends it over the connection, and runs status
 * and setting queries in the background. Builder methods append a command word and comma-ended
 * parameters to the shared byte buffer. Only the line-ending helpers writeLine and writeIntLine
 * hand the buffer to sendData and reset it, so each command leaves as one chunk and its last
 * argument must go through one of them. Most builders return this so calls can be chained. Queries
 * do blocking sendSync/readSync on POSConnect's background executor and hand results to the
 * main-thread executor, while responseBuffer carries partial replies from one read to the next for
 * the response and XP-reply parsers.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.posprinter.port.BasePrinterPort;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.ImageConverter;
import net.posprinter.util.ImageUtils;
import net.posprinter.util.LogUtils;
import net.posprinter.util.PrinterLog;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

/**
 * TSPL打印机的指令集
 */
public class TSPLPrinter extends BasePrinter {

    /**
     * Holds reply text that has not been matched yet, across reads. It is shared by parseResponse
     * (print-result blocks in braces) and extractXpReply (id-delimited query replies), and both
     * empty it once it passes 128 characters.
     */
    private final StringBuilder responseBuffer = new StringBuilder();
    /**
     * Holds the command line being built. writeCommand and the param writers only append to it;
     * flushBuffer sends its whole content and resets it when a line ends.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public TSPLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    /**
     * Writes the value followed by a comma, ready for the next argument. A command's last argument
     * must be written with writeIntLine or writeLine instead, so the line ends with CRLF rather
     * than a dangling comma.
     */
    protected void writeIntParam(int param) {
        writeBytes(buffer, toBytes(param + ","));
    }

    /**
     * Writes the text as given plus a comma; callers that need a quoted field, such as barcode
     * type or font, add the quotes themselves.
     */
    protected void writeStringParam(String param) {
        writeBytes(buffer, toBytes(param + ","));
    }

    /**
     * 打印过程中，标签回退一点距离。
     *
     * @param dot 回退的点数
     */
    public TSPLPrinter backFeed(int dot) {
        writeCommand("BACKFEED");
        writeIntLine(dot);
        return this;
    }

    /**
     * 在标签上画实心长方形
     *
     * @param x      长方形左上角x坐标
     * @param y      长方形左上角y坐标
     * @param width  线的宽度，单位：点
     * @param height 线的高度，单位：点
     */
    public TSPLPrinter bar(int x, int y, int width, int height) {
        writeCommand("BAR");
        writeIntParam(x);
        writeIntParam(y);
        writeIntParam(width);
        writeIntLine(height);
        return this;
    }

    /**
     * 在标签上以传统条码的方式显示信息，可选条码类型如下：
     * 128, 128M,EAN128,25,25C，39,39C,93,EAN13，EAN13 + 2,EAN13 + 5,EAN8，EAN8 + 2,EAN8 +5,CODA和UPCA， UPCA + 2,UPCA + 5 ,UPCE,UPCE + 2,UPCE + 5，POST NET
     *
     * @param x        条码的x坐标位置
     * @param y        条码的y坐标位置
     * @param type     条码的类型，可选参数128, 128M,EAN128,25,25C，39,39C,93,EAN13，EAN13 + 2,EAN13 + 5,EAN8，EAN8 + 2,EAN8 +5,CODA和UPCA， UPCA + 2,UPCA + 5 ,UPCE,UPCE + 2,UPCE + 5，POST NET
     * @param height   条码的高度，单位：点
     * @param contents 条码的数据内容
     */
    public TSPLPrinter barcode(int x, int y, String type, int height, String contents) {
        // Uses readable 1 and rotation 0; the 7-argument overload then adds narrow 2 and wide 2.
        // For example, barcode(10,20,"128",50,"AB") sends BARCODE 10,20,"128",50,1,0,2,2,"AB"
        // followed by CRLF.
        return barcode(x, y, type, height, 1, 0, contents);
    }

    /**
     * 将点阵图放到打印内存，使用阈值算法处理图片
     *
     * @param x         点阵图x坐标
     * @param y         点阵图y坐标
     * @param mode      显示的模式。 0：禁止，通过其它命令处理原有图片。1：OR操作，显示打印点阵图。 2：XOR操作 3：黑印
     * @param maxWidth  显示图片的最大宽度，如果图片较小还是显示原始大小。
     * @param bitmap    要打印的位图
     */
    public TSPLPrinter bitmap(int x, int y, int mode, int maxWidth, Bitmap bitmap) {
        return bitmap(x, y, mode, maxWidth, bitmap, AlgorithmType.Threshold);
    }

    /**
     * 将base64格式的图片以压缩方式放到打印内存
     *
     * @param x            点阵图x坐标
     * @param y            点阵图y坐标
     * @param mode         显示的模式
     * @param maxWidth     显示图片的最大宽度
     * @param imgStrBase64 图片的base64，可带有以逗号分隔的前缀
     * @param algorithm    图片灰色化处理算法
     */
    public TSPLPrinter bitmapBase64(int x, int y, int mode, int maxWidth, String imgStrBase64, AlgorithmType algorithm) {
        // Keeps only the text after the first comma, so a prefix such as "data:image/png;base64,"
        // is dropped. A string with no comma is decoded whole.
        String base64 = imgStrBase64.contains(",") ? imgStrBase64.split(",")[1] : imgStrBase64;
        try {
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
            // bitmapCompression then throws on getWidth. The catch below turns that, like any
            // decode error, into a RuntimeException.
            bitmapCompression(x, y, mode, maxWidth, BitmapFactory.decodeByteArray(decode, 0, decode.length), algorithm);
            return this;
        } catch (Exception e) {
            // Only the message of the cause is kept; the original exception is not attached.
            throw new RuntimeException("parse image fail:" + e.getMessage());
        }
    }

    /**
     * 将点阵图放到打印内存,具有压缩图片的效果
     *
     * @param x        点阵图x坐标
     * @param y        点阵图y坐标
     * @param mode     显示的模式。 0：禁止，通过其它命令处理原有图片。1：OR操作，显示打印点阵图。 2：XOR操作 3：黑印
     * @param maxWidth 显示图片的最大宽度，如果图片较小还是显示原始大小。
     *                 打印到热敏纸的话，最大只能打印到纸张实际可打印的宽度内容。
     * @param bitmap   要打印的位图
     */
    public TSPLPrinter bitmapCompression(int x, int y, int mode, int maxWidth, Bitmap bitmap, AlgorithmType algorithm) {
        int imgWidth = bitmap.getWidth(), pxW = imgWidth;
        Bitmap scaled = bitmap;
        // Equality also takes the scaling path, so a bitmap exactly maxWidth wide is still passed
        // through scaleToWidth. Narrower images keep their own width.
        if (imgWidth >= maxWidth) {
            scaled = ImageUtils.scaleToWidth(bitmap, maxWidth);
            pxW = maxWidth;
        }
        // Conversion and compression finish before anything is written to the buffer. If they
        // throw, no partial BITMAP header is left waiting for the next flush.
        byte[] compressImgByte = ImageUtils.compress(ImageConverter.toDotBytes(scaled, algorithm, true));
        // Width is sent in bytes of 8 dots, rounded up; for example, 203 pixels becomes (203+7)/8
        // = 26 bytes.
        int width = (pxW + 7) / 8;
        int height = scaled.getHeight();

        writeCommand("BITMAP");
        writeIntParam(x);
        writeIntParam(y);
        writeIntParam(width);
        writeIntParam(height);
        writeIntParam(mode);
        // The compressed byte count is sent as an extra argument ahead of the data, which the
        // plain bitmap method does not send.
        writeIntParam(compressImgByte.length);
        writeBytes(compressImgByte);
        // Appends CRLF after the binary data and flushes, so header and image go out in one
        // sendData call.
        writeLine("");
        // only the scaled copy is recycled, never the caller's bitmap
        if (scaled != bitmap && !scaled.isRecycled()) {
            scaled.recycle();
        }
        return this;
    }

    /**
     * 设置黑标纸的黑标高度与偏移
     *
     * @param skipX        黑标高度，单位：英寸
     * @param skipY        黑标偏移，单位：英寸
     */
    public TSPLPrinter blineInch(double skipX, double skipY) {
        writeCommand("BLINE");
        writeStringParam(String.valueOf(skipX));
        writeLine(String.valueOf(skipY));
        return this;
    }

    /**
     * 设置黑标纸的黑标高度与偏移
     *
     * @param skipX        黑标高度，单位：毫米
     * @param skipY        黑标偏移，单位：毫米
     */
    public TSPLPrinter blineMm(double skipX, double skipY) {
        writeCommand("BLINE");
        writeStringParam((skipX + "") );
        writeLine(skipY + "");
        return this;
    }

    /**
     * 绘制长方形边框
     *
     * @param x  长方形边框左上角x坐标
     * @param y  长方形边框左上角y坐标
     * @param xx 长方形边框宽度
     * @param yy 长方形边框高度
     * @param t  线宽
     */
    public TSPLPrinter box(int x, int y, int xx, int yy, int t) {
        writeCommand("BOX");
        writeIntParam(x);
        writeIntParam(y);
        // The command takes the two corner points, so the end corner is computed from the size;
        // for example, box(10,20,100,50,2) sends BOX 10,20,110,70,2.
        writeIntParam(x + xx);
        writeIntParam(y + yy);
        writeIntLine(t);
        return this;
    }

    /**
     * Appends the text and CRLF, then sends everything pending in the buffer, including a command
     * word and params written before it.
     */
    protected void writeLine(String string) {
        writeBytes(buffer, toBytes(string + "\r\n"));
        flushBuffer();
    }

    /**
     * 标签格式的内存缓冲区的内容会被删除。
     */
    public TSPLPrinter cls() {
        // Writes only a CRLF, so it sends whatever is pending in the buffer followed by an empty
        // line end.
        writeLine("");
        return this;
    }

    /**
     * 设置页码
     * @param cp 跟操作系统有关
     * <p>而已ANSI/Windows编码:英文操作系统默认为1252、简体中文默认为936、日文默认为932</p>
     * <p>如果你的字符串是别的编码你需要转成与系统对应码</p>
     */
    @Deprecated
    public TSPLPrinter codePage(int cp) {
        // Converts the number with String.valueOf and sends it through the String overload
        // unchanged, e.g. 936 becomes CODEPAGE 936.
        return codePage(String.valueOf(cp));
    }
    /**
     * 设置页码
     * @param cp 跟操作系统有关
     * <p>而已ANSI/Windows编码:英文操作系统默认为1252、简体中文默认为936、日文默认为932</p>
     * <p>如果你的字符串是别的编码你需要转成与系统对应码</p>
     */
    public TSPLPrinter codePage(String cp) {
        writeCommand("CODEPAGE");
        writeLine(cp);
        return this;
    }

    /**
     *  切纸
     */
    public TSPLPrinter cut() {
        // Like cls, this only terminates and flushes the pending buffer with CRLF.
        writeLine("");
        return this;
    }

    /**
     * Separates the command word from its first argument with a single space and sends nothing
     * yet.
     */
    protected void writeCommand(String command) {
        writeBytes(buffer, toBytes(command + " "));
    }

    /**
     * 设置打印头的浓度
     *
     * @param intensity 打印的浓度等级
     */
    public TSPLPrinter density(int intensity) {
        writeCommand("DENSITY");
        writeIntLine(intensity);
        return this;
    }

    /**
     * 设置标签的方向和镜像图像
     *
     * @param direction 打印输出的方向。范围：0～1 0：从标签的首部开始打印 1：从标签的尾部开始打印
     */
    public TSPLPrinter direction(int direction) {
        return direction(direction, false);
    }

    /**
     * 设置标签的方向和镜像图像
     *
     * @param direction 打印输出的方向。范围：0～1 0：从标签的首部开始打印 1：从标签的尾部开始打印
     * @param isMirror  是否镜像图像
     */
    public TSPLPrinter direction(int direction, boolean isMirror) {
        writeCommand("DIRECTION");
        writeIntParam(direction);
        // The mirror flag is sent as 1 or 0 in the second field.
        writeIntLine(isMirror ? 1 : 0);
        return this;
    }

    /**
     * 擦除打印内存中指定范围内的内容
     *
     * @param x      长方形左上角x坐标
     * @param y      长方形左上角y坐标
     * @param width  长方形边框宽度
     * @param height 长方形边框高度
     */
    public TSPLPrinter erase(int x, int y, int width, int height) {
        writeCommand("ERASE");
        writeIntParam(x);
        writeIntParam(y);
        writeIntParam(width);
        writeIntLine(height);
        return this;
    }

    /**
     * 向前输送一定长度的纸张。
     *
     * @param n 送出的长度，单位：点
     */
    public TSPLPrinter feed(int n) {
        writeCommand("FEED");
        writeIntLine(n);
        return this;
    }

    /**
     * 送出一张标签。
     */
    public TSPLPrinter formFeed() {
        writeLine("FORMFEED");
        return this;
    }

    /**
     * 设置不连续标签的间距
     *
     * @param space 两标签之间的间距，单位：英寸
     * @param off   缝隙的偏移量，单位：英寸
     */
    public TSPLPrinter gapInch(double space, double off) {
        writeCommand("GAP");
        writeStringParam(String.valueOf(space));
        writeLine(String.valueOf(off));
        return this;
    }

    /**
     * 设置不连续标签的间距
     *
     * @param space 两标签之间的间距，单位：毫米
     * @param off   缝隙的偏移量，单位：毫米
     */
    public TSPLPrinter gapMm(double space, double off) {
        writeCommand("GAP");
        writeStringParam((space + "") );
        writeLine(off + "");
        return this;
    }

    /**
     * 获取固件信息
     *
     * @param callback 返回固件版本，失败时返回空字符串
     */
    public void getFirmwareVersion(IStrCallback callback) {
        // With no connection the callback runs at once on the caller's thread; otherwise it runs
        // later on the main-thread executor.
        if (connection == null) {
            callback.receive("");
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            // Unread bytes on the port are discarded first so an old reply is not taken as the
            // answer to this query.
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            // queryDevice blocks this background thread for at most two attempts and returns an
            // empty string on failure.
            final String firmwareVersion = queryDevice("OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"VERSION\");\n", 0);

            POSConnect.mainThreadExecutor.execute(() -> callback.receive(firmwareVersion));
        });
    }

    /**
     * 获取当前上机总里程
     *
     * @param callback 返回总里程，-1：无连接或未回复，-2：回复了空数据，-5：格式不对
     */
    public void getMileage(IStatusCallback callback) {
        if (connection == null) {
            callback.receive(-1);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {

            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            // The OUT statement asks the printer to print the label text "MILAGE = " followed by
            // the stored value, so the reply can be found by that label.
            connection.sendSync("OUT \"MILAGE = \";GETSETTING$(\"SYSTEM\",\"RECORD\",\"MILAGE\")\r\n".getBytes());
            byte[] readData = connection.readSync(3000);
            // A reply shorter than 10 bytes is treated as possibly cut short, and one more read of
            // up to 1000 ms is appended to it. Longer replies or failed reads are used as they
            // are.
            if (readData != null && readData.length > 0 && readData.length < 10) {
                byte[] buf = connection.readSync(1000);
                if (buf != null && buf.length > 0) {
                    readData = ByteUtils.concat(readData, buf);
                }
            }
            byte[] finalReadData = readData;
            POSConnect.mainThreadExecutor.execute(() -> {
                if (finalReadData == null) {
                    callback.receive(-1);
                } else if (finalReadData.length == 0) {
                    callback.receive(-2);
                } else {
                    String datas = new String(finalReadData).trim();
                    if (datas.contains("MILAGE = ")) {
                        // Skips the 9 characters of "MILAGE = " and parses the rest. "MILAGE =
                        // 1234" yields 1234, while any trailing non-digit text makes parseInt fail
                        // and gives -5.
                        datas = datas.substring(datas.indexOf("MILAGE = ") + 9);
                        try {
                            callback.receive(Integer.parseInt(datas));
                        } catch (NumberFormatException e) {
                            callback.receive(-5);
                        }
                    } else {
                        callback.receive(-5);
                    }
                }
            });
        });
    }

    /**
     * 获取当前纸张类型
     *
     * @param callback 返回码：<br>
     *                 1：GAP, <br>
     *                 2：BLINE, <br>
     *                 3：CONTINUOUS, <br>
     *                 -1：无连接或未回复，<br>
     *                 -2：获取到个空数据，<br>
     *                 -5：获取格式不对 <br>
     */
    public void getPaperType(IStatusCallback callback) {
        if (connection == null) {
            callback.receive(-1);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            connection.sendSync("OUT \"SENSOR TYPE = \";GETSETTING$(\"CONFIG\",\"SENSOR\",\"SENSOR TYPE\")\r\n".getBytes());
            byte[] readData = connection.readSync(3000);
            // Same cut-short rule as getMileage, with 18 bytes as the threshold for one extra
            // read.
            if (readData != null && readData.length > 0 && readData.length < 18) {
                byte[] buf = connection.readSync(1000);
                if (buf != null && buf.length > 0) {
                    readData = ByteUtils.concat(readData, buf);
                }
            }
            byte[] finalReadData = readData;
            POSConnect.mainThreadExecutor.execute(() -> {
                if (finalReadData == null) {
                    callback.receive(-1);
                } else if (finalReadData.length == 0) {
                    callback.receive(-2);
                } else {
                    String datas = new String(finalReadData);
                    // The order of checks decides the result when several words appear: GAP wins
                    // over BLINE, and BLINE wins over CONTINUOUS.
                    if (datas.contains("GAP")) {
                        callback.receive(1);
                    } else if (datas.contains("BLINE")) {
                        callback.receive(2);
                    } else if (datas.contains("CONTINUOUS")) {
                        callback.receive(3);
                    } else {
                        callback.receive(-5);
                    }
                }
            });
        });
    }

    /**
     * 获取打印机型号
     *
     * @param callback 返回打印机当前型号，未读到数据时返回空字符串
     */
    public void getPrinterModel(IStrCallback callback) {

        // Sends an empty payload through sendData, which also logs it, and then waits for data.
        // Unlike the other queries, there is no null-connection check and no background or
        // main-thread hand-off here.
        sendData(new byte[]{});
        // A null or empty read gives an empty string; anything else is decoded with the platform
        // default charset and returned untrimmed.
        connection.readData(data -> {
            if (data != null && data.length > 0) {
                callback.receive(new String(data));
            } else {
                callback.receive("");
            }
        });
    }

    /**
     * 获取序列号
     *
     * @param callback 返回序列号，失败时返回空字符串
     */
    public void getSerialNumber(IStrCallback callback) {
        if (connection == null) {
            callback.receive("");
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            String sn = queryDevice("OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"SERIAL\");\n", 0);

            POSConnect.mainThreadExecutor.execute(() -> callback.receive(sn));
        });
    }

    /**
     * 用于标签送出至撕取位置
     */
    public TSPLPrinter home() {
        writeLine("HOME");
        return this;
    }

    /**
     * 设定最大送出长度
     *
     * @param length 设定送出长度，单位：英寸
     */
    public TSPLPrinter limitFeedInch(int length) {
        writeCommand("LIMITFEED");
        writeIntLine(length);
        return this;
    }

    /**
     * 设定最大送出长度
     *
     * @param length 设定送出长度，单位：毫米
     */
    public TSPLPrinter limitFeedMm(int length) {
        writeCommand("LIMITFEED");
        writeLine( length + "");
        return this;
    }

    /**
     * 监听打印完成回调通知。-1：不支持，-2：超时
     *
     * @param target  需要等待的状态值
     * @param timeout 超时，单位：毫秒
     */
    public void listenPrinterResult(int target, int timeout, IStatusCallback callback) {
        final long startTime = System.currentTimeMillis();
        // Taking the time modulo 10000000 keeps the id to at most seven digits, so it fits in an
        // int. It is matched later against the third field of each reply block.
        final int responseId = (int) (startTime % 10000000);
        // Asks the printer to report batch results tagged with this id; stopListenPrinterResult
        // turns the reports off again.
        writeLine("SET RESPONSE \"" + responseId + "\",BATCH");
        POSConnect.backgroundThreadExecutor.execute(() -> {
            int intResult;
            while (true) {
                // A null read means the connection cannot deliver replies, so the loop gives -1 at
                // once. An empty read just leads to the timeout check.
                byte[] readBuffer = connection.readSync(500);
                if (readBuffer == null) {
                    intResult = -1;   //not supported!
                    break;
                }
                if (readBuffer.length > 0) {
                    String data = new String(readBuffer);
                    // parsePrinterResult returns -1 until a block carries this id and either a
                    // positive count or the target status.
                    int result = parsePrinterResult(data, responseId, target);
                    if (result >= 0) {
                        intResult = result;
                        break;
                    }
                }
                // Elapsed time is measured from before the SET RESPONSE line was sent, and it is
                // only checked after each read returns.
                if (System.currentTimeMillis() - startTime > timeout) {
                    intResult = -2;   // timeout
                    break;
                }
            }
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(intResult));
        });
    }

    /**
     * 设置此纸张材料的黑色标记偏移量
     *
     * @param offset 黑色标记偏移量，单位：英寸
     */
    public TSPLPrinter offsetInch(double offset) {
        writeCommand("OFFSET");
        writeLine(String.valueOf(offset));
        return this;
    }

    /**
     * 设置此纸张材料的黑色标记偏移量
     *
     * @param offset 黑色标记偏移量，单位：毫米
     */
    public TSPLPrinter offsetMm(double offset) {
        writeCommand("OFFSET");
        writeLine( (offset + ""));
        return this;
    }

    /**
     * 打PDF模式，每页按渲染尺寸设置标签大小并打印
     *
     * @param x            将标签的x坐标需要设置
     * @param y            将标签的y坐标需要设置
     * @param maxWidthDot  页面渲染的宽度，单位：点
     * @param type         图片灰色化处理算法
     * @param imgStrBase64 PDF文件的base64
     */
    public void pdfBase64(int x, int y, int maxWidthDot, String imgStrBase64, AlgorithmType type) {
        // The whole PDF is decoded into memory before being written to a cache file with a fixed
        // name.
        byte[] decode = Base64.decode(imgStrBase64, android.util.Base64.DEFAULT);
        //PdfRenderer不支持字节流，需先写入文件
        File file = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(decode);
            fos.close();
            // PdfRenderer requires a seekable file descriptor, which is why the bytes go to a file
            // first.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
            for (int p = 0; p < pdfRenderer.getPageCount(); p++) {
                PdfRenderer.Page page = pdfRenderer.openPage(p);
                int originWidth = page.getWidth();
                int originHeight = page.getHeight();
                // Keeps the page aspect ratio in integer math, truncating. For example, a 595×842
                // page at maxWidthDot 576 gives 842*576/595 = 815 rows.
                int maxHeight = originHeight * maxWidthDot / originWidth;
                Bitmap bitmap = Bitmap.createBitmap(maxWidthDot, maxHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // Label size is the dot counts divided by 8.0; 576×815 dots gives 72.0 by 101.875.
                sizeMm(maxWidthDot / 8.0, maxHeight / 8.0);
                cls();
                // Mode 3 is passed for every page, and since the bitmap is exactly maxWidthDot
                // wide it goes through the scaling path in bitmapCompression.
                bitmapCompression(x, y, 3, maxWidthDot, bitmap, type);
                print();
                bitmap.recycle();
                page.close();
            }
            pdfRenderer.close();
            // The temp file is only marked for deletion when the VM exits; it is not removed here.
            file.deleteOnExit();
        } catch (Exception e) {
            // Errors are only printed. Pages already sent before the failure stay sent, and later
            // pages are skipped.
            e.printStackTrace();
        }
    }

    /**
     * 打印数据(打印标签数量)
     */
    public void print() {
        print(1);
    }

    /**
     * 打印并监听打印完成回调通知。-1：不支持，-2：超时
     *
     * @param target  打印标签数量
     * @param timeout 超时，单位：毫秒
     */
    public void printWithResponse(int target, int timeout, IStatusCallback callback) {
        final long startTime = System.currentTimeMillis();
        final int responseId = (int) (startTime % 10000000);
        // Here target is the PRINT quantity, unlike listenPrinterResult, where it is a status to
        // wait for. Responses are switched on just for this print and turned off right after.
        writeLine("SET RESPONSE \"" + responseId + "\",BATCH");
        print(target);
        writeLine("SET RESPONSE OFF");
        POSConnect.backgroundThreadExecutor.execute(() -> {
            int intResult;
            while (true) {
                byte[] readBuffer = connection.readSync(500);
                if (readBuffer == null) {
                    intResult = -1;   //not supported!
                    break;
                }
                if (readBuffer.length > 0) {
                    String data = new String(readBuffer);
                    // The first field of the pair is the status and the second is the count. The
                    // loop stops at the first block with this id and a non-negative status, and
                    // reports its count.
                    Pair result = parseResponse(data, responseId);
                    if ((int) result.first >= 0) {
                        intResult = (int) result.second;
                        break;
                    }
                }
                if (System.currentTimeMillis() - startTime > timeout) {
                    intResult = -2;   // timeout
                    break;
                }
            }
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(intResult));
        });
    }

    /**
     * 返回打印机状态，超时5000毫秒。
     */
    public void printerStatus(IStatusCallback callback) {
        printerStatus(5000, callback);
    }

    /**
     * 将打印机中存储的BMP图片放到标签的指定位置
     *
     * @param x    BMP的x坐标
     * @param y    BMP的y坐标
     * @param name 图片名称
     */
    public TSPLPrinter putBmp(int x, int y, String name) {
        writeCommand("PUTBMP");
        writeIntParam(x);
        writeIntParam(y);
        writeLine("\"" + name + "\"");
        return this;
    }

    /**
     * 在标签上绘制一个二维条码。
     *
     * @param x        二维条码左下角x坐标
     * @param y        二维条码左下角y坐标
     * @param cellSize 每个cell的宽度，单位：点
     * @param rotation 角度顺时针旋转
     * @param contents 二维码内容
     */
    public TSPLPrinter qrcode(int x, int y, int cellSize, int rotation, String contents) {
        return qrcode(x, y, "", cellSize, rotation, contents);
    }

    /**
     * 设置标签的原点坐标
     *
     * @param x 原点的x坐标
     * @param y 原点的y坐标
     */
    public TSPLPrinter reference(int x, int y) {
        writeCommand("REFERENCE");
        writeIntParam(x);
        writeIntLine(y);
        return this;
    }

    /**
     * 在标签上绘制反色区域
     *
     * @param x     长方形左上角x坐标
     * @param y     长方形左上角y坐标
     * @param width 长方形宽度
     * @param len   长方形高度
     */
    public TSPLPrinter reverse(int x, int y, int width, int len) {
        writeCommand("REVERSE");
        writeIntParam(x);
        writeIntParam(y);
        writeIntParam(width);
        writeIntLine(len);
        return this;
    }

    /**
     * 设置自动切刀
     *
     * @param set 0：关闭切刀 -1：BATCH模式，其它值：每打印该数量的标签切一次
     */
    public TSPLPrinter setCutter(int set) {
        // 0 maps to OFF and -1 to BATCH; any other value is sent as a label count, e.g. 5 sends
        // SET CUTTER 5.
        String param = String.valueOf(set);
        if (set == 0) {
            param = "OFF";
        } else if (set == -1) {
            param = "BATCH";
        }
        writeLine("SET CUTTER " + param);
        return this;
    }

    /**
     * 设置剥离模式
     *
     * @param ison 为true开启剥离模式，为false关闭
     */
    public TSPLPrinter setPeel(boolean ison) {
        if (ison) {
            writeLine("SET PEEL ON");
        } else {
            writeLine("SET PEEL OFF");
        }
        return this;
    }

    /**
     * 设置打印机名称
     *
     * @param model 打印机的型号
     */
    public TSPLPrinter setPrinterModel(String model) {
        writeLine("SET PRINTER_NAME \"" + model + "\"");
        return this;
    }

    /**
     * 设置撕纸模式
     *
     * @param ison 为true开启撕纸模式，为false关闭
     */
    public TSPLPrinter setTear(boolean ison) {
        if (ison) {
            writeLine("SET TEAR ON");
        } else {
            writeLine("SET TEAR OFF");
        }
        return this;
    }

    /**
     * 定义标签宽度和高度
     *
     * @param width  需要的标签宽度，单位：英寸
     * @param height 需要的标签高度，单位：英寸
     */
    public TSPLPrinter sizeInch(double width, double height) {
        writeCommand("SIZE");
        writeStringParam(String.valueOf(width));
        writeLine(String.valueOf(height));
        return this;
    }

    /**
     * 定义标签宽度和高度
     *
     * @param width  需要的标签宽度，单位：毫米
     * @param height 需要的标签高度，单位：毫米
     */
    public TSPLPrinter sizeMm(double width, double height) {
        writeCommand("SIZE");
        writeStringParam(width + "");
        writeLine(height + "");
        return this;
    }

    /**
     * 定义蜂鸣器状态
     *
     * @param level    声音级别
     * @param interval 持续的时间
     */
    public TSPLPrinter sound(int level, int interval) {
        writeCommand("SOUND");
        writeIntParam(level);
        writeIntLine(interval);
        return this;
    }

    /**
     * 设置系统打印速度
     *
     * @param speed 打印速度
     */
    public TSPLPrinter speed(double speed) {
        writeCommand("SPEED");
        writeLine(String.valueOf(speed));
        return this;
    }

    /**
     * 停止监听打印完成回调通知。
     */
    public void stopListenPrinterResult() {
        writeLine("SET RESPONSE OFF");
    }

    /**
     * 绑定文字标签
     *
     * @param x       标签，文字的左上角坐标
     * @param y       标签，文字的左上角坐标
     * @param font    设定字库 此字段不能有数字
     * @param content 内容
     */
    public TSPLPrinter text(int x, int y, String font, String content) {
        return text(x, y, font, 1, 1, content);
    }

    /**
     * Sends the whole buffer in one sendData call, which also logs it, and then empties the buffer
     * for the next command.
     */
    private void flushBuffer() {
        sendData(buffer.toByteArray());
        clearBuffer();
    }

    protected void writeBytes(byte[] data) {
        writeBytes(buffer, data);
    }

    /**
     * The integer form of writeLine: it ends the current command with n and CRLF, then flushes.
     */
    protected void writeIntLine(int n) {
        writeBytes(buffer, toBytes(n + "\r\n"));
        flushBuffer();
    }

    /**
     * 在标签上以传统条码的方式显示信息，可选条码类型如下：
     * 128, 128M,EAN128,25,25C，39,39C,93,EAN13，EAN13 + 2,EAN13 + 5,EAN8，EAN8 + 2,EAN8 +5,CODA和UPCA， UPCA + 2,UPCA + 5 ,UPCE,UPCE + 2,UPCE + 5，POST NET
     *
     * @param x        条码的x坐标位置
     * @param y        条码的y坐标位置
     * @param type     条码的类型，可选参数128, 128M,EAN128,25,25C，39,39C,93,EAN13，EAN13 + 2,EAN13 + 5,EAN8，EAN8 + 2,EAN8 +5,CODA和UPCA， UPCA + 2,UPCA + 5 ,UPCE,UPCE + 2,UPCE + 5，POST NET
     * @param height   条码的高度，单位：点
     * @param readable 条码字符的显示，0：不显示。1：在条码的下方显示。范围：0(off),1,2,3
     * @param rotation 角度顺时针旋转
     * @param contents 条码的数据内容
     */
    public TSPLPrinter barcode(int x, int y, String type, int height, int readable, int rotation, String contents) {
        // Fills in narrow and wide bar widths of 2 dots.
        return barcode(x, y, type, height, readable, rotation, 2, 2, contents);
    }

    /**
     * 将点阵图放到打印内存
     *
     * @param x         点阵图x坐标
     * @param y         点阵图y坐标
     * @param mode      显示的模式。 0：禁止，通过其它命令处理原有图片。1：OR操作，显示打印点阵图。 2：XOR操作 3：黑印
     * @param maxWidth  显示图片的最大宽度，如果图片较小还是显示原始大小。
     *                  打印到热敏纸的话，最大只能打印到纸张实际可打印的宽度内容。
     * @param bitmap    要打印的位图
     * @param algorithm 图片灰色化处理算法
     */
    public TSPLPrinter bitmap(int x, int y, int mode, int maxWidth, Bitmap bitmap, AlgorithmType algorithm) {
        int imgWidth = bitmap.getWidth(), pxW = imgWidth;
        Bitmap scaled = bitmap;
        // Same scaling rule as bitmapCompression: it scales when the image is at least maxWidth
        // wide.
        if (imgWidth >= maxWidth) {
            scaled = ImageUtils.scaleToWidth(bitmap, maxWidth);
            pxW = maxWidth;
        }
        int width = (pxW + 7) / 8;
        int height = scaled.getHeight();
        writeCommand("BITMAP");
        writeIntParam(x);
        writeIntParam(y);
        writeIntParam(width);
        writeIntParam(height);
        writeIntParam(mode);
        // Raw dot bytes are sent with no length field and no compression, right after the mode
        // argument.
        byte[] imgdata = ImageConverter.toDotBytes(scaled, algorithm, true);
        writeBytes(imgdata);
        writeLine("");
        // only the scaled copy is recycled, never the caller's bitmap
        if (scaled != bitmap && !scaled.isRecycled()) {
            scaled.recycle();
        }
        return this;
    }

    /**
     * 打印数据
     *
     * @param quantity 打印标签数量
     */
    public void print(int quantity) {
        writeCommand("PRINT");
        writeIntLine(quantity);
    }

    /**
     * 获取打印机状态
     *
     * @param timeout  超时 毫秒
     * @param callback 返回码：
     *                 <p>-1：无连接或对方未回复</p>
     *                 <p>-2：对方回复了一个空数据</p>
     *                 <p>其它：打印机返回的状态字节</p>
     */
    public void printerStatus(int timeout, IStatusCallback callback) {
        // Status codes from the printer are at least 0 after masking, so they never clash with -1
        // or -2.
        if (connection == null) {
            callback.receive(-1);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            // Sends an empty byte array through sendSync before reading.
            connection.sendSync(new byte[]{});
            byte[] readData = connection.readSync(timeout);
            // A single-byte first reply triggers one more read of up to 1000 ms. If that read has
            // data, it replaces the first reply instead of being appended.
            if (readData != null && readData.length == 1) {
                byte[] buf = connection.readSync(1000);
                if (buf != null && buf.length > 0) {
                    readData = buf;
                }
            }
            byte[] finalReadData = readData;
            POSConnect.mainThreadExecutor.execute(() -> {
                int statusCode;
                if (finalReadData == null) {
                    statusCode = -1;
                } else if (finalReadData.length == 0) {
                    statusCode = -2;
                } else if (finalReadData.length == 1) {
                    // Masking with 0xFF turns the signed byte into 0..255, so a byte 0x80 gives
                    // 128 rather than -128.
                    statusCode = finalReadData[0] & 0xFF;
                } else {
                    // For replies of two or more bytes, only the second byte is reported; for
                    // example, {0x00, 0x20} gives 32.
                    statusCode = finalReadData[1] & 0xFF;
                }
                callback.receive(statusCode);
            });
        });
    }

    /**
     * 在标签上绘制一个二维条码。
     *
     * @param x        二维条码左下角x坐标
     * @param y        二维条码左下角y坐标
     * @param level    纠错等级Q,M,H
     * @param cellSize 每个cell的宽度，单位：点
     * @param mode     角度顺时针旋转
     * @param content  二维码内容
     */
    public TSPLPrinter qrcode(int x, int y, String level, int cellSize, int mode, String content) {
        // Passes an empty model field. With the 5-argument form, qrcode(10,10,4,0,"abc") sends
        // QRCODE 10,10,,4,,0,"abc", with both empty fields kept as bare commas.
        return qrcode(x, y, level, cellSize, "", mode, content);
    }

    /**
     * 绑定文字标签
     *
     * @param x        标签，文字的左上角坐标
     * @param y        标签，文字的左上角坐标
     * @param font     设定字库 此字段不能有数字
     * @param xdot     字体的x轴方向放大倍数
     * @param ydot     字体的y轴方向放大倍数
     * @param content  内容
     */
    public TSPLPrinter text(int x, int y, String font, int xdot, int ydot, String content) {
        return text(x, y, font, 0, xdot, ydot, content);
    }

    /**
     * Reads closed {…} blocks from responseBuffer in order and returns the first whose id matches.
     * Blocks that don't match are dropped, and the open tail is kept for the next read.
     */
    private Pair parseResponse(String data, int responseId) {
        // Text left unmatched is thrown away once it passes 128 characters, so the buffer holds at
        // most that plus the newest read.
        if (responseBuffer.length() > 128) {
            responseBuffer.delete(0, responseBuffer.length());
        }
        responseBuffer.append(data);
        while (true) {
            int idx = responseBuffer.toString().indexOf('}');
            // A '}' at index 0 counts as nothing found, the same as no '}' at all, and the buffer
            // is left unchanged.
            if (idx <= 0) {
                //no data found
                return new Pair<>(-1, 0);
            }
            // Takes the block up to and including the first '}' and removes it before parsing, so
            // each block is looked at only once.
            String buff = responseBuffer.substring(0, idx + 1);
            responseBuffer.delete(0, idx + 1);
            Pair result = parseResponseBlock(buff, responseId);
            if ((int) result.first >= 0) {
                return result;
            }
        }
    }

    /**
     * 在标签上以传统条码的方式显示信息
     *
     * @param x        条码的x坐标位置
     * @param y        条码的y坐标位置
     * @param type     条码的类型
     * @param height   条码的高度，单位：点
     * @param readable 条码字符的显示
     * @param rotation 角度顺时针旋转
     * @param narrow   窄条宽度
     * @param wide     宽条宽度
     * @param contents 条码的数据内容
     */
    public TSPLPrinter barcode(int x, int y, String type, int height, int readable, int rotation,
                               int narrow, int wide, String contents) {
        writeCommand("BARCODE");
        writeIntParam(x);
        writeIntParam(y);
        writeStringParam("\"" + type + "\"");
        writeIntParam(height);
        writeIntParam(readable);
        writeIntParam(rotation);
        writeIntParam(narrow);
        writeIntParam(wide);
        writeLine("\"" + contents + "\"");
        return this;
    }

    /**
     * Returns (status, count) for a block whose id matches, otherwise (-1, 0). Text before the
     * first '{' is ignored.
     */
    private Pair parseResponseBlock(String buff, int responseId) {
        int idx = buff.indexOf('{');
        if (idx < 0) {
            //no data found
            return new Pair<>(-1, 0);
        }
        // Drops the '{' and everything before it, plus the last character, which parseResponse
        // guarantees is '}'.
        buff = buff.substring(idx + 1, buff.length() - 1);
        String[] parts = buff.split(",");
        int id, count, status = 0;
        if (parts.length >= 3) {
            // The fields are read as count, status, id; for example, {2,0,1234567} gives status 0
            // and count 2. Only the count is trimmed, so a non-numeric field throws
            // NumberFormatException, which is not caught here.
            count = Integer.parseInt(parts[0].trim());
            id = Integer.parseInt(parts[2]);
            if (id == responseId) {
                //found
                status = Integer.parseInt(parts[1]);
                return new Pair<>(status, count);
            }
        }
        return new Pair<>(-1, 0);
    }

    /**
     * 在标签上绘制一个二维条码。
     *
     * @param x        标签，文字的左上角坐标
     * @param y        标签，文字的左上角坐标
     * @param eclevel  纠错等级Q,M,H
     * @param n        每个cell的宽度，单位：点
     * @param model    模式参数
     * @param rotation 角度顺时针旋转
     * @param content  二维码内容
     */
    public TSPLPrinter qrcode(int x, int y, String eclevel, int n, String model, int rotation, String content) {
        writeCommand("QRCODE");
        writeIntParam(x);
        writeIntParam(y);
        writeStringParam(eclevel);
        writeIntParam(n);
        writeStringParam(model);
        writeIntParam(rotation);
        writeLine("\"" + content + "\"");
        return this;
    }

    protected void clearBuffer() {
        buffer.reset();
    }

    /**
     * 在标签上绘制一个二维条码。
     *
     * @param x           标签，文字的左上角坐标
     * @param y           标签，文字的左上角坐标
     * @param eclevel     纠错等级Q,M,H
     * @param n           每个cell的宽度，单位：点
     * @param model       模式参数
     * @param rotation    角度顺时针旋转
     * @param maskvalue   附加参数
     * @param modulevalue 附加参数
     * @param content     二维码内容
     */
    public TSPLPrinter qrcode(int x, int y, String eclevel, int n, String model, int rotation,
                              String maskvalue, String modulevalue, String content) {
        writeCommand("QRCODE");
        writeIntParam(x);
        writeIntParam(y);
        writeStringParam(eclevel);
        writeIntParam(n);
        writeStringParam(model);
        writeIntParam(rotation);
        writeStringParam(maskvalue);
        writeStringParam(modulevalue);
        writeLine("\"" + content + "\"");
        return this;
    }

    /**
     * Overrides narrow the return type to TSPLPrinter so sendData can be chained, and log the
     * bytes after handing them to the base class.
     */
    @Override
    public TSPLPrinter sendData(byte[] data) {
        super.sendData(data);
        LogUtils.logBytes(data);
        return this;
    }

    /**
     * 绑定文字标签
     *
     * @param x        标签，文字的左上角坐标
     * @param y        标签，文字的左上角坐标
     * @param font     设定字库 此字段不能有数字
     * @param rotation 顺时针旋转
     * @param xdot     字体的x轴方向放大倍数
     * @param ydot     字体的y轴方向放大倍数
     * @param content  内容
     */
    public TSPLPrinter text(int x, int y, String font, int rotation, int xdot, int ydot, String content) {
        writeCommand("TEXT");
        writeIntParam(x);
        writeIntParam(y);
        writeStringParam("\"" + font + "\"");
        writeIntParam(rotation);
        writeIntParam(xdot);
        writeIntParam(ydot);
        writeLine("\"" + content + "\"");
        return this;
    }

    @Override
    public TSPLPrinter sendData(List<byte[]> list) {
        super.sendData(list);
        LogUtils.logBytes(list);
        return this;
    }

    /**
     * Returns the count when the count is positive or the status equals target. Otherwise it goes
     * on to the next buffered block, and gives -1 when none is left.
     */
    private int parsePrinterResult(String data, int responseId, int target) {
        int status;
        Pair result = parseResponse(data, responseId);
        if ((int) result.first >= 0) {
            //found
            if ((int) result.second <= 0 && (int) result.first != target) {
                // Recursing with an empty string appends nothing and just parses the blocks still
                // left in responseBuffer.
                if (responseBuffer.length() > 0) {
                    //remaining data found
                    status = parsePrinterResult("", responseId, target);
                } else {
                    //not found
                    status = -1;
                }
            } else {
                // What is returned is the count, not the status, even when it was the status match
                // that ended the search.
                status = (int) result.second;
            }
        } else {
            //not found
            status = -1;
        }
        return status;
    }

    /**
     * 打PDF模式，每页按指定尺寸设置标签大小并打印
     *
     * @param x            将标签的x坐标需要设置
     * @param y            将标签的y坐标需要设置
     * @param wMm          标签的宽度：单位：毫米
     * @param hMm          标签的高度 单位：毫米
     * @param maxWidthDot  页面渲染的宽度，单位：点
     * @param type         图片灰色化处理算法
     * @param imgStrBase64 PDF文件的base64
     */
    public void pdfBase64(int x, int y, double wMm, double hMm, int maxWidthDot, String imgStrBase64, AlgorithmType type) {
        byte[] decode = Base64.decode(imgStrBase64, android.util.Base64.DEFAULT);
        //PdfRenderer不支持字节流，需先写入文件
        File file = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(decode);
            fos.close();
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
            for (int p = 0; p < pdfRenderer.getPageCount(); p++) {
                PdfRenderer.Page page = pdfRenderer.openPage(p);
                int originWidth = page.getWidth();
                int originHeight = page.getHeight();
                // Same height formula as the other pdfBase64 overload; only the label size
                // differs.
                int maxHeight = originHeight * maxWidthDot / originWidth;
                Bitmap bitmap = Bitmap.createBitmap(maxWidthDot, maxHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // Every page uses the caller's label size, whatever its rendered height is.
                sizeMm(wMm, hMm);
                cls();
                bitmapCompression(x, y, 3, maxWidthDot, bitmap, type);
                print();
                bitmap.recycle();
                page.close();
            }
            pdfRenderer.close();
            file.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty payload through sendData. The query methods call the connection's own
     * clearInput instead.
     */
    @Override
    protected void clearInput() {
        sendData(new byte[]{});
    }

    /**
     * Finds the text between the first and second occurrence of idStr in responseBuffer. It
     * returns an empty string until the id has been seen.
     */
    private String extractXpReply(String data, String idStr) {
        PrinterLog.debug("addXPData", "data:" + data);
        if (responseBuffer.length() > 128) {
            responseBuffer.delete(0, responseBuffer.length());
        }
        responseBuffer.append(data);
        String buff = responseBuffer.toString();
        // The start and end markers are the same string, the id itself.
        String dataEnd = idStr + "";
        if (!buff.contains(dataEnd)) {
            return "";
        }

        String result;
        if (buff.contains("" + idStr)) {
            // The id is made only of digits, so split treats it as a literal. For a reply
            // "XP123\r\nABC\r\n123", the text splits into "XP" and "\r\nABC\r\n", and the result
            // keeps those line breaks.
            String afterStart = buff.split("" + idStr)[1];
            if (buff.contains(dataEnd)) {
                result = afterStart.split(dataEnd)[0];
                // Removes only up to the end of the first occurrence of the id; the reply and the
                // closing id stay in the buffer.
                int endIdx = buff.indexOf(dataEnd) + dataEnd.length();
                responseBuffer.delete(0, endIdx);
                return result;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Sends the command wrapped between two OUT statements that echo a fresh id, then scans
     * replies for text marked by that id. retryTime 0 and 1 are the only attempts made.
     */
    private String queryDevice(String command, int retryTime) {
        // Allows the first call and one retry; a third attempt returns an empty string at once.
        if (retryTime > 1) {
            //retry over!
            return "";
        }
        // Each attempt, including a retry, uses a new millisecond id, so a late reply from the
        // earlier attempt does not match.
        String id = String.valueOf(System.currentTimeMillis());
        // The first OUT prints "XP" plus the id, so the id marks where the reply starts; the query
        // runs next, and a final OUT echoes the id again as an end marker.
        String wrapped = "OUT \"XP" + id + "\";\n" + command + "OUT \"" + id + "";
        connection.sendSync(wrapped.getBytes());
        // Up to four reads of up to 2000 ms each. Reads that don't contain the id are still added
        // to responseBuffer by extractXpReply.
        for (int times = 0; times < 4; times++) {
            byte[] readBytes = connection.readSync(2000);
            if (readBytes == null) {
                return "";
            }
            // An empty read starts a fresh attempt with a new id rather than continuing to read.
            if (readBytes.length == 0) {
                //return receive message error,should try again!
                return queryDevice(command, retryTime + 1);
            }
            String data = new String(readBytes);
            String result = extractXpReply(data, id);

            // Once a read contains the id, an empty extraction counts as a malformed reply and
            // leads to a retry.
            if (data.contains(id + "")) {
                if (!result.isEmpty()) {
                    return result;
                } else {
                    //return format data error,should try again!
                    return queryDevice(command, retryTime + 1);
                }
            }
        }
        // Four reads without the id give an empty string with no retry.
        return "";
    }
}
