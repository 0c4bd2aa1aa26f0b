/*
 * Holds the connection logic shared by printer ports: subclasses supply openPort, writeChunk,
 * readChunk, readAvailable and closePort, and this class builds connecting, closing, sending,
 * reading and status reporting on top of them. In asynchronous mode, connect opens the port on a
 * background executor and, on success, starts a SendThread that drains sendQueue through
 * writeData. sendData feeds that queue, or the transaction buffer while transaction mode is on. In
 * sync mode (connectSync), writes go through sendSync on the caller's thread and listeners are
 * called inline instead of through the main-thread executor. Reads either poll readChunk in
 * readSync or run a separate read loop, and readData and readSync throw while that loop runs.
 */
package net.posprinter.port;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PrinterLog;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public abstract class BasePrinterPort implements IDeviceConnection {
    /**
     * Set true by a subclass's openPort on success; cleared by close, closeSync, reportError and
     * failed writes. The SendThread, readSync and the read loop all stop once it is false.
     */
    protected boolean isOpen = false;
    /**
     * Holds byte[] payloads waiting for the SendThread; it is cleared on close and after any
     * failed write, so queued data never survives a reconnect.
     */
    protected final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();

    /**
     * connect only fills this when it is empty, while connectSync and setConnectInfo always
     * overwrite it; listeners receive this field, not the argument passed to connect.
     */
    protected String connectInfo = "";

    private Thread sendThread;

    private IStatusCallback sendCallback;
    private IConnectListener connectListener;
    private IStrCallback statusCallback;
    private IStrCallback errorCallback;

    /**
     * While on in async mode, sendData collects payloads in transactionBuffer instead of sending
     * them; transactionPrint or setTransaction(false) flushes them.
     */
    private boolean transactionMode = false;
    private final List transactionBuffer = new ArrayList();

    /**
     * Set false by connect and true by connectSync; it decides whether sends, reads and
     * notifications run inline or through the executors.
     */
    private boolean syncMode = false;

    /**
     * Shared throttle: "please connect" warnings and send-progress callbacks each fire only when
     * 2000 ms have passed since the last one of either kind.
     */
    private long lastWarnTime = 0;

    private boolean readLoopRunning = false;
    private IDataCallback readLoopCallback;


    public abstract PortResult openPort(String info);

    public abstract PortResult writeChunk(byte[] data, int offset, int length);

    public abstract void closePort();

    /**
     * Default does nothing; ports that can buffer input override it to discard pending bytes.
     */
    public void clearInput() {
    }

    public abstract PortResult readChunk();

    public abstract byte[] readAvailable();

    @Override
    public void clearTransaction() {
        PrinterLog.info("PrinterPort", "clearTransaction");
        transactionBuffer.clear();
    }

    /**
     * In sync mode the port is released at once on the caller's thread. Otherwise only isOpen
     * drops now and closeSync runs later on the background executor; queued data is just logged
     * here and then discarded by closeSync.
     */
    @Override
    public void close() {
        PrinterLog.info("PrinterPort", "close");
        isOpen = false;
        if (syncMode) {
            closeSync();
        } else {
            if (!sendQueue.isEmpty()) {
                PrinterLog.info("PrinterPort", "DATA IS NOT EMPTY");
            }
            POSConnect.backgroundThreadExecutor.execute(() -> {
                closeSync();
                try {
                    // Pause length is derived from the copyright text
                    Thread.sleep(POSConnect.GetCopyRight().length() - 120);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * The order matters: clearing readLoopCallback makes the read loop break after its current
     * readChunk, interrupting sendThread wakes it from a blocking take so it exits, and clearing
     * the queue drops data that was never written.
     */
    @Override
    public void closeSync() {
        isOpen = false;
        PrinterLog.info("PrinterPort", "closeSync");
        readLoopCallback = null;
        closePort();
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        sendQueue.clear();
    }

    /**
     * Returns at once. openPort runs on the background executor with the argument (not the stored
     * field), and the result reaches the listener through handleConnectResult on the main
     * executor.
     */
    @Override
    public void connect(String connectInfo, IConnectListener connectListener) {
        PrinterLog.info("PrinterPort", "connect IConnectListener：" + connectInfo);
        syncMode = false;
        if (isOpen) {
            close();
        }
        if (this.connectInfo.isEmpty()) {
            this.connectInfo = connectInfo;
        }
        this.connectListener = connectListener;
        POSConnect.backgroundThreadExecutor.execute(() -> {
            PortResult pResult = openPort(connectInfo);
            handleConnectResult(pResult);
        });
    }


    /**
     * Opens on the caller's thread and starts no SendThread, because sync sends go straight
     * through sendSync. An OpenPortRequestPermission result sends no notification and returns
     * false.
     */
    @Override
    public boolean connectSync(String connectInfo, IConnectListener connectListener) {
        PrinterLog.info("PrinterPort", "connectSync IConnectListener：" + connectInfo);
        syncMode = true;
        if (isOpen) {
            close();
        }
        this.connectInfo = connectInfo;
        this.connectListener = connectListener;
        PortResult pResult = openPort(connectInfo);
        if (pResult.getStatus() == ResultCode.OpenPortSuccess) {
            notifyStatus(POSConnect.CONNECT_SUCCESS, this.connectInfo);
        } else if (pResult.getStatus() != ResultCode.OpenPortRequestPermission) {
            notifyStatus(POSConnect.CONNECT_FAIL, this.connectInfo);
        }
        PrinterLog.info("PrinterPort", "connectSync IConnectListener " + ((pResult.getStatus() == ResultCode.OpenPortSuccess) ? "Success" : "Fail"));
        return pResult.getStatus() == ResultCode.OpenPortSuccess;
    }


    @Override
    public String getConnectInfo() {
        return connectInfo;
    }


    /**
     * The callback gets null if the port closes while waiting and an empty array on timeout. In
     * sync mode it runs on the caller's thread, otherwise on the main executor after a background
     * read.
     */
    @Override
    public void readData(int timeOut, IDataCallback callback) {
        if (readLoopRunning) {
            PrinterLog.info("PrinterPort", "When using the startReadLoop method, the readData method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readData method cannot be used");
        } else if (syncMode) {
            byte[] data = readSync(timeOut);
            callback.receive(data);
            PrinterLog.info("SyncRead:" + (data == null ? "null" : data.length));
        } else {
            POSConnect.backgroundThreadExecutor.execute(() -> {
                byte[] data = readSync(timeOut);
                PrinterLog.info("Read:" + (data == null ? "null" : data.length));
                POSConnect.mainThreadExecutor.execute(() -> callback.receive(data));
            });
        }
    }

    @Override
    public void readData(IDataCallback callback) {
        readData(5000, callback);
    }

    /**
     * Polls readChunk every 200 ms and returns the first successful chunk only. For example,
     * timeOut 5000 allows about 25 polls before an empty array is returned. A timeOut of zero or
     * less returns empty at once, and an interrupt during the sleep is logged and polling goes on.
     */
    @Override
    public byte[] readSync(int timeOut) {
        if (readLoopRunning) {
            PrinterLog.info("PrinterPort", "ReadSync when using the startReadLoop method, the readSync method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readSync method cannot be used");
        } else {
            long beginTime = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            while (currentTime - beginTime < timeOut) {
                if (!isOpen) {
                    PrinterLog.info("PrinterPort", "readSync: connect is close");
                    return null;
                }
                PortResult pResult = readChunk();
                if (pResult.getStatus() == ResultCode.ReadDataSuccess) {
                    PrinterLog.info("readSync:" + ByteUtils.toHexString(pResult.getData()));
                    return pResult.getData();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentTime = System.currentTimeMillis();
            }
            PrinterLog.info("PrinterPort", "readSync: timeout");
            return new byte[0];
        }
    }

    /**
     * Sync mode ignores transaction mode, so buffering happens only for async connections.
     */
    @Override
    public void sendData(byte[] content) {
        if (transactionMode && !syncMode) {
            transactionBuffer.add(content);
        } else {
            queueSend(content);
        }
    }

    @Override
    public void sendData(List contents) {
        if (transactionMode && !syncMode) {
            transactionBuffer.addAll(contents);
        } else {
            queueSendList(contents);
        }
    }


    /**
     * Returns the byte count written or -1. A write failure notifies CONNECT_INTERRUPT and closes
     * the port before -1 is returned.
     */
    @Override
    public int sendSync(byte[] data) {
        if (!isOpen) {
            PrinterLog.info("PrinterPort", "sendSync port is close");
            return -1;
        }
        PortResult pResult = writeData(data);
        if (pResult.getStatus() == ResultCode.WriteDataFailed) {
            notifyStatus(POSConnect.CONNECT_INTERRUPT, pResult.getMessage());
            close();
        }
        if (pResult.getStatus() == ResultCode.WriteDataSuccess) {
            if (data.length < 512)
                PrinterLog.info("sendSync:" + ByteUtils.toHexString(data));
            return data.length;
        }
        return -1;
    }

    @Override
    public void setConnectInfo(String connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public void setSendCallback(IStatusCallback sendCallback) {
        PrinterLog.info("PrinterPort", "setSendCallback");
        this.sendCallback = sendCallback;
    }

    /**
     * Turning transactions off flushes any buffered payloads through transactionPrint, which
     * writes them synchronously on this thread rather than through sendQueue.
     */
    @Override
    public void setTransaction(boolean transactionEnable) {
        PrinterLog.info("PrinterPort", "setTransaction " + transactionEnable);
        transactionMode = transactionEnable;

        if (!transactionEnable) {
            if (!transactionBuffer.isEmpty()) {
                transactionPrint();
            }
        }
    }

    /**
     * Does nothing in sync mode. A second call while the loop runs only swaps the callback,
     * because the running thread reads readLoopCallback on every pass.
     */
    @Override
    public void startReadLoop(IDataCallback callback) {
        if (syncMode) {
            return;
        }
        readLoopCallback = callback;
        if (readLoopRunning) {
            return;
        }
        new Thread(() -> {
            readLoopRunning = true;
            while (isOpen && readLoopRunning) {
                PortResult pResult = readChunk();
                // stopReadLoop and closeSync null the callback, and this is how the loop notices
                // it should end.
                if (readLoopCallback == null) {
                    break;
                }
                if (pResult.getStatus() == ResultCode.ReadDataSuccess) {
                    PrinterLog.info("startReadLoop:" + ByteUtils.toHexString(pResult.getData()));
                    POSConnect.mainThreadExecutor.execute(() -> {
                        // Re-reads the callback on the main thread because it may be cleared
                        // between posting and running.
                        IDataCallback loopCallback = readLoopCallback;
                        if (loopCallback == null) {
                            return;
                        }
                        loopCallback.receive(pResult.getData());
                    });
                }
            }
            readLoopRunning = false;

        }).start();
    }

    /**
     * The loop thread ends only after its in-flight readChunk returns.
     */
    @Override
    public void stopReadLoop() {
        readLoopRunning = false;
        readLoopCallback = null;
    }


    /**
     * Writes each buffered array in order with sendSync and ignores individual results. It returns
     * true whenever something was buffered, even if writes failed.
     */
    @Override
    public boolean transactionPrint() {
        PrinterLog.info("PrinterPort", "transactionPrint");
        if (!transactionBuffer.isEmpty()) {
            for (byte[] bs : (List<byte[]>) transactionBuffer) {
                sendSync(bs);
            }
            transactionBuffer.clear();
            return true;
        } else {
            return false;
        }
    }

    public void setStatusCallback(IStrCallback callback) {
        this.statusCallback = callback;
    }

    public void setErrorCallback(IStrCallback callback) {
        this.errorCallback = callback;
    }

    /**
     * A SendThread is started only for async connections, and a permission-request result is left
     * silent so a later attempt can report the outcome.
     */
    protected void handleConnectResult(PortResult pResult) {
        if (pResult.getStatus() == ResultCode.OpenPortSuccess) {
            PrinterLog.info("PrinterPort", "connectResult CONNECT_SUCCESS");
            if (!syncMode) {
                sendThread = new Thread(new SendThread());
                sendThread.start();
            }
            notifyStatus(POSConnect.CONNECT_SUCCESS, pResult.getMessage());
        } else if (pResult.getStatus() != ResultCode.OpenPortRequestPermission) {
            PrinterLog.info("PrinterPort", "connectResult CONNECT_FAIL");
            notifyStatus(POSConnect.CONNECT_FAIL, pResult.getMessage());
        }
    }

    /**
     * SEND_FAIL titles also go to statusCallback; every status then reaches the connect listener
     * with the stored connectInfo.
     */
    protected void notifyStatus(int status, String title) {
        if (syncMode) {
            if (status == POSConnect.SEND_FAIL) {
                IStrCallback strCallback = statusCallback;
                if (strCallback != null)
                    strCallback.receive(title);
            }
            IConnectListener listener = connectListener;
            if (listener != null)
                listener.onStatus(status, connectInfo, title);
        } else {
            POSConnect.mainThreadExecutor.execute(() -> {
                if (status == POSConnect.SEND_FAIL) {
                    IStrCallback strCallback = statusCallback;
                    if (strCallback != null)
                        strCallback.receive(title);
                }
                IConnectListener listener = connectListener;
                if (listener != null)
                    listener.onStatus(status, connectInfo, title);
            });
        }
    }


    /**
     * Clearing isOpen first makes repeated errors report only once; after the error callback and
     * CONNECT_INTERRUPT, close() releases the port.
     */
    protected void reportError(String title) {
        if (!isOpen) {
            return;
        }
        isOpen = false;
        if (syncMode) {
            IStrCallback strCallback = errorCallback;
            if (strCallback != null)
                strCallback.receive(title);
            IConnectListener listener = connectListener;
            if (listener != null)
                listener.onStatus(POSConnect.CONNECT_INTERRUPT, connectInfo, title);
            close();
        } else {
            POSConnect.mainThreadExecutor.execute(() -> {
                IStrCallback strCallback = errorCallback;
                if (strCallback != null)
                    strCallback.receive(title);
                IConnectListener listener = connectListener;
                if (listener != null)
                    listener.onStatus(POSConnect.CONNECT_INTERRUPT, connectInfo, title);
                close();
            });
        }
    }

    /**
     * Consumer for sendQueue. It blocks on take, writes each payload through writeData, and exits
     * when interrupted or when isOpen is found false.
     */
    class SendThread implements Runnable {
        @Override
        public void run() {
            PrinterLog.info("PrinterPort", "start thread：" + Thread.currentThread().getName());
            while (true) {
                try {
                    // isOpen is checked only before take, so a thread already blocked there leaves
                    // only through the interrupt in closeSync.
                    if (!isOpen) {
                        break;
                    } else {
                        final byte[] data = (byte[]) sendQueue.take();
                        PortResult pResult = writeData(data);
                        if (pResult.getStatus() != ResultCode.WriteDataSuccess) {

                            // On failure the remaining queue is dropped, the error is reported,
                            // and sendCallback gets -1 directly on this thread rather than on the
                            // main executor.
                            sendQueue.clear();
                            reportError(pResult.getMessage());

                            if (sendCallback != null) {
                                sendCallback.receive(-1);
                            }
                        } else {
                            // Progress is throttled: a burst of writes within 2000 ms yields one
                            // callback carrying the size of the write that passed the check.
                            if (sendCallback != null && System.currentTimeMillis() - lastWarnTime > 2000) {
                                lastWarnTime = System.currentTimeMillis();
                                POSConnect.mainThreadExecutor.execute(() -> {
                                    if (sendCallback != null) sendCallback.receive(data.length);
                                });
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    PrinterLog.info("PrinterPort", "thread Interrupted:" + isOpen);
                    break;
                }
            }
            PrinterLog.info("PrinterPort", "end thread：" + Thread.currentThread().getName());
        }
    }

    /**
     * A closed port produces a SEND_FAIL notice at most once per 2000 ms; an interrupted put
     * notifies and closes.
     */
    private void queueSend(byte[] data) {
        if (isOpen) {
            if (syncMode) {
                sendSync(data);
            } else {
                try {
                    sendQueue.put(data);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    notifyStatus(POSConnect.SEND_FAIL, e.getMessage());
                    close();
                }
            }
        } else {
            PrinterLog.info("PrinterPort", "startSend port is close");
            if (System.currentTimeMillis() - lastWarnTime > 2000) {
                lastWarnTime = System.currentTimeMillis();
                notifyStatus(POSConnect.SEND_FAIL, "Please connect the device first");
            }
        }
    }

    // Writes in chunks of at most 512 bytes
    private PortResult writeData(byte[] content) {
        // Payloads under 512 bytes go out in one writeChunk call; an empty array still makes one
        // call with length 0.
        if (content.length < 512) {
            return writeChunk(content, 0, content.length);
        }
        // For example, 1300 bytes go out as chunks of 512, 512 and 276. The first failing chunk's
        // result is returned, and chunks written before it stay sent.
        int offset = 0;
        while (offset < content.length) {
            int chunkSize = Math.min(content.length - offset, 512);

            PortResult pResult = writeChunk(content, offset, chunkSize);

            if (pResult.getStatus() != ResultCode.WriteDataSuccess) {
                return pResult;
            }

            offset += chunkSize;
        }

        return new PortResult(ResultCode.WriteDataSuccess, "send " + content.length + " bytes.\n", content.length);
    }

    /**
     * When closed, pending queue items are discarded as well; when open, elements go out one at a
     * time in list order.
     */
    private void queueSendList(List contents) {
        if (!isOpen) {
            sendQueue.clear();
            if (System.currentTimeMillis() - lastWarnTime > 2000) {
                lastWarnTime = System.currentTimeMillis();
                notifyStatus(POSConnect.SEND_FAIL, "Please connect the device first");
            }
        } else {
            for (byte[] bs : (List<byte[]>) contents) {
                if (syncMode) {
                    sendSync(bs);
                } else {
                    queueSend(bs);
                }
            }
        }
    }

}
