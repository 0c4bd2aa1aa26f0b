/*
 * Drives a receipt printer over the connection held by BasePrinter. Most public methods build
 * command bytes, usually with EscCommands or BitmapCommands, and pass them to sendData, then
 * return this so calls can be chained. Query methods send and then read on
 * POSConnect.backgroundThreadExecutor, and post the result back through
 * POSConnect.mainThreadExecutor. listenPrinterMessage starts a read loop that feeds addData.
 * addData collects bytes in a fixed buffer, cuts out frames that start with 0xAA 0x50 and end with
 * 0x5A 0xA5, and hands each frame's command byte and payload to dispatchReceived. Bitmap printing
 * scales the image to a width, splits it into strips and recycles the intermediate bitmaps.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.posprinter.result.ConnectInterruptMessage;
import net.posprinter.result.SendFailMessage;
import net.posprinter.util.BitmapCommands;
import net.posprinter.util.BitmapScaler;
import net.posprinter.util.ByteArrayJoiner;
import net.posprinter.util.EscCommands;
import net.posprinter.util.PrinterLog;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.model.AlgorithmType;
import net.posprinter.model.IReceive;
import net.posprinter.model.MediaInfo;
import net.posprinter.model.PTable;
import net.posprinter.model.PrinterInfo;
import net.posprinter.model.RevFwmVersionMo;
import net.posprinter.model.RevMileageMo;
import net.posprinter.model.RevStatusMo;
import net.posprinter.model.RevTaskEndMo;
import net.posprinter.model.RevTaskStartMo;
import net.posprinter.port.BasePrinterPort;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IInfoCallback;
import net.posprinter.posprinterface.IReadCallback;
import net.posprinter.posprinterface.IReceiveCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.posprinterface.UdpCallback;

/**
 * ESC指令
 */

public class POSPrinter extends BasePrinter {
    /**
     * Keys are autoboxed Integers. dispatchReceived looks them up with the frame's command byte
     * widened to int. A command byte of 0x80 or above is sign-extended to a negative number, so it
     * can never match any of these keys.
     */
    private static final Map receiveClassMap = new HashMap();

    /**
     * 接收帧的指令字节与解析类的对应关系
     */
    static {
        // 0x13 and 0x03 both build RevStatusMo. Frames of either kind therefore share lastStatusMo
        // and go through the same duplicate-status check in dispatchReceived.
        receiveClassMap.put(0x11, RevFwmVersionMo.class);
        receiveClassMap.put(0x12, RevMileageMo.class);
        receiveClassMap.put(0x13, RevStatusMo.class);
        receiveClassMap.put(0x03, RevStatusMo.class);

        // The values 0x01 and 0x02 are the command bytes that taskStart and taskEnd place in the
        // frames they send.
        receiveClassMap.put(0x01, RevTaskStartMo.class);
        receiveClassMap.put(0x02, RevTaskEndMo.class);
    }

    /**
     * Static, so every POSPrinter instance shares it. searchNetDevice and udpNetConfig use it
     * without any printer connection.
     */
    public static PosUdpNet posUdpNet = new PosUdpNet();
    /**
     * 接收缓冲区，1024个字节
     */
    private final byte[] receiveBuffer = new byte[1024];
    /**
     * 缓冲区中有效数据长度
     */
    private int bufferLength = 0;
    /**
     * 上次接收的打印机状态信息，用于判断是否重复上发
     */
    private RevStatusMo lastStatusMo;
    /**
     * 接收数据消息回调
     */
    private IReceiveCallback receiveCallback;
    /**
     * 是否已经回调发送失败过了，避免多次回调
     */
    private boolean statusDelivered = false;

    /**
     * Passes the connection to BasePrinter. The methods below reach it through the inherited
     * connection field, and several of them first check that field for null.
     */
    public POSPrinter(IDeviceConnection connection) {
        super(connection);
    }

    /**
     * 添加接收缓存，并解析其中的完整帧
     * @param buf
     */
    public void addData(byte[] buf) {
        //缓冲区，放不下时丢弃最早的字节
        int offset = 0;
        // A chunk larger than the whole buffer keeps only its last bytes. For a 1500-byte chunk,
        // offset is 476 and length is 1024, so the first 476 bytes are never stored.
        int length = buf.length;
        if (length > receiveBuffer.length) {
            offset = length - receiveBuffer.length;
            length = receiveBuffer.length;
        }
        // If the old and new bytes together would overflow, the oldest stored bytes are shifted
        // out. With bufferLength 900 and length 200, drop is 76: the newest 824 stored bytes move
        // to the front and the new 200 bytes are appended at index 824, filling all 1024. When the
        // chunk alone fills the buffer, drop equals bufferLength and every stored byte is
        // discarded.
        if (bufferLength + length > receiveBuffer.length) {
            int drop = bufferLength + length - receiveBuffer.length;
            System.arraycopy(receiveBuffer, drop, receiveBuffer, 0, bufferLength - drop);
            bufferLength -= drop;
        }
        System.arraycopy(buf, offset, receiveBuffer, bufferLength, length);
        bufferLength += length;
        // The smallest frame has 2 header bytes, 1 command byte, 2 length bytes and 2 tail bytes,
        // and no payload. Anything shorter cannot hold a frame, so the bytes stay stored until
        // more arrive.
        if (bufferLength < 7) {//最短帧7个字节，就不处理了
            return;
        }
        //用游标标记下一次处理的位置，处理完一帧，给游标赋值
        int nextIndex = 0;
        // The index is not moved past a frame once it has been handled, so the scan keeps going
        // through that frame's payload. nextIndex records only where the last accepted frame
        // ended.
        for (int index = 0; index < bufferLength; index++) {
            // The & 0xff is needed because Java bytes are signed: 0xAA read as a byte is -86 and
            // would never equal the int 0xaa. 0x50 is below 0x80, so the second byte can be
            // compared directly.
            if ((receiveBuffer[index] & 0xff) == 0xaa
                    && (index + 1) < bufferLength
                    && receiveBuffer[index + 1] == 0x50) {//帧头标识
                // A header was found, but the bytes from it to the end of the buffer are too few
                // for even an empty frame. Breaking leaves them in place, because nextIndex does
                // not move past them.
                if ((index + 7) > bufferLength) {
                    break;//退出循环，继续等待数据
                }
                //已经可以获取长度字节了
                int dataSize = ByteArrayJoiner.readLength(receiveBuffer, index + 3);
                // A negative length, or one that could never fit in the buffer after this header,
                // marks a false header. The scan moves on to the next byte instead of waiting for
                // data that cannot arrive.
                if (dataSize < 0 || dataSize > receiveBuffer.length - (index + 7)) {
                    continue;
                }
                // The length is valid but the payload and tail have not all arrived. Break, and
                // let the next addData call finish the frame.
                if ((index + 7) + dataSize > bufferLength) {//长度不够完整帧
                    break;
                }
                // The tail sits right after the payload. For a frame at index 0 with dataSize 3,
                // the payload is bytes 5 to 7, the tail is bytes 8 and 9, and the next frame may
                // start at 10. A wrong tail means the header was false.
                if (receiveBuffer[index + 5 + dataSize] != 0x5A//帧尾
                        || (receiveBuffer[index + 5 + dataSize + 1] & 0xff) != 0xA5) {
                    continue;
                }
                //能走到这里说明是一个完整帧了
                final int cmd = receiveBuffer[index + 2];
                //截取有效数据
                byte[] data = Arrays.copyOfRange(receiveBuffer, index + 5, dataSize + index + 5);
                // This is one past the frame's last tail byte, which is index + 7 + dataSize.
                nextIndex = index + 7 + dataSize;//一个完整帧的结束地址下个字节
                //解析有效帧信息，回调给APP
                dispatchReceived(cmd, data);
            }
        }
        //把缓冲区中剩余的字节拷贝到最前面
        if (nextIndex > 0 && nextIndex < bufferLength) {
            // Moves the unprocessed tail to the front. With bufferLength 20 and nextIndex 10,
            // bytes 10 to 19 become bytes 0 to 9 and bufferLength becomes 10. If no frame was
            // accepted, nextIndex stays 0 and nothing is removed, so stray bytes stay until
            // overflow shifts them out.
            System.arraycopy(receiveBuffer, nextIndex, receiveBuffer, 0, bufferLength - nextIndex);
            bufferLength -= nextIndex;
        } else if (nextIndex > 0) {//全部处理完了，没有剩余未处理的字节
            // The last frame ended exactly at the end of the data, so the buffer is emptied.
            bufferLength = 0;
        }
    }

    /**
     * 查询类型4的状态，返回12或0
     * @param callback
     */
    private void checkPaperStatus(IStatusCallback callback) {
        // Query type 0x04 with a 2-second timeout. Its result is sent to the same callback that
        // printerStatus received, so the caller gets a single answer.
        printerCheck(0x04, 2000, (data) -> {
            // checkBaseStatus reports null, empty and multi-byte replies to the callback itself.
            // The code goes on only when the reply is exactly one byte.
            if (!checkBaseStatus(data, callback)) {
                return;
            }
            byte errorCode = data[0];
            // A byte with its high bit set is negative once read as a Java byte. It is passed to
            // the callback unchanged, as a negative code.
            if (errorCode < 0) {
                callback.receive(errorCode);
                return;
            }
            // Bit 0x04 or 0x08 gives 12, and anything else gives 0. For example, 0x1E has both
            // bits and gives 12, while 0x12 gives 0.
            if ((errorCode & 0x0C) > 0) {
                callback.receive(12);
            } else {
                callback.receive(0);
            }
        });
    }

    /**
     * 搜索网络设备
     * @throws SocketException
     */
    public static void searchNetDevice(UdpCallback callback) throws SocketException {
        // The shared posUdpNet is used only after POSConnect.appCtx has been set. Otherwise a
        // NullPointerException with this message is thrown.
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }
        posUdpNet.searchNetDevice(callback);
    }

    public static void udpNetConfig(byte[] ip, byte[] gatewayIp, byte[] mask, byte[] dns, boolean dhcp) {
        // The five settings are forwarded unchecked to the shared posUdpNet, with no connection
        // check.
        posUdpNet.udpNetConfig(ip, gatewayIp, mask, dns, dhcp);
    }

    /**
     * 查询钱箱状态
     * @param callback
     */
    public void cashBoxCheck(IStatusCallback callback) {
        // Query type 1 with a 5-second timeout. printerCheck delivers null when there is no
        // connection, and that falls into the -1 branch below.
        printerCheck(1, 5000, (data) -> {
            // Any reply other than exactly one byte gives -1. This covers a timeout, a missing
            // connection and a longer reply.
            if (data == null || data.length != 1) {
                callback.receive(-1);
                return;
            }
            // Bit 0x04 of the single reply byte gives 1, and otherwise the result is 0.
            if ((data[0] & 0x04) > 0) {
                callback.receive(1);
            } else {
                callback.receive(0);
            }
        });
    }

    /**
     * 查看固件版本
     */
    public void checkFirmwareVersion() {
        // Nothing here reads a reply. Any answer can reach the app only through the read loop
        // started by listenPrinterMessage.
        sendData(new byte[]{});
    }

    /**
     * 查看里程数
     */
    public void checkMileage() {
        // As with checkFirmwareVersion, no reply is read here.
        sendData(new byte[]{});
    }

    /**
     * 清除所有NV位图
     */
    public POSPrinter clearNVImage() {
        // Returns this so that more commands can be chained.
        sendData(new byte[]{});
        return this;
    }

    public void clearTransaction() {
        // Forwarded to the connection with no null check, unlike most other methods in this class.
        connection.clearTransaction();
    }

    /**
     * 切纸
     * @param waitDistance 走纸距离
     * @return
     */
    public POSPrinter cutHalfAndFeed(int waitDistance) {
        // Passes cut mode 0x42 together with the feed distance.
        byte[] data = EscCommands.cutPaperAndFeed(0x42, waitDistance);
        sendData(data);
        return this;
    }

    /**
     * 切纸
     * @return
     */
    public POSPrinter cutPaper() {
        // The no-argument form uses cut mode 1.
        return cutPaper(1);
    }

    /**
     * 下载NV位图
     * @param paths
     * @param alignment
     * @return
     */
    public POSPrinter downloadNVImage(String paths, int alignment) {
        // Uses AlgorithmType.None as the image processing type.
        return downloadNVImage(paths, alignment, AlgorithmType.None);
    }

    /**
     * 走点距离
     * @param distance
     * @return
     */
    public POSPrinter feedDot(int distance) {
        //走点距离
        byte[] bytes = EscCommands.feedDot(distance);
        // The distance goes unchanged into EscCommands.feedDot.
        sendData(bytes);
        return this;
    }

    /**
     * 走一行
     * @return
     */
    public POSPrinter feedLine() {
        // Feeds a single line through feedLine(int).
        return feedLine(1);
    }

    /**
     * 获取纸张信息
     * @param readCallback
     */
    public void getMediaInfo(IReadCallback readCallback) {
        // With no connection it returns silently, and readCallback is never called.
        if (connection == null) {
            return;
        }
        sendData(new byte[]{});
        // Waits up to 3000 ms. A null reply gives -3, an empty reply gives -4, and an exception
        // from MediaInfo.parseMsg gives -1 with the exception message.
        connection.readData(3000, (data) -> {
            if (data == null) {//连接错误
                readCallback.onFailure(-3, "Connection error");
                return;
            }
            //说明没有收到返回信息
            if (data.length == 0) {
                readCallback.onFailure(-4, "Read timeout");
                return;
            }
            MediaInfo mediaInfo = new MediaInfo();
            try {
                mediaInfo.parseMsg(data);
                readCallback.onSuccess(mediaInfo);
            } catch (Exception e) {
                readCallback.onFailure(-1, e.getMessage());
            }
        });
    }

    /**
     * 获取打印机信息
     * @param callback
     */
    public void getPrinterInfo(IInfoCallback callback) {
        // The reads block, so they run off the calling thread. The cast below assumes the
        // connection is a BasePrinterPort.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            ((BasePrinterPort) connection).clearInput();
            // The connection type is recorded before any read, so it is known even if a later read
            // fails.
            final PrinterInfo printerInfo = new PrinterInfo(connection.getConnectType());
            // Five synchronous reads run in a fixed order: model id, firmware version, marker
            // name, serial number, then model name. On failure readInfoString has already posted
            // null to the callback, so returning here makes sure the callback gets exactly one
            // call.
            String temp = readInfoString(new byte[]{}, callback);
            if (temp == null) {
                return;
            }
            printerInfo.modelId = temp;
            temp = readInfoString(new byte[]{}, callback);
            if (temp == null) {
                return;
            }
            printerInfo.firmwareVersion = temp;
            temp = readInfoString(new byte[]{}, callback);
            if (temp == null) {
                return;
            }
            printerInfo.markerName = temp;
            temp = readInfoString(new byte[]{}, callback);
            if (temp == null) {
                return;
            }
            printerInfo.serialNumber = temp;
            // The same serial string fills both fields.
            printerInfo.printerUniqueId = temp;//序列号同时作为唯一id
            temp = readInfoString(new byte[]{}, callback);
            if (temp == null) {
                return;
            }
            printerInfo.modelName = temp;
            // The result is posted to the main thread only after all five reads succeed.
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(printerInfo));
        });
    }

    /**
     * With no connection it returns without calling the callback.
     */
    public void getSerialNumber(IDataCallback callback) {
        if (connection == null) {
            return;
        }
        sendData(new byte[]{});
        // The raw reply bytes go straight to the callback after a timeout of up to 3000 ms,
        // without any parsing.
        connection.readData(3000, callback);
    }

    /**
     * 初始化打印机
     * @return
     */
    public POSPrinter initializePrinter() {
        // Sends the bytes from EscCommands.initialize and returns this.
        sendData(EscCommands.initialize());
        return this;
    }

    /**
     * 监听打印机消息
     * @param receiveCallback
     */
    public void listenPrinterMessage(IReceiveCallback receiveCallback) {
        // Resetting the flag lets the new listener receive one SendFailMessage again.
        statusDelivered = false;
        // The callback is stored before the connection check, so it is kept even when there is no
        // connection yet.
        this.receiveCallback = receiveCallback;
        if (connection == null) {
            return;
        }
        if (connection instanceof BasePrinterPort) {
            // The lambda reads this.receiveCallback each time it runs. After
            // stopListenPrinterMessage clears the field, it does nothing.
            IStrCallback errorCallback = (msg) -> {
                IReceiveCallback callback = this.receiveCallback;
                if (callback != null) {
                    callback.callback(new ConnectInterruptMessage(msg, connection.getConnectInfo()));
                }
            };
            ((BasePrinterPort) connection).setErrorCallback(errorCallback);
            // Only the first status message is passed on as a SendFailMessage. Later ones are
            // dropped until listenPrinterMessage is called again.
            IStrCallback statusCallback = (msg) -> {
                IReceiveCallback callback = this.receiveCallback;
                if (callback != null && !statusDelivered) {//回调过一次后就不再回调了
                    statusDelivered = true;
                    callback.callback(new SendFailMessage(msg, connection.getConnectInfo()));
                }
            };
            ((BasePrinterPort) connection).setStatusCallback(statusCallback);
        }
        connection.sendData(new byte[0]);
        // Every chunk read from the connection goes to addData, which extracts frames and
        // dispatches them to receiveCallback.
        connection.startReadLoop(this::addData);
    }

    /**
     * Returns this so that more commands can be chained.
     */
    public POSPrinter mediaCalibration() {
        sendData(new byte[]{});
        return this;
    }

    /**
     * 开钱箱
     * @param open
     * @return
     */
    public POSPrinter openCashBox(int open) {
        // Uses 30 and 255 as the two timing arguments.
        return openCashBox(open, 30, 255);
    }

    /**
     * 开启或关闭自动返回打印状态
     * @param autoPrintState
     * @return
     */
    public POSPrinter openOrCloseAutoReturnPrintState(int autoPrintState) {

        // The argument goes unchanged into EscCommands.autoReturnStatus.
        sendData(EscCommands.autoReturnStatus(autoPrintState));
        return this;
    }

    /**
     * 根据printerStatusII的状态位返回单一状态码，负数表示读取错误，0表示无异常
     * @param callback
     */
    public void pingPrinter(IStatusCallback callback) {
        // Turns the bit mask from printerStatusII into one code, checking bits in a fixed priority
        // order.
        printerStatusII((status) -> {
            // -3 (no reply) and -4 (short reply) from printerStatusII are passed on unchanged.
            if (status < 0) {
                callback.receive(status);
                return;
            }
            // The earliest set bit wins. A status of 0x24 gives 3, because 0x04 is checked before
            // 0x20.
            if ((status & 0x01) > 0) {
                callback.receive(0x01);
                return;
            }
            if ((status & 0x02) > 0) {
                callback.receive(0x02);
                return;
            }
            if ((status & 0x04) > 0) {
                callback.receive(0x03);
                return;
            }

            // Bits 0x08 and 0x10 have no branch of their own. A status of 0x18 therefore falls
            // through to 0.
            if ((status & 0x20) > 0) {
                callback.receive(0x04);
                return;
            }
            if ((status & 0x40) > 0) {
                callback.receive(0x05);
                return;
            }
            if ((status & 0x80) > 0) {
                callback.receive(0x06);
                return;
            }

            callback.receive(0);
        });
    }

    /**
     * 打印条形码
     * str条形码数据
     * tapy码制类型
     * @return
     */
    public POSPrinter printBarCode(String str, int tapy) {
        // Uses 0xa2 as the default barcode height.
        return printBarCode(str, tapy, 0xa2);
    }

    /**
     * 打印位图
     * @param path  位图文件路径
     * @param alignment 对齐方式
     * @param width  位图宽度
     * @return
     */
    public POSPrinter printBitmap(String path, int alignment, int width) {
        // Uses type 0 and AlgorithmType.None.
        return printBitmap(path, alignment, width, 0);
    }

    /**
     * 使用图片压缩算法打印图片
     * @param bitmap    待打印位图
     * @param alignment  对齐方式
     * @param widthpx    打印位图宽度
     * @return
     */
    public POSPrinter printBitmapCompress(Bitmap bitmap, int alignment, int widthpx) {
        // Uses 0 for the alignOrImage argument.
        return printBitmapCompress(bitmap, alignment, widthpx, 0);
    }

    /**
     * 打印NV位图
     * @param id    NV图片id号
     * @param alignment
     * @return
     */
    public POSPrinter printNVImage(int id, int alignment) {
        // The id and alignment go unchanged into EscCommands.printNVImage.
        sendData(EscCommands.printNVImage(id, alignment));
        return this;
    }

    /**
     * 打印PDF417码
     * @param s
     * @return
     */
    public POSPrinter printPDF417(String s) {
        // Defaults: error correction 3, width 3, automatic row count 0, proportion 0, height mode
        // 48, maxWidth 0. The full overload then raises maxWidth to 48.
        return printPDF417(s, 3, 3, 0, 0, 48, 0, 0);
    }

    /**
     * 打印页模式数据
     * @return
     */
    public POSPrinter printPageModelData() {
        // Sends the bytes from EscCommands.printPageData and returns this.
        sendData(EscCommands.printPageData());
        return this;
    }

    /**
     * 打印二维码
     * @param s
     * @return
     */
    public POSPrinter printQRCode(String s) {
        // Uses alignment 1.
        return printQRCode(s, 1);
    }

    /**
     * 打印字符串
     * @param str
     * @return
     */
    public POSPrinter printString(String str) {
        // The string is encoded by toBytes and sent with no styling commands.
        sendData(toBytes(str));
        return this;
    }

    /**
     * 打印表格
     * @param table
     * @return
     */
    public POSPrinter printTable(PTable table) {
        try {
            // The table writes straight to the connection with the current charset, so it bypasses
            // this class's sendData. An encoding failure is rethrown as an unchecked exception.
            table.print(connection, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * 打印字符串
     * @param str
     * @param alignment 对齐方式
     * @param attribute 文字属性，按位设置
     * @param ratio 文字大小
     * @return
     */
    public POSPrinter printText(String str, int alignment, int attribute, int ratio) {
        // All commands are collected and sent together in one sendData(list) call.
        List<byte[]> list = new ArrayList<>();
        //设置对齐
        list.add(EscCommands.alignment(alignment));
        // Attribute bits: 0x01 bold, 0x08 reverse, 0x10 upside-down, 0x100 underline 2, and 0x80
        // underline 1. 0x100 takes priority, so 0x181 gives bold with underline 2. Clear bits add
        // no command at all.
        if ((attribute & 0x01) > 0) {
            list.add(EscCommands.bold(1));
        }
        if ((attribute & 0x08) > 0) {
            list.add(EscCommands.reverse(1));
        }
        if ((attribute & 0x10) > 0) {
            list.add(EscCommands.upsideDown(1));
        }
        if ((attribute & 0x100) > 0) {
            list.add(EscCommands.underline(2));
        } else if ((attribute & 0x80) > 0) {
            list.add(EscCommands.underline(1));
        }

        // The ratio goes unchanged into EscCommands.textSize.
        list.add(EscCommands.textSize(ratio));
        list.add(toBytes(str));
        // After the text, alignment and every style are set back to 0. Each call therefore ends in
        // the same state, whatever was set before it.
        list.add(EscCommands.alignment(0));

        //并将文字配置恢复
        list.add(EscCommands.bold(0));
        list.add(EscCommands.reverse(0));
        list.add(EscCommands.upsideDown(0));
        list.add(EscCommands.underline(0));
        list.add(EscCommands.textSize(0));
        sendData(list);
        return this;
    }

    /**
     * 打印字符串
     * @param str
     * @param alignment  对齐方式
     * @return
     */
    public POSPrinter printTextAlignment(String str, int alignment) {
        // Sends the text with no attributes and ratio 0.
        printText(str, alignment, 0, 0);
        return this;
    }

    /**
     * 按文字属性打印字符串
     * @param str
     * @param attribute 属性
     * @return
     */
    public POSPrinter printTextAttribute(String str, int attribute) {
        // Left-aligned, ratio 0.
        printText(str, 0, attribute, 0);
        return this;
    }

    /**
     * 按文字大小打印字符串
     * @param str
     * @param ratio  文字大小
     * @return
     */
    public POSPrinter printTextSize(String str, int ratio) {
        // Left-aligned, no attributes.
        printText(str, 0, 0, ratio);
        return this;
    }

    public POSPrinter printTwoColorBitmap(Bitmap bmp, int alignment, int widthpx, int value_316, int value_337) {
        // Scales the bitmap to widthpx. The result may be the bitmap that was passed in.
        Bitmap scaled = BitmapScaler.scaleToWidth(bmp, widthpx);
        List<byte[]> list = new ArrayList<>();
        list.add(EscCommands.alignment(alignment));
        // The image is sent in strips at most 312 rows high, each converted separately.
        List<Bitmap> mBitmaps = BitmapScaler.splitByHeight(312, scaled);
        for (int i = 0; i < mBitmaps.size(); i++) {
            list.add(BitmapCommands.twoColorRaster(value_316, mBitmaps.get(i), value_337));
            // Each strip is recycled as soon as its bytes are built.
            if (!mBitmaps.get(i).isRecycled()) {
                mBitmaps.get(i).recycle();
            }
        }
        // The scaled copy is recycled only when it differs from bmp, so the caller's bitmap is
        // left usable.
        if (scaled != bmp && !scaled.isRecycled()) {
            scaled.recycle();
        }
        list.add(EscCommands.alignment(0));
        sendData(list);
        return this;
    }

    /**
     * 查询打印机，返回原始数据，连接不存在时返回null
     * @param paramByte
     * @param timeout
     * @param dataCallback
     */
    public void printerCheck(int paramByte, int timeout, IDataCallback dataCallback) {
        // The callback is later posted to the main thread. With no connection, though, it is
        // called right away on the caller's thread.
        PrinterLog.debug("printerCheck");//log
        if (connection == null) {
            dataCallback.receive(null);
            return;
        }
        // The synchronous send and read run on the background executor.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            // Stale input is cleared first, so readSync returns only this query's reply.
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            connection.sendSync(EscCommands.statusQuery(paramByte));//打印机查询类型
            // Waits up to timeout ms. What it returns on timeout is passed through as is.
            byte[] data = connection.readSync(timeout);
            // The raw reply is handed back on the main thread.
            POSConnect.mainThreadExecutor.execute(() -> {
                dataCallback.receive(data);
            });
        });
    }

    /**
     * 获取打印机状态，错误信息用返回的负数表示
     */
    public void printerStatus(IStatusCallback statusCallback) {
        // Query type 0x02 with a 5-second timeout.
        PrinterLog.debug("printerStatus");//log
        // Tests run in priority order: 0x08 gives 8, 0x04 gives 16, 0x20 gives 1 and 0x40 gives
        // 64. A byte with both 0x10 and 0x02 set leads to a second query. Anything else gives -1.
        printerCheck(0x02, 5000, (data) -> {
            if (!checkBaseStatus(data, statusCallback)) {
                return;
            }
            byte errorCode = data[0];
            // A negative byte, meaning its high bit is set, is passed on raw.
            if (errorCode < 0) {
                statusCallback.receive(errorCode);
                return;
            }
            if ((errorCode & 0x08) > 0) {
                statusCallback.receive(8);
                return;
            }
            // A byte of 0x16 gives 16, because 0x08 is clear and 0x04 is checked next.
            if ((errorCode & 0x04) > 0) {
                statusCallback.receive(16);
                return;
            }
            if ((errorCode & 0x20) > 0) {
                statusCallback.receive(1);
                return;
            }
            if ((errorCode & 0x40) > 0) {
                statusCallback.receive(64);
                return;
            }
            // For example, 0x12 matches none of the earlier bits. checkPaperStatus then sends 12
            // or 0 to the same callback.
            if ((errorCode & 0x10) > 0 && (errorCode & 0x02) > 0) {//继续查询
                checkPaperStatus(statusCallback);
                return;
            }
            statusCallback.receive(-1);
        });
    }

    /**
     * 查询打印机状态，返回状态位组合
     * -3 没有返回数据，-4 返回数据不足
     * @param statusCallback 返回信息回调
     */
    public void printerStatusII(IStatusCallback statusCallback) {
        // The send and the 3-second read block, so they run on the background executor. connection
        // is not checked for null here.
        PrinterLog.debug("printerStatusII");//log
        POSConnect.backgroundThreadExecutor.execute(() -> {
            // Clearing old input keeps earlier bytes from being read as this reply.
            if (connection instanceof BasePrinterPort) {
                ((BasePrinterPort) connection).clearInput();
            }
            sendData(new byte[]{});
            final byte[] data = connection.readSync(3000);
            // -3 means no reply and -4 means fewer than 4 bytes. Otherwise check() decodes only
            // the first four bytes.
            final int result = data == null ? -3 :
                    data.length < 4 ? -4 : check(data);
            POSConnect.mainThreadExecutor.execute(() -> statusCallback.receive(result));
        });
    }

    /**
     * 将打印机返回的前4个字节转换为状态位
     */
    private int check(byte[] data) {
        // Some flags are set when the device bit is clear: 0x01, 0x02 and 0x10. The rest are set
        // when it is present. For example, {0x10, 0x90, 0, 0} gives 0.
        int result = (data[0] & 0x10) == 0 ? 1 : 0;
        result |= (data[1] & 0x80) == 0 ? 2 : 0;
        // Flag 0x04 is set when either bit 0x20 or bit 0x04 of the second byte is set.
        result |= (data[1] & 0x24) > 0 ? 4 : 0;
        result |= (data[1] & 2) > 0 ? 8 : 0;
        result |= (data[1] & 0x10) == 0 ? 0x10 : 0;
        result |= (data[1] & 0x40) > 0 ? 0x20 : 0;
        // The third and fourth bytes each give one flag: 0x40 and 0x80.
        result |= (data[2] & 0x08) == 0 ? 0 : 0x40;
        result |= (data[3] & 0x04) == 0 ? 0 : 0x80;
        return result;
    }

    /**
     * 打印点阵数据
     * @param mode 点阵模式，0x20/0x21时数据长度按3字节一列计算
     * @param data 点阵数据
     * @return
     */
    @Deprecated
    public POSPrinter selectBitmapModel(int mode, byte[] data) {

        // In modes 0x20 and 0x21 every 3 bytes form one column, so the count is in columns. 600
        // bytes in mode 0x21 give 200 columns, so n1 is 200 and n2 is 0.
        int len = data.length;
        if (mode == 0x20 || mode == 0x21) {
            len = len / 3;
        }
        // The column count is split into a low byte and a high byte. For example, 300 columns give
        // n1 44 and n2 1.
        int n1 = len % 256;
        int n2 = len / 256;
        sendData(EscCommands.bitmapMode(mode, n1, n2, data));
        return this;
    }

    /**
     * 选择字体
     * @param value
     * @return
     */
    public POSPrinter selectCharacterFont(int value) {
        // The value goes unchanged into EscCommands.characterFont.
        sendData(EscCommands.characterFont(value));
        return this;
    }

    /**
     * 选择代码页
     * @param paramByte
     * @return
     */
    public POSPrinter selectCodePage(int paramByte) {
        // The value goes unchanged into EscCommands.codePage.
        byte[] bytes = EscCommands.codePage(paramByte);
        sendData(bytes);
        return this;
    }

    /**
     * 选择默认代码页
     * @param codePage 编码
     */
    public POSPrinter selectDefaultCodePage(int codePage) {
        // The value goes unchanged into EscCommands.defaultCodePage.
        sendData(EscCommands.defaultCodePage(codePage));
        return this;
    }

    /**
     * 设置绝对横坐标
     * @param position 数值
     * @return
     */
    public POSPrinter setAbsoluteHorizontal(int position) {
        // Splits the position into a low byte and a high byte. 300 gives nL 44 and nH 1. The high
        // byte is capped at 255.
        int nL = position % 256;
        int nH = position / 256;
        if (nH > 255) {
            nH = 255;
        }
        sendData(EscCommands.absoluteHorizontal(nL, nH));
        return this;
    }

    /**
     * 设置绝对纵坐标
     * @param position
     * @return
     */
    public POSPrinter setAbsoluteVertical(int position) {
        // Same split as setAbsoluteHorizontal: the low byte is position % 256, and the high byte
        // is position / 256 capped at 255.
        int nL = position % 256;
        int nH = position / 256;
        if (nH > 255) {
            nH = 255;
        }
        sendData(EscCommands.absoluteVertical(nL, nH));
        return this;
    }

    /**
     * 设置对齐方式
     * @param paramByte
     * @return
     */
    public POSPrinter setAlignment(int paramByte) {

        // Any value is sent as given. printText and the bitmap methods later reset alignment to 0
        // on their own.
        byte[] bytes = EscCommands.alignment(paramByte);
        sendData(bytes);
        return this;
    }

    /**
     * 蓝牙名称设置
     * @param bluetoothName
     * @param devicePin
     */
    public void setBluetooth(String bluetoothName, String devicePin) {
        // A null or empty name or PIN is skipped rather than encoded. Everything is sent in one
        // sendData call.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        if (!TextUtils.isEmpty(bluetoothName)) {
            writeBytes(outputStream, toBytes(bluetoothName));
        }
        writeBytes(outputStream, new byte[]{});
        if (!TextUtils.isEmpty(devicePin)) {
            writeBytes(outputStream, toBytes(devicePin));
        }
        writeBytes(outputStream, new byte[]{});
        sendData(outputStream.toByteArray());
    }

    /**
     * 字符右侧距离设置
     * @param value
     */
    public POSPrinter setCharRightSpace(byte value) {
        // The byte goes unchanged into EscCommands.charRightSpace.
        sendData(EscCommands.charRightSpace(value));
        return this;
    }

    /**
     * 切换中文模式
     * @param open
     */
    public void setChineseModel(boolean open) {
        // 0x88 is used when open is false and 0x80 when it is true.
        int b = 0x88;
        if (open) {
            b = 0x80;
        }
        sendData(EscCommands.chineseMode(b));
    }

    /**
     * 设置打印深度
     * @param value 深度，最小为1
     */
    public void setDensity(byte value) {
        if (value < 1) {
            value = 1;
        }
        sendData(new byte[]{});
    }

    /**
     * 设置网关
     * @param value 网关地址字节
     */
    public void setGateway(byte[] value) {
        // The gateway bytes are added after the fixed prefix, and the whole buffer goes out in one
        // send. The array length is not checked.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        writeBytes(outputStream, value);
        sendData(outputStream.toByteArray());

    }

    /**
     * 设置ip
     * @param value ip地址字节
     */
    public void setIp(byte[] value) {
        // Built the same way as setGateway, with the IP bytes after the prefix and no length
        // check.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        writeBytes(outputStream, value);
        sendData(outputStream.toByteArray());
    }

    /**
     * 设置行间距
     * @param value -1为默认值，其他：间距数值
     * @return
     */
    public POSPrinter setLineSpacing(int value) {

        // -1 picks the default spacing command. Any other value, including other negatives, is
        // sent as given.
        if (value == -1) {
            sendData(EscCommands.defaultLineSpacing());
        } else {
            sendData(EscCommands.lineSpacing(value));
        }
        return this;
    }

    /**
     * 子网掩码设置
     * @param value
     */
    public void setMask(byte[] value) {
        // Built the same way as setGateway, with the mask bytes after the prefix.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        writeBytes(outputStream, value);
        sendData(outputStream.toByteArray());

    }

    /**
     * 设置打印纸类型
     * @param type 取值0到2
     * @return
     */
    public POSPrinter setMediaType(int type) {
        if (type < 0) {
            type = 0;
        }
        byte value = (byte) (type > 2 ? 2 : type);
        sendData(new byte[]{});
        return this;
    }

    /**
     * 设置设备网络信息
     * @param ip
     * @param mask
     * @param gateway
     * @param dhcp    dhcp开关
     */
    public void setNetAll(byte[] ip, byte[] mask, byte[] gateway, boolean dhcp) {
        // Field order: prefix, DHCP flag (1 or 0), the byte 0x5a, then ip, mask and gateway.
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        outputStream.write(dhcp ? (byte) 1 : 0);
        outputStream.write(0x5a);
        writeBytes(outputStream, ip);
        writeBytes(outputStream, mask);
        writeBytes(outputStream, gateway);
        sendData(outputStream.toByteArray());
    }

    /**
     * 设置页模式
     * @param isPageModel
     * @return
     */
    public POSPrinter setPageModel(boolean isPageModel) {
        // true sends EscCommands.pageMode, and false sends EscCommands.standardMode.
        if (isPageModel) {
            sendData(EscCommands.pageMode());
        } else {
            sendData(EscCommands.standardMode());
        }
        return this;
    }

    /**
     * 打印区域设置，每个值拆分为低字节和高字节（高字节最大255）
     * @param x 横坐标起点
     * @param y 纵坐标起点
     * @param width 宽度
     * @param height 高度
     * @return
     */
    public POSPrinter setPrintArea(int x, int y, int width, int height) {
        // Each value is split like the coordinate setters. A width of 576 gives n5 64 and n6 2.
        // Each high byte is capped at 255.
        int n1 = x % 256;
        int n2 = x / 256;
        if (n2 > 255) {
            n2 = 255;
        }
        int n3 = y % 256;
        int n4 = y / 256;
        if (n4 > 255) {
            n4 = 255;
        }
        int n5 = width % 256;
        int n6 = width / 256;
        if (n6 > 255) {
            n6 = 255;
        }
        int n7 = height % 256;
        int n8 = height / 256;
        if (n8 > 255) {
            n8 = 255;
        }
        sendData(EscCommands.printArea(n1, n2, n3, n4, n5, n6, n7, n8));
        return this;
    }

    /**
     * 设置打印方向
     * @param direction
     * @return
     */
    public POSPrinter setPrintDirection(int direction) {
        // The direction goes unchanged into EscCommands.printDirection.
        sendData(EscCommands.printDirection(direction));
        return this;
    }

    /**
     * 水平相对位移
     * @param position
     * @return
     */
    public POSPrinter setRelativeHorizontal(int position) {

        // Same low and high byte split as the absolute setters, with the high byte capped at 255.
        int nL = position % 256;
        int nH = position / 256;
        if (nH > 255) {
            nH = 255;
        }
        sendData(EscCommands.relativeHorizontal(nL, nH));
        return this;
    }

    /**
     * 垂直相对位移
     * @param position
     * @return
     */
    public POSPrinter setRelativeVertical(int position) {

        // Same split as setRelativeHorizontal.
        int nL = position % 256;
        int nH = position / 256;
        if (nH > 255) {
            nH = 255;
        }
        sendData(EscCommands.relativeVertical(nL, nH));
        return this;
    }

    /**
     * 设置扫描长度
     * @param length
     * @return
     */
    public POSPrinter setSearchLength(int length) {
        sendData(new byte[]{});
        return this;
    }

    /**
     * 设置文字样式，设置之后的字符立即生效
     * @param textStyle 文字属性，按位设置
     * @param ratio 文字大小
     * @return
     */
    public POSPrinter setTextStyle(int textStyle, int ratio) {
        // Unlike printText, every clear bit sends an explicit off command. The result is therefore
        // an absolute style state, and it stays in force for later text.
        List<byte[]> list = new ArrayList<>();
        if ((textStyle & 0x01) > 0) {
            list.add(EscCommands.bold(1));
        } else {
            list.add(EscCommands.bold(0));
        }
        if ((textStyle & 0x08) > 0) {
            list.add(EscCommands.reverse(1));
        } else {
            list.add(EscCommands.reverse(0));
        }
        if ((textStyle & 0x10) > 0) {
            list.add(EscCommands.upsideDown(1));
        } else {
            list.add(EscCommands.upsideDown(0));
        }
        // Underline 2 (0x100) takes priority over underline 1 (0x80). With neither bit set,
        // underline is turned off.
        if ((textStyle & 0x100) > 0) {
            list.add(EscCommands.underline(2));
        } else if ((textStyle & 0x80) > 0) {
            list.add(EscCommands.underline(1));
        } else {
            list.add(EscCommands.underline(0));
        }
        list.add(EscCommands.textSize(ratio));

        sendData(list);
        return this;
    }

    /**
     * 设置是否开启事务缓存
     */
    public void setTransaction(boolean isCache) {
        // The flag is forwarded to the connection with no null check. clearTransaction and
        // transactionPrint act on the same connection.
        connection.setTransaction(isCache);
    }

    /**
     * 180度倒置打印
     * @param isUpsideDown true表示打开倒置打印
     * @return
     */
    public POSPrinter setTurnUpsideDownMode(boolean isUpsideDown) {
        // The boolean becomes 1 or 0 for EscCommands.upsideDownMode.
        byte value = 0;
        if (isUpsideDown) {
            value = 1;
        }
        sendData(EscCommands.upsideDownMode(value));
        return this;
    }

    /**
     * 双色模式
     * @param value
     * @return
     */
    public POSPrinter setTwoColorMode(boolean value) {
        sendData(new byte[]{});
        return this;
    }

    /**
     * 停止监听打印机信息，做一些清理工作
     */
    public void stopListenPrinterMessage() {
        // The callback is cleared first. The error and status lambdas read the field when they
        // run, so they stop delivering at once.
        receiveCallback = null;
        if (connection == null) {
            return;
        }
        // The port callbacks are unregistered only on BasePrinterPort connections, the same ones
        // that got them in listenPrinterMessage.
        if (connection instanceof BasePrinterPort) {
            ((BasePrinterPort) connection).setErrorCallback((IStrCallback) null);
            ((BasePrinterPort) connection).setStatusCallback((IStrCallback) null);
        }
        connection.sendData(new byte[0]);
        // receiveBuffer and bufferLength are not reset. Bytes from a partial frame are still there
        // when listening starts again.
        connection.stopReadLoop();
    }

    /**
     * 任务结束指令
     * @param taskId
     * @return
     */
    public POSPrinter taskEnd(long taskId) {
        // The task id becomes the 8 payload bytes. Their order is decided by
        // ByteArrayJoiner.longToBytes.
        byte[] idByte = ByteArrayJoiner.longToBytes(taskId);
        // After the leading command bytes comes a frame in the shape addData parses: header 0xAA
        // 0x50, command 0x02, two length bytes for 8 payload bytes, the id, then the 0x5A 0xA5
        // tail.
        byte[] taskEnd = new byte[]{0x1F, 0x1B, 0x1F, 0x20, 0x24, 0x61, 0x0F, (byte) 0xAA, 0x50, 0x02, 0x00, 0x08,
                idByte[0], idByte[1], idByte[2], idByte[3], idByte[4], idByte[5], idByte[6], idByte[7], 0x5A, (byte) 0xA5};
        sendData(taskEnd);
        return this;
    }

    /**
     * 任务开始指令
     * @param taskId
     * @return
     */
    public POSPrinter taskStart(long taskId) {
        // The 8-byte id is built the same way as in taskEnd.
        byte[] idByte = ByteArrayJoiner.longToBytes(taskId);
        // Same frame as taskEnd, but with command byte 0x01.
        byte[] taskStart = new byte[]{0x1F, 0x1B, 0x1F, 0x20, 0x24, 0x61, 0x0F, (byte) 0xAA, 0x50, 0x01, 0x00, 0x08,
                idByte[0], idByte[1], idByte[2], idByte[3], idByte[4], idByte[5], idByte[6], idByte[7], 0x5A, (byte) 0xA5};
        sendData(taskStart);
        return this;
    }

    /**
     * 事务回执打印
     * @param statusCallback
     */
    public void transactionPrint(IStatusCallback statusCallback) {
        // The cast assumes a BasePrinterPort connection, and connection is not checked for null.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            ((BasePrinterPort) connection).clearInput();
            // The connection's transactionPrint runs after old input has been cleared.
            connection.transactionPrint();
            connection.sendSync(new byte[0]);
            // The callback gets 1 if any reply arrives within 5 seconds. It gets 0 if there is
            // none or it is empty.
            final byte[] data = connection.readSync(5000);
            POSConnect.mainThreadExecutor.execute(() -> {
                if (data == null || data.length <= 0) {
                    statusCallback.receive(0);
                } else {
                    statusCallback.receive(1);
                }
            });
        });

    }

    /**
     * 设置wifi
     * @param ip
     * @param gateway
     * @param mask
     * @param SSID
     * @param pass
     * @param encry   加密方式
     */
    public void wifiConfig(byte[] ip, byte[] gateway, byte[] mask, String SSID, String pass, byte encry) {
        // Field order: prefix, ip, gateway, mask, one encryption byte, SSID bytes and 0x00, then
        // password bytes (only if not empty) and 0x00.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeBytes(outputStream, new byte[]{});
        writeBytes(outputStream, ip);
        writeBytes(outputStream, gateway);
        writeBytes(outputStream, mask);

        //加密方式
        outputStream.write(encry);
        //ssid
        writeBytes(outputStream, toBytes(SSID));
        // The zero byte ends the SSID field. Because of it, an empty password still leaves two
        // terminators in a row.
        outputStream.write(0x00);
        //密码
        if (!TextUtils.isEmpty(pass)) {
            writeBytes(outputStream, toBytes(pass));
        }
        outputStream.write(0x00);
        sendData(outputStream.toByteArray());

    }

    /**
     * 切纸
     * @param mode
     * @return
     */
    public POSPrinter cutPaper(int mode) {
        // The mode goes unchanged into EscCommands.cutPaper.
        sendData(EscCommands.cutPaper(mode));
        return this;
    }

    /**
     * 下载NV位图
     * @param paths 逗号分隔的位图文件路径
     * @param alignment
     * @param type 图片处理类型
     * @return
     */
    public POSPrinter downloadNVImage(String paths, int alignment, AlgorithmType type) {
        // Paths are split on commas with no trimming, so any spaces stay part of the path.
        String[] splitPaths = paths.split(",");
        ArrayList<Bitmap> bmpList = new ArrayList<>();

        for (String p : splitPaths) {
            //解析时按宽度的2倍采样，减少内存消耗
            BitmapFactory.Options options = new BitmapFactory.Options();//解析位图的尺寸信息
            // The first decode reads only the size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(p, options);
            int bw = options.outWidth;//拿到真实尺寸
            // The target height keeps the aspect ratio at twice the alignment value, which is used
            // as the width. A 1200x1800 image with alignment 300 gives a target of 600x900.
            int bh = options.outHeight * alignment * 2 / bw;
            options.inJustDecodeBounds = false;
            // For that example, both ratios are 2, so the image is decoded at half size.
            options.inSampleSize = calcSampleSize(options, alignment * 2, bh);
            // Each decoded bitmap goes into the list in path order.
            bmpList.add(BitmapFactory.decodeFile(p, options));
        }
        // The list is passed to the bitmap overload, which sends it in one command.
        downloadNVImage(bmpList, alignment, type);
        return this;
    }

    /**
     * 走行
     * @param line
     * @return
     */
    public POSPrinter feedLine(int line) {
        // Sends one 0x0A byte for each line. 0 sends an empty array, and a negative count throws
        // NegativeArraySizeException.
        byte[] mBytes = new byte[line];
        Arrays.fill(mBytes, (byte) 0x0A);
        sendData(mBytes);
        return this;
    }

    /**
     * 开钱箱
     * @param path
     * @param t1
     * @param t2
     * @return
     */
    public POSPrinter openCashBox(int path, int t1, int t2) {
        // The values go unchanged into EscCommands.openCashBox.
        byte[] b3 = EscCommands.openCashBox(path, t1, t2);
        sendData(b3);
        return this;
    }

    /**
     * 打印条形码
     * @param str   str条形码数据
     * @param tapy  码制类型
     * @param height 条形码高度
     * @return
     */
    public POSPrinter printBarCode(String str, int tapy, int height) {
        // Uses width 3 and alignment 1.
        return printBarCode(str, tapy, 3, height, 1);
    }

    /**
     * 打印条形码
     * @param str   条形码数据
     * @param tapy  码制类型
     * @param width 条形码宽度
     * @param height 条形码高度
     * @param alignment 对齐方式
     * @return
     */
    public POSPrinter printBarCode(String str, int tapy, int width, int height, int alignment) {
        // Uses text position 2.
        return printBarCode(str, tapy, width, height, alignment, 2);
    }

    /**
     * 打印条形码
     * @param str   条形码数据
     * @param tapy  码制类型
     * @param width 条形码宽度
     * @param height 条形码高度
     * @param alignment 对齐方式
     * @param textPosition 条码文字位置
     * @return
     */
    public POSPrinter printBarCode(String str, int tapy, int width, int height, int alignment, int textPosition) {
        // Order: alignment, text position, width, height, then the barcode, and finally alignment
        // reset to 0. All of it is sent as one list.
        List<byte[]> list = new ArrayList<>();
        list.add(EscCommands.alignment(alignment));
        list.add(EscCommands.barcodeTextPosition(textPosition));
        list.add(EscCommands.barcodeWidth(width));
        list.add(EscCommands.barcodeHeight(height));
        // str.length() is the number of Java chars. The bytes are encoded with charset.
        list.add(EscCommands.barcode(tapy, str.length(), str, charset));
        list.add(EscCommands.alignment(0));
        sendData(list);
        return this;
    }

    /**
     * 打印位图
     * @param path   位图文件路径
     * @param alignment 打印位置
     * @param width 图片宽度
     * @param type
     * @return
     */
    public POSPrinter printBitmap(String path, int alignment, int width, int type) {
        // Uses AlgorithmType.None.
        return printBitmap(path, alignment, width, type, AlgorithmType.None);
    }

    /**
     * 打印位图文件，宽度超出时按宽度的2倍采样解析
     * @param path   位图文件路径
     * @param alignment 打印位置
     * @param width 图片宽度
     * @param type
     * @param algorithmType 图片处理类型
     * @return
     */
    public POSPrinter printBitmap(String path, int alignment, int width, int type, AlgorithmType algorithmType) {
        // The file is first decoded for its size only.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int bw = options.outWidth;
        int bh = options.outHeight;
        // Only images wider than the print width are subsampled, aiming at twice the width so
        // scaling has room left. A 2000x1000 image at width 500 targets 1000x500, so the sample
        // size is 2.
        if (bw > width) {
            int reqHeight = bh * width * 2 / bw;
            options.inJustDecodeBounds = false;
            options.inSampleSize = calcSampleSize(options, width * 2, reqHeight);
            printBitmap(BitmapFactory.decodeFile(path, options), alignment, width, type, algorithmType);
            return this;
        }
        // Images no wider than width are decoded at full size.
        printBitmap(BitmapFactory.decodeFile(path), alignment, width, type, algorithmType);
        return this;
    }

    /**
     * 使用图片压缩算法打印图片
     * @param bmp    待打印位图
     * @param alignment  对齐方式
     * @param widthpx    打印位图宽度
     * @param alignOrImage
     * @return
     */
    public POSPrinter printBitmapCompress(Bitmap bmp, int alignment, int widthpx, int alignOrImage) {
        // 按打印宽度缩放位图
        Bitmap scaled = BitmapScaler.scaleToWidth(bmp, widthpx);
        // 打印位图
        List<byte[]> list = new ArrayList<>();
        // The chosen alignment applies to every strip and is reset to 0 at the end.
        list.add(EscCommands.alignment(alignment));
        // 将位图分割成一个个小的位图
        List<Bitmap> mBitmaps = BitmapScaler.splitByHeight(312, scaled);
        for (int i = 0; i < mBitmaps.size(); i++) {
            // Each strip is turned into bytes with BitmapCommands.compressRaster before it is
            // recycled.
            list.add(BitmapCommands.compressRaster(alignOrImage, mBitmaps.get(i)));
            // 回收位图
            if (!mBitmaps.get(i).isRecycled()) {
                mBitmaps.get(i).recycle();
            }
        }
        // 缩放生成的新位图需要手动回收
        if (scaled != bmp && !scaled.isRecycled()) {
            scaled.recycle();
        }
        // 恢复默认对齐
        list.add(EscCommands.alignment(0));
        sendData(list);
        return this;
    }

    /**
     * 打印PDF417码，各参数先限制在有效范围内
     * @param str          条码信息
     * @param alignment 对齐方式
     * @return
     */
    public POSPrinter printPDF417(String str, int eccLevel, int width, int rowCount, int ProportionX, int maxHeight, int maxWidth, int alignment) {
        // Each argument is clamped. eccLevel and width stay within 2 to 8. A rowCount below 3
        // becomes 0 and is capped at 30. ProportionX stays 0 or becomes 3 to 90.
        if (eccLevel < 2) {
            eccLevel = 2;
        }
        if (eccLevel > 8) {
            eccLevel = 8;
        }

        if (width < 2) {
            width = 2;
        }
        if (width > 8) {
            width = 8;
        }
        if (rowCount < 3) {
            rowCount = 0;
        }
        if (rowCount > 30) {
            rowCount = 30;
        }
        if (ProportionX < 3 && ProportionX != 0) {
            ProportionX = 3;
        }
        if (ProportionX > 90) {
            ProportionX = 90;
        }
        // maxHeight ends up as 48 or 49, and it decides how maxWidth is treated.
        if (maxHeight < 48) {
            maxHeight = 48;
        }
        if (maxHeight > 49) {
            maxHeight = 49;
        }
        if (maxWidth < 0) {
            maxWidth = 0;
        }
        // With mode 48, maxWidth is capped at 8 and then offset by 48, giving 48 to 56. With mode
        // 49, it is capped at 40 and used as is.
        if (maxHeight == 48) {
            if (maxWidth > 8) {
                maxWidth = 8;
            }
            maxWidth = maxWidth + 48;
        } else {
            if (maxWidth > 40) {
                maxWidth = 40;
            }
        }
        byte level = (byte) eccLevel;
        byte[] codeLen = {};
        byte[] printHeight = {};
        byte[] codeType = {};
        byte[] codeStart = {};
        // The last two bytes of this command are the mode and width values worked out above.
        byte[] codeHeight = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, (byte) maxHeight, (byte) maxWidth};
        byte[] printData = {};
        byte[] tempData = {};
        codeHeight[7] = (byte) maxHeight;
        codeHeight[8] = (byte) maxWidth;
        try {
            byte[] data = str.getBytes(charset);
            int length = data.length + 3;
            printData[3] = (byte) (length % 256);
            printData[4] = (byte) (length / 256);

            // Alignment is set before the code is sent, and reset to 0 afterwards only when it was
            // not already 0.
            setAlignment(alignment);

            sendData(codeType);
            sendData(codeStart);
            sendData(codeLen);
            sendData(printHeight);
            sendData(codeHeight);
            sendData(printData);
            sendData(data);
            sendData(tempData);

            if (alignment != 0) {
                setAlignment(0);
            }
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 打印二维码
     * @param str    二维码信息
     * @param alignment 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String str, int alignment) {
        // Uses size 0x08.
        return printQRCode(str, 0x08, alignment);
    }

    /**
     * 打印二维码
     * @param str    二维码信息
     * @param size   二维码大小
     * @param alignment 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String str, int size, int alignment) {
        // Uses error level 48.
        return printQRCode(str, size, 48, alignment);
    }

    /**
     * 打印二维码
     * @param str    二维码信息
     * @param size   二维码大小
     * @param errorLevel 纠错等级
     * @param alignment 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String str, int size, int errorLevel, int alignment) {
        // Order: alignment, the QR code encoded with charset, then alignment reset to 0, all in
        // one list.
        List<byte[]> list = new ArrayList<>();
        list.add(EscCommands.alignment(alignment));
        list.add(EscCommands.qrCode(size, errorLevel, str, charset));
        list.add(EscCommands.alignment(0));
        sendData(list);
        return this;
    }

    /**
     * 清空上次的状态缓存并查询打印机状态
     */
    public void printerStatus() {
        // With the cache cleared, the next status frame is delivered by dispatchReceived even if
        // it matches the last one.
        lastStatusMo = null;//清空上次查询的状态缓存
        sendData(new byte[]{});
    }

    /**
     * Covariant override, so chains keep the POSPrinter type.
     */
    @Override
    public POSPrinter sendData(byte[] bytes) {
        super.sendData(bytes);
        return this;
    }

    /**
     * After the list is sent, PrinterLog.logData logs it. The single-array form does not log.
     */
    @Override
    public POSPrinter sendData(List<byte[]> list) {
        super.sendData(list);
        PrinterLog.logData(list);
        return this;
    }

    /**
     * 发送数据，并拿到命令执行结果
     * @param data
     * @param statusCallback
     */
    public void sendData(byte[] data, IStatusCallback statusCallback) {
        // Both sends and the 2-second read run on the background executor. Unlike printerCheck,
        // this does not call clearInput first.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            connection.sendSync(data);
            connection.sendSync(new byte[0]);
            final byte[] r = connection.readSync(2000);
            // The callback gets 1 for any non-empty reply and 0 for none, on the main thread.
            POSConnect.mainThreadExecutor.execute(() -> {
                if (r == null || r.length <= 0) {
                    statusCallback.receive(0);
                } else {
                    statusCallback.receive(1);
                }
            });
        });
    }

    /**
     * 检查打印机返回的基本状态信息，只有单个字节时返回true
     * @param data
     * @param statusCallback
     * @return
     */
    private boolean checkBaseStatus(byte[] data, IStatusCallback statusCallback) {
        // false means the callback has already received its answer and the caller must stop. Only
        // an exactly one-byte reply returns true.
        if (data == null) {
            PrinterLog.debug("baseStatusCheck data is null");//log
            statusCallback.receive(-3);
            return false;
        } else if (data.length == 0) {
            PrinterLog.debug("baseStatusCheck data length is 0");//log
            statusCallback.receive(-4);
            return false;
        } else if (data.length > 1) {
            //多于一个字节时，按字节拼成一个整数返回
            int err = data[0];
            // Bytes are added as signed values, so a negative byte lowers the sum. {0x12, 0x01}
            // gives 0x12 + 256, which is 274.
            err += data[1] << 8;
            if (data.length > 2) {
                err += data[2] << 16;
            }
            if (data.length > 3) {
                err += data[3] << 24;
            }
            statusCallback.receive(err);
            return false;
        }
        return true;
    }

    /**
     * 按点阵模式打印位图
     * @param mode 点阵模式
     * @param alignment 位图宽度
     * @param bitmap
     * @return
     */
    public POSPrinter selectBitmapModel(int mode, int alignment, Bitmap bitmap) {
        // 将位图转换成打印的位图格式
        int density = (mode == 0x20 || mode == 0x21) ? 24 : 8;
        // The alignment argument is used as the target width in dots, and the bitmap is scaled to
        // it.
        bitmap = BitmapScaler.scaleToWidth(bitmap, alignment);
        // Strips are 24 rows high in modes 0x20 and 0x21, and 8 rows otherwise. This matches the
        // column height each mode sends.
        List<Bitmap> bmps = BitmapScaler.splitByHeight(density, bitmap);
        // The header carries the width in two bytes: 384 gives 128 and 1. The same array is reused
        // for every strip.
        byte[] heads = {0x1B, 0x2A, (byte) mode, (byte) (alignment % 256), (byte) (alignment / 256)};
        List<byte[]> datas = new ArrayList<>();

        datas.add(new byte[0]);
        for (Bitmap bmp : bmps) {
            // Each strip sends the header followed by its column bytes, built in the form that
            // matches the mode.
            datas.add(heads);
            if (mode == 0x20 || mode == 0x21) {
                datas.add(BitmapCommands.twentyFourDotColumns(bmp, alignment));
            } else {
                datas.add(BitmapCommands.eightDotColumns(bmp, alignment));
            }
            datas.add(new byte[0]);
        }
        datas.add(new byte[0]);
        sendData(datas);//发送指令
        return this;
    }

    /**
     * 打印位图
     * @param bitmap   位图
     * @param alignment 打印位置
     * @param width 图片宽度
     * @return
     */
    public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width) {
        // Uses type 0.
        return printBitmap(bitmap, alignment, width, 0);
    }

    /**
     * 下载NV位图
     * @param bitmaps
     * @param alignment
     * @return
     */
    public POSPrinter downloadNVImage(List<Bitmap> bitmaps, int alignment) {
        // Uses AlgorithmType.None.
        return downloadNVImage(bitmaps, alignment, AlgorithmType.None);
    }

    /**
     * 打印位图
     * @param bitmap  位图
     * @param alignment  位置
     * @param width 图片宽度
     * @param value
     * @return
     */
    public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width, int value) {
        // Uses AlgorithmType.None.
        return printBitmap(bitmap, alignment, width, value, AlgorithmType.None);
    }

    /**
     * 下载NV位图
     * @param bitmaps
     * @param alignment
     * @param type 图片处理类型
     * @return
     */
    public POSPrinter downloadNVImage(List<Bitmap> bitmaps, int alignment, AlgorithmType type) {
        // All bitmaps are encoded into one command and sent in one sendData call.
        sendData(EscCommands.downloadNVImage(bitmaps, alignment, type));
        return this;
    }

    /**
     * 打印位图
     * @param widthRef   位图
     * @param alignment  打印位置
     * @param widthpx 图片宽度
     * @param type
     * @param value 图片处理类型
     * @return
     */
    public POSPrinter printBitmap(Bitmap widthRef, int alignment, int widthpx, int type, AlgorithmType value) {
        // 按打印宽度缩放位图
        Bitmap scaled = BitmapScaler.scaleToWidth(widthRef, widthpx);
        // 打印位图
        List<byte[]> list = new ArrayList<>();
        // The chosen alignment applies to every strip and is reset to 0 after them.
        list.add(EscCommands.alignment(alignment));
        // 将位图分割成一个个小的位图
        List<Bitmap> list1 = BitmapScaler.splitByHeight(312, scaled);
        // Strips are at most 312 rows high. Each one is turned into raster bytes and then recycled
        // right away.
        for (int i = 0; i < list1.size(); i++) {
            // type and the AlgorithmType go unchanged to BitmapCommands.raster for every strip.
            list.add(BitmapCommands.raster(type, list1.get(i), value));
            // 回收位图
            if (!list1.get(i).isRecycled()) {
                list1.get(i).recycle();
            }
        }
        // 缩放生成的新位图需要手动回收
        if (scaled != widthRef && !scaled.isRecycled()) {
            // widthRef, the bitmap passed in, is never recycled here.
            scaled.recycle();
        }
        // 恢复默认对齐
        list.add(EscCommands.alignment(0));
        sendData(list);
        return this;
    }

    /**
     * 发送心跳到设备端
     */
    @Override
    protected void sendHeartbeat() {
        // Skipped when there is no connection. It uses sendSync directly instead of this class's
        // sendData.
        if (connection == null) {
            return;
        }
        connection.sendSync(new byte[0]);
    }

    /**
     * 任务分发，根据返回数据进行回调
     * @param cmd
     * @param data
     */
    private void dispatchReceived(int cmd, byte[] data) {
        // An unknown command byte is ignored.
        Class eclass = (Class) receiveClassMap.get(cmd);
        if (eclass == null) {//未识别的消息
            return;
        }
        try {
            // A new object is made through the class's no-argument constructor for every frame.
            IReceive iReceive = (IReceive) eclass.getDeclaredConstructor().newInstance();
            iReceive.parseMsg(data);
            // The connection info is attached after parsing, so the object names the connection it
            // came from.
            iReceive.connectInfo = connection.getConnectInfo();
            // A status is delivered only when it differs from lastStatusMo. Each delivered status
            // replaces lastStatusMo.
            if (iReceive instanceof RevStatusMo) {//与上次状态相同时不再回调
                if (lastStatusMo == null || !((RevStatusMo) iReceive).isSame(lastStatusMo)) {
                    lastStatusMo = (RevStatusMo) iReceive;
                } else {
                    return;
                }
            }
            // Any exception from construction, parsing or the callback is logged, and the frame is
            // dropped.
            receiveCallback.callback(iReceive);
        } catch (Exception e) {
            PrinterLog.error("POSPrinter", "parseData err:" + e.getMessage());
            return;
        }
    }

    /**
     * 读打印机信息
     * @param cmd
     * @param callback
     * @return
     */
    private String readInfoString(byte[] cmd, IInfoCallback callback) {
        // Runs on the calling thread and blocks for up to 2 seconds.
        connection.sendSync(cmd);
        byte[] r = connection.readSync(2000);
        // On failure, null is posted to the callback on the main thread. The returned null tells
        // getPrinterInfo to stop reading.
        if (r == null || r.length <= 0) {
            POSConnect.mainThreadExecutor.execute(() -> {
                callback.receive(null);
            });
            return null;
        } else {
            // The bytes are decoded with the platform default charset.
            return new String(r);
        }
    }

    /**
     * 计算图片的缩放值
     */
    private int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        // The result stays 1 unless the source is larger than the target in height or width.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Each ratio is rounded, and the larger one wins. 1800 against 900 gives 2, and 1000
        // against 600 rounds 1.67 up to 2, so the result is 2.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 取宽和高中较大的比率作为inSampleSize的值
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }
}
