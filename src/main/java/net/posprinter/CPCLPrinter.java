package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.posprinter.port.BasePrinterPort;
import net.posprinter.utils.BitmapScaler;
import net.posprinter.utils.BitmapCommands;
import net.posprinter.utils.PrinterLog;
import net.posprinter.utils.ByteArrayJoiner;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public class CPCLPrinter extends BasePrinter {

    public CPCLPrinter(IDeviceConnection connection) {
        super(connection);
    }


    /**
     * 初始化打印机
     *
     * @param offset 偏移
     * @return
     */
    public CPCLPrinter initializePrinter(int offset) {
        return initializePrinter(offset, 1);
    }

    /**
     * 初始化打印机
     *
     * @param offset   偏移
     * @param quantity 打印数量
     * @return
     */
    public CPCLPrinter initializePrinter(int offset, int quantity) {
        return initializePrinter(0, offset, quantity);
    }

    /**
     * 发送页面初始化指令
     *
     * @return
     */
    public CPCLPrinter initializePrinter(int offset, int xRes, int yRes) {
        StringBuilder sb = new StringBuilder("! ");
        sb.append(offset).append("").append(xRes).append(" ").append(yRes);
        sendCommand(sb);
        return this;
    }

    /**
     * 生成页面初始化指令数据，分辨率在水平和垂直方向上使用同一值
     */
    public byte[] getInitializeData(int resolution, int vOffset, int pageHeight, int pageQuantity) {
        StringBuilder sb = new StringBuilder("! ");
        sb.append(vOffset).append(" ");
        sb.append(resolution).append(" ");
        sb.append(resolution).append(" ");
        sb.append(pageHeight).append(" ");
        sb.append(pageQuantity).append("\r\n");
        return sb.toString().getBytes();
    }


    public byte[] getFormData() {
        return "FORM\r\n".getBytes();
    }


    /**
     * 添加文本对齐
     *
     * @param align 左右居中对齐｜ALIGNMENT_CENTER，ALIGNMENT_RIGHT, ALIGNMENT_LEFT
     * @return
     */
    public CPCLPrinter addAlign(String align) {
        return addAlign(align, -1);
    }

    /**
     * 添加文本对齐
     *
     * @param align  左右居中对齐
     * @param offset 偏移
     * @return
     */
    public CPCLPrinter addAlign(String align, int offset) {
        StringBuilder sb = new StringBuilder(align);
        if (offset > 0) {
            sb.append(" ").append(offset);
        }
        sendCommand(sb);
        return this;
    }

    /**
     * 为正文打印指定放大值
     *
     * @param width  宽放大值
     * @param height 高放大值
     * @return
     */
    public CPCLPrinter setMag(int width, int height) {
        if (width > 16) {
            width = 16;
        }
        if (width < 1) {
            width = 1;
        }
        if (height > 16) {
            height = 16;
        }
        if (height < 1) {
            height = 1;
        }
        StringBuilder sb = new StringBuilder("SETMAG");
        sb.append(" ").append(width).append(" ").append(height);
        sendCommand(sb);
        return this;
    }

    /**
     * 设置打印页面宽度
     *
     * @param width
     * @return
     */
    public CPCLPrinter addPageWidth(int width) {
        StringBuilder sb = new StringBuilder("PAGE-WIDTH ");
        sb.append(width);
        sendCommand(sb);
        return this;
    }


    public byte[] getPageWidthData(int width) {
        return ("PAGE-WIDTH " + width + "\r\n").getBytes();
    }


    public byte[] getSpeedData(int speed) {
        if (speed > 5) {
            speed = 5;
        }
        if (speed < 0) {
            speed = 0;
        }
        return ("SPEED " + speed + "\r\n").getBytes();
    }


    /**
     * 设置打印速度
     *
     * @param speed 0-5
     * @return
     */
    public CPCLPrinter addSpeed(int speed) {
        if (speed > 5) {
            speed = 5;
        }
        if (speed < 0) {
            speed = 0;
        }
        StringBuilder sb = new StringBuilder("SPEED ");
        sb.append(speed);
        sendCommand(sb);
        return this;
    }


    public CPCLPrinter addForm() {
        StringBuilder sb = new StringBuilder("FORM");
        sendCommand(sb);
        return this;
    }


    /**
     * 打印对齐后的数据
     */
    public void addPrint() {
        StringBuilder sb = new StringBuilder("PRINT");
        sendCommand(sb);
    }



    public byte[] getPrintData() {
        return "PRINT\r\n".getBytes();
    }


    public byte[] getCGGraphicsData(int x, int y, int width, Bitmap orgBtmap, AlgorithmType algorithmType) {
        Bitmap bitmap;
        int bitmapWidth = orgBtmap.getWidth();
        if (bitmapWidth < width) {
            width = bitmapWidth;
            bitmap = orgBtmap;
        } else {
            bitmap = BitmapScaler.scale(orgBtmap, width);
        }
        int width1bytes = (width + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 图片打印开始标识:
        byte[] st = toBytes("COMPRESSED-GRAPHICS " + width1bytes + " " + height + " " + x + " " + y + " ");
        writeBytes(outputStream, st);

        byte[] bitmapData = BitmapCommands.convert(bitmap, algorithmType, false);
        writeBytes(outputStream, bitmapData);
        // 图片打印结束标识
        byte[] end = toBytes("\r\n");
        writeBytes(outputStream, end);

        return outputStream.toByteArray();
    }

    /**
     * 发送位图数据，此命令用来压缩图形数据
     *
     * @param x          打印起始点 X 坐标。
     * @param y          打印起始点 Y 坐标。
     * @param width      位图的最大像素宽度。
     * @param orgBtmap   将要打印的图形位图。
     * @param algorithm  设置输出的二值化算法。
     * @return
     */
    public CPCLPrinter addCGraphics(int x, int y, int width, Bitmap orgBtmap, AlgorithmType algorithm) {
        Bitmap bitmap;
        int bitmapWidth = orgBtmap.getWidth();
        if (bitmapWidth < width) {
            width = bitmapWidth;
            bitmap = orgBtmap;
        } else {
            bitmap = BitmapScaler.scale(orgBtmap, width);
        }
        int width1bytes = (width + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 图片打印开始标识:
        byte[] st = toBytes("COMPRESSED-GRAPHICS " + width1bytes + " " + height + " " + x + " " + y + " ");
        writeBytes(outputStream, st);

        byte[] bitmapData = BitmapCommands.convert(bitmap, algorithm, false);
        writeBytes(outputStream, bitmapData);
        // 图片打印结束标识
        byte[] end = toBytes("\r\n");
        writeBytes(outputStream, end);

        sendData(outputStream.toByteArray());
        if (bitmap != orgBtmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return this;
    }


    /**
     * 发送位图数据，此命令用来压缩图形数据
     *
     * @param x         打印起始点 X 坐标。
     * @param y         打印起始点 Y 坐标。
     * @param maxWidth  位图的最大像素宽度。
     * @param orgBtmap  将要打印的图形位图。
     * @return
     */
    public CPCLPrinter addCGraphics(int x, int y, int maxWidth, Bitmap orgBtmap) {
        return addCGraphics(x, y, maxWidth, orgBtmap, AlgorithmType.Threshold);
    }


    /**
     * 发送未压缩的位图数据。
     *
     * @param x          打印起始点 X 坐标。
     * @param y          打印起始点 Y 坐标。
     * @param width      位图的最大像素宽度。
     * @param orgBtmap   将要打印的图形位图。
     * @param algorithm  设置输出的二值化算法。
     * @return
     */
    public CPCLPrinter addEGraphics(int x, int y, int width, Bitmap orgBtmap, AlgorithmType algorithm) {
        Bitmap bitmap;
        int bitmapWidth = orgBtmap.getWidth();
        if (bitmapWidth < width) {
            width = bitmapWidth;
            bitmap = orgBtmap;
        } else {
            bitmap = BitmapScaler.scale(orgBtmap, width);
        }
        int width1bytes = (width + 7) / 8;
        int height = bitmap.getHeight();

        StringBuilder stringBuilder = new StringBuilder("EXPANDED-GRAPHICS ");
        stringBuilder.append(width1bytes)
                .append(" ").append(height)
                .append(" ").append(x)
                .append(" ").append(y)
                .append(" ");
        byte[] bitmapData = BitmapCommands.convert(bitmap, algorithm, false);
        String bitmapStr = ByteArrayJoiner.encode(bitmapData) ;
        stringBuilder.append(bitmapStr);

        sendCommand(stringBuilder);
        if (bitmap != orgBtmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return this;
    }

    public CPCLPrinter addEGraphics(int x, int y, int width, Bitmap orgBtmap) {
        return addEGraphics(x, y, width, orgBtmap, AlgorithmType.Threshold);
    }


    /**
     * 指定条形码参数。一维条形码的高度，可以选择每个条形码元素的宽度比
     * @param x 条形码左侧 X 坐标。
     * @param y 条形码 Y 坐标。
     * @param type 条形码采用的编码： 39码｜93码｜128码，CODABAR码，UPCA码，UPCE码，EAN8码，EAN13码。
     * @param height 以点/线计的条码的高。
     * @param data
     * @return
     */
    public CPCLPrinter addBarcode(int x, int y, String type, int height, String data) {
        return addBarcode(x, y, type, 1, 1, height, data);
    }

    /**
     * 指定条形码参数。一维条形码的高度，可以选择每个条形码元素的宽度比
     * @param x 条形码左侧 X 坐标。
     * @param y 条形码 Y 坐标。
     * @param type 条形码采用的编码： 39码｜93码｜128码，CODABAR码，UPCA码，UPCE码，EAN8码，EAN13码。
     * @param wideBarWidth, 设置宽条的宽度
     * @param narrowBarWidth, 设置窄条的宽度
     * @param height 以点/线计的条码的高。
     * @param data
     * @return
     */
    public CPCLPrinter addBarcode(int x, int y, String type,
                                  int wideBarWidth,
                                  int narrowBarWidth,
                                  int height, String data) {
        StringBuilder stringBuilder = new StringBuilder("BARCODE ");
        stringBuilder.append(type).append(" ")
                .append(wideBarWidth).append(" ")
                .append(narrowBarWidth).append(" ")
                .append(height).append(" ")
                .append(x).append(" ")
                .append(y).append(" ")
                .append(data);
        sendCommand(stringBuilder);
        return this;
    }


    /**
     * 指定条形码参数。一维条形码的高度，可以选择每个条形码元素的宽度比(纵向)
     * @param x 条形码左侧 X 坐标。
     * @param y 条形码 Y 坐标。
     * @param type 条形码采用的编码： 39码｜93码｜128码，CODABAR码，UPCA码，UPCE码，EAN8码，EAN13码。
     * @param height 以点/线计的条码的高。
     * @param data
     * @return
     */
    public CPCLPrinter addBarcodeV(int x, int y, String type, int height, String data) {
        return addBarcodeV(x, y, type, 1, 1, height, data);
    }


    /**
     * 指定条形码参数。一维条形码的高度，可以选择每个条形码元素的宽度比(纵向)
     * @param x 条形码左侧 X 坐标。
     * @param y 条形码 Y 坐标。
     * @param type 条形码采用的编码： 39码｜93码｜128码，CODABAR码，UPCA码，UPCE码，EAN8码，EAN13码。
     * @param wideBarWidth, 设置宽条的宽度
     * @param narrowBarWidth, 设置窄条的宽度
     * @param height 以点/线计的条码的高。
     * @param data
     * @return
     */
    public CPCLPrinter addBarcodeV(int x, int y, String type,
                                   int wideBarWidth,
                                   int narrowBarWidth,
                                   int height, String data) {
        StringBuilder stringBuilder = new StringBuilder("VBARCODE ");
        stringBuilder.append(type).append(" ")
                .append(wideBarWidth).append(" ")
                .append(narrowBarWidth).append(" ")
                .append(height).append(" ")
                .append(x).append(" ")
                .append(y).append(" ")
                .append(data);
        sendCommand(stringBuilder);
        return this;
    }

    private CPCLPrinter addBarcodeTextParams(int font, int offset, int gap) {
        StringBuilder sb = new StringBuilder("BARCODE-TEXT ");
        sb.append(font).append(" ").append(offset).append(" ").append(gap);
        sendCommand(sb);
        return this;
    }

    /**
     * 制定条形码的文本参数。
     * @return
     */
    public CPCLPrinter addBarcodeText() {

        return addBarcodeTextParams(7, 0, 0);
    }


    /**
     * 取消条码文本。
     * @return
     */
    public CPCLPrinter addBarcodeTextOff() {
        StringBuilder sb = new StringBuilder("BARCODE-TEXT OFF");
        sendCommand(sb);
        return this;
    }


    /**
     * 发送蜂鸣指令
     *
     * @param times
     * @return
     */
    public CPCLPrinter addBeep(int times) {
        StringBuilder sb = new StringBuilder("BEEP ");
        sb.append(times);
        sendCommand(sb);
        return this;
    }


    /**
     * 绘制矩形，结束点坐标由起始点坐标加上偏移得到。
     *
     * @param x     起始点X坐标
     * @param y     起始点Y坐标
     * @param xEnd  结束点相对起始点的X偏移
     * @param yEnd  结束点相对起始点的Y偏移
     * @param width 边框线宽
     * @return
     */
    public CPCLPrinter addBox(int x, int y, int xEnd, int yEnd, int width) {
        StringBuilder sb = new StringBuilder("BOX ");
        sb.append(x).append(" ").append(y).append(" ").append(x + xEnd).append(" ").append(y + yEnd)
                .append(" ").append(width);
        sendCommand(sb);
        return this;
    }


    /**
     * 添加文本。
     *
     * @param x    字符块顶点轴坐标
     * @param y    字符块顶点坐标
     * @param text 数据
     * @return
     */
    public CPCLPrinter addText(int x, int y, String text) {
        return addText(x, y, CPCLConst.FNT_0, text);
    }

    /**
     * 添加文本。
     *
     * @param x    字符块顶点轴坐标
     * @param y    字符块顶点坐标
     * @param font 字体 (0 – 5, 55, 6, 7, 24)
     * @param text 数据
     * @return
     */
    public CPCLPrinter addText(int x, int y, String font, String text) {
        return addText(x, y, CPCLConst.ROTATION_0, font, text);
    }

    /**
     * @param x    字符块顶点轴坐标
     * @param y    字符块顶点坐标
     * @param size 文本指令（旋转方向）
     */
    public CPCLPrinter addText(int x, int y, String size, String font, String text) {
        StringBuilder sb = new StringBuilder(size);
        sb.append(" ").append(font).append(" 0 ").append(x).append(" ").append(y).append(" ").append(text);
        sendCommand(sb);
        return this;
    }

    /**
     * 绘制线条。
     *
     * @param x      当前位置X的坐标
     * @param y      当前位置Y的坐标
     * @param width  线条的宽度
     * @param height 线条的高度
     * @return
     */
    public CPCLPrinter addLine(int x, int y, int width, int height, int barWidth) {
        StringBuilder sb = new StringBuilder("LINE ");
        sb.append(x).append(" ").append(y).append(" ").append(width).append(" ").append(height).append(" ").append(barWidth);
        sendCommand(sb);
        return this;
    }


    /**
     * 绘制指定宽度和高度的白线。
     *
     * @param x      当前位置X的坐标
     * @param y      当前位置Y的坐标
     * @param width  线条的宽度
     * @param height 线条的高度
     * @return
     */
    public CPCLPrinter addInverseLine(int x, int y, int width, int height, int barWidth) {
        StringBuilder sb = new StringBuilder("INVERSE-LINE ");
        sb.append(x).append(" ").append(y).append(" ").append(width).append(" ").append(height).append(" ").append(barWidth);
        sendCommand(sb);
        return this;
    }


    /**
     * 添加二维码
     *
     * @param x    二维码顶部点X轴坐标
     * @param y    二维码顶部点Y轴坐标
     * @param data
     * @return
     */
    public CPCLPrinter addQRCode(int x, int y, String data) {
        return addQRCode(x, y, CPCLConst.QRCODE_MODE_ENHANCE, 6, data);
    }

    /**
     * 添加二维码
     *
     * @param x    二维码顶部点X轴坐标
     * @param y    二维码顶部点Y轴坐标
     * @param mode 模式1为原始模式，2为增强模式
     * @param u    单元大小
     * @param data
     * @return
     */
    public CPCLPrinter addQRCode(int x, int y, int mode, int u, String data) {
        StringBuilder sb = new StringBuilder("BARCODE QR ");
        sb.append(x).append(" ").append(y).append("")
                .append(mode).append("").append(u).append("").append(data).append("\r\n")
                .append("ENDQR");
        sendCommand(sb);
        return this;
    }



    /**
     * 发送指令
     *
     * @param sb
     * @return
     */
    private void sendCommand(StringBuilder sb) {
        sb.append("\r\n");
        sendData(toBytes(sb.toString()));
    }



    /**
     * 打印PDF
     * @param x start point x
     * @param y start point y
     * @param pdfFilePath pdf file path
     * @param paperWidth paper width
     * @param offset offset passed to initializePrinter
     * @return
     * @throws java.io.IOException
     */
    public CPCLPrinter printPdf(int x, int y, String pdfFilePath, int paperWidth, int offset) throws IOException {
        return printPdf(x,y,pdfFilePath,paperWidth,offset,AlgorithmType.Threshold);
    }


    /**
     * 打印PDF
     *
     * @param x start point x
     * @param y start point y
     * @param pdfFilePath pdf file path
     * @param paperWidth paper width
     * @param offset offset passed to initializePrinter
     *
     */
    public CPCLPrinter printPdf(int x, int y, String pdfFilePath, int paperWidth, int offset, AlgorithmType algorithm) throws IOException {
        File pdfFile = new File(pdfFilePath);
        if (!pdfFile.exists()) {
            throw new FileNotFoundException(pdfFilePath);
        }
        ParcelFileDescriptor fileDescriptor =
                ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
            PdfRenderer.Page page = pdfRenderer.openPage(i);
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();
            int printWidth = paperWidth;
            int printHeight = paperWidth * pageHeight / pageWidth;
            Bitmap bitmap = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            initializePrinter(offset);
            addCGraphics(x, y, paperWidth, bitmap,algorithm);
            addPrint();
            bitmap.recycle();
            page.close();
        }
        pdfRenderer.close();
        return this;
    }



    /**
     * 获取打印机mac地址
     */
    public void getBtMac(int timeout,IStrCallback callback) {
        if (connection == null) {
            return;
        }
        byte[] btMac = toBytes("BT GETMAC\r\n");
        sendData(btMac);
        connection.readData(timeout, (bytes) -> {
            if (bytes.length > 0) {
                String str = new String(bytes);
                String[] strings = str.split("=");
                if (strings.length > 1) {
                    callback.receive(strings[1].trim());
                } else {
                    callback.receive("");
                }
            } else {
                callback.receive("");
            }
        });
    }


    @Override
    protected void sendEmptyData() {
        sendData(new byte[]{});
    }

    /**
     * 获取打印机打印状态
     */
    public void printerStatus(IStatusCallback callback) {
        printerStatus(5000, callback);
    }

    /**
     * 获取打印机打印状态
     *
     * @param timeout 超时时间
     */
    public void printerStatus(int timeout, IStatusCallback callback) {
        if (connection == null) {
            callback.receive(CPCLConst.CONNECT_ERROR);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            connection.sendSync(new byte[]{});
            byte[] bytes = connection.readSync(timeout);
            if (bytes!=null && bytes.length == 1) {
                // a single byte may be followed by the full status
                byte[] moreBytes = connection.readSync(1000);
                if (moreBytes != null && moreBytes.length > 0) {
                    bytes = moreBytes;
                }
            }
            byte[] finalBytes = bytes;
            POSConnect.mainThreadExecutor.execute(() -> {
                int s;
                if (finalBytes == null) {
                    s = CPCLConst.CONNECT_ERROR;
                }else if(finalBytes.length == 0){
                    s = CPCLConst.READ_TIMEOUT;
                }else if (finalBytes.length == 1) {
                    s = (int) finalBytes[0] & 0x00FF;
                }else {
                    s = finalBytes[1] & 0xFF;
                }
                callback.receive(s);
            });
        });

    }

    @Override
    public CPCLPrinter sendData(byte[] bytes) {
        super.sendData(bytes);
        PrinterLog.log(bytes);
        return this;
    }

    @Override
    public CPCLPrinter sendData(List<byte[]> list) {
        super.sendData(list);
        PrinterLog.log(list);
        return this;
    }


}
