package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import net.posprinter.port.BasePrinterPort;
import net.posprinter.util.PrinterLog;
import net.posprinter.util.ByteArrayJoiner;
import net.posprinter.util.ByteUtils;

/**
 * Holds the connection every send goes through and the charset used to turn text into bytes. The
 * charset is GBK unless setCharSet changes it.
 */
public abstract class BasePrinter {
    protected IDeviceConnection connection;
    protected String charset = "GBK";

    public BasePrinter(IDeviceConnection connection){
        this.connection=connection;
    }

    /**
     * char to byte with custom charset
     * @param input need bet changed string
     * @return byte[] of the string with charset
     */
    protected byte[] toBytes(String input){
        return ByteArrayJoiner.encode(input,charset);
    }


    /**
     * Waits for print completion, then disconnects from printer(允许连续打印的结尾close)
     */
    public void awaitSendCompletionAndDisconnect(){
        // Returns at once; the wait and the close run on the shared background executor.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            // Only BasePrinterPort connections are watched; any other connection is never closed
            // by this method.
            if( connection != null && connection instanceof BasePrinterPort) {
                final BasePrinterPort basePrinterPort = ((BasePrinterPort)connection);

                int intervalCount = 0;
                int sayHelloAfter = 0;
                boolean gotFeedback = false;
                // Drops bytes already waiting so an older reply is not taken as the completion
                // answer.
                basePrinterPort.clearInput();
                for (; ; ) {
                    // clearInput() runs at the start and then after 2, 7, 15 and every further 60
                    // one-second polls, that is at about 0, 2, 9, 24, 84 and 144 s.
                    if (intervalCount == sayHelloAfter) {
                        clearInput();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        if (sayHelloAfter == 0) {
                            sayHelloAfter = 2;
                        } else if (sayHelloAfter == 2) {
                            sayHelloAfter = 7;
                        } else if (sayHelloAfter == 7) {
                            sayHelloAfter = 15;
                        } else {
                            sayHelloAfter = 60;
                        }
                        intervalCount = 0;
                    }

                    // null means the port is closed or failed, so polling stops and the port is
                    // left as it is. An empty array means nothing has arrived yet, so polling goes
                    // on. There is no overall time limit.
                    final byte[] response = basePrinterPort.readAvailable();
                    if (response == null) {
                        PrinterLog.debug("awaitSendCompletionAndDisconnectSync fail");
                        gotFeedback = false;
                        break;
                    } else if (response.length > 0) {
                        gotFeedback = true;
                        PrinterLog.debug("awaitSendCompletionAndDisconnectSync end");
                        break;
                    }

                    PrinterLog.debug("awaitSendCompletionAndDisconnectSync wait:" + intervalCount);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    intervalCount++;
                }

                // Disconnects only after the printer has sent something back.
                if (gotFeedback) {
                    connection.closeSync();
                }
            }
        });
    }

    /**
     * send with deviceConnection
     * @param data byte[] to print
     * @return the printer
     */
    public BasePrinter sendData(byte[] data){
        // Without a connection every send is a silent no-op.
        if (connection == null){
            return this;
        }
        PrinterLog.debug(ByteUtils.toHexString(data));
        connection.sendData(data);
        return this;
    }
    /**
     * send with deviceConnection
     * @param data List&lt;byte[]&gt; to print
     * @return the printer
     */
    public BasePrinter sendData(List<byte[]> data){
        if (connection == null){
            return this;
        }
        // An element that is not a byte[] throws ClassCastException before anything is sent.
        for (byte[] b:data)
            PrinterLog.debug(ByteUtils.toHexString(b));
        connection.sendData(data);
        return this;
    }

    /**
     * change char set at initialize
     * @param charset base on local,such as GBK,UTF-8
     */
    public void setCharSet(String charset) {
        this.charset = charset;
    }

    /**
     * Clears the input and waits for a reply; above one second the timeout is split into three reads.
     */
    public void waitSendResultSync(int waitTimeout) {
        PrinterLog.debug("waitSendResultSync1 start");
        clearInput();
        // Above one second there are up to three reads of a third each: 3000 ms gives three reads
        // of 1000 ms, and 1001 gives 333 ms each. The first reply ends the wait. The outcome is only
        // logged; nothing is returned.
        final int readTimeout = waitTimeout > 1000 ? waitTimeout / 3 : waitTimeout;
        // Unlike sendData, this does not check for a null connection.
        final byte[] result=connection.readSync(readTimeout);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (result!=null&&result.length>0){
            PrinterLog.debug("printSync true");
            return;
        }

        if (waitTimeout > 1000) {
            PrinterLog.debug("waitSendResultSync 2");
            clearInput();
            final byte[] result2=connection.readSync(readTimeout);
            if (result2!=null&&result2.length>0){
                PrinterLog.debug("printSync true");
                return;
            }

            PrinterLog.debug("waitSendResultSync 3");
            clearInput();
            final byte[] result3=connection.readSync(readTimeout);
            if (result3!=null&&result3.length>0){
                PrinterLog.debug("printSync true");
                return;
            }
        }

        PrinterLog.debug("printSync fail");
    }

    protected abstract void clearInput();

    /**
     * Writes the bytes, rethrowing an IOException unchecked
     */
    protected void writeBytes(final ByteArrayOutputStream byteOut, byte[] bytes) {
        try {
            byteOut.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
