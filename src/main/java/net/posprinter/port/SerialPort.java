/*
 * Implements the port primitives for a serial device: openPort splits connectInfo into a device
 * file and baud rate, opens a SerialControl, keeps its streams and sets isOpen. readChunk,
 * readAvailable and clearInput only take the bytes that available() reports, so the waiting is
 * done by the base class's polling in readSync and the read loop. writeChunk writes straight to
 * the output stream, and closePort releases both streams and then the control.
 */
package net.posprinter.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PrinterLog;
import net.posprinter.serial.SerialControl;

public class SerialPort extends BasePrinterPort {

    private SerialControl serialControl;
    private OutputStream outputStream;
    private InputStream inputStream;

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_SERIAL;
    }

    // Connect info format: "<device path>,<baud rate>"
    @Override
    public PortResult openPort(String connectInfo) {
        try {
            // For example, "/dev/ttyS1,9600" gives file /dev/ttyS1 at baud 9600; extra fields are
            // ignored, and a non-numeric baud is caught below as OpenPortFailed.
            String[] args = connectInfo.split(",");
            if (args.length < 2) {
                return new PortResult(ResultCode.OpenPortFailed, "info Format error!");
            } else {
                serialControl = new SerialControl(new File(args[0]), Integer.parseInt(args[1]), 0);
                outputStream = serialControl.getOutputStream();
                inputStream = serialControl.getInputStream();

                isOpen = true;
            }
        } catch (Exception e) {
            PrinterLog.error("SerialPort", "OpenPort Exception:" + e.getMessage());
            e.printStackTrace();
            return new PortResult(ResultCode.OpenPortFailed, e.getMessage());
        }
        return new PortResult(ResultCode.OpenPortSuccess, "Open Serial port success !\n");
    }

    /**
     * Keeps reading until available() reports zero, so any response left over from earlier
     * commands is thrown away.
     */
    @Override
    public void clearInput() {
        super.clearInput();
        while (isOpen && inputStream != null) {
            try {
                int availableNum = inputStream.available();
                if (availableNum > 0) {
                    byte[] received = new byte[availableNum];
                    inputStream.read(received, 0, availableNum);
                } else {
                    break;
                }
            } catch (IOException e) {
                // reportError clears isOpen, so the loop ends after an I/O error instead of
                // retrying.
                reportError(e.getMessage());
                PrinterLog.error("SerialPort", "clearInput Exception:" + e.getMessage());
            }
        }
    }

    /**
     * An empty input gives a "NO DATA" failure, which readSync and the read loop treat as "poll
     * again". The array is sized to available(), even if read returns fewer bytes.
     */
    @Override
    public PortResult readChunk() {
        if (!isOpen || serialControl == null) {
            PrinterLog.error("SerialPort", "read port was close");
            return new PortResult(ResultCode.ReadDataFailed, "Serial port was close !\n");
        }
        try {

            int availableNum = inputStream.available();
            if (availableNum > 0) {
                byte[] received = new byte[availableNum];
                int size = inputStream.read(received, 0, availableNum);
                PortResult pResult = new PortResult(ResultCode.ReadDataSuccess, "Read " + size + " bytes .\n", size);
                pResult.setData(received);
                return pResult;
            } else {
                return new PortResult(ResultCode.ReadDataFailed, "NO DATA");
            }
        } catch (Exception e) {
            PrinterLog.error("SerialPort", "read Exception:" + e.getMessage());
            reportError(e.getMessage());
            return new PortResult(ResultCode.ReadDataFailed, e.toString());
        }
    }

    /**
     * Returns null when closed and an empty array when nothing is waiting or after an I/O error,
     * which is also reported.
     */
    @Override
    public byte[] readAvailable() {
        if (isOpen && inputStream != null) {
            try {
                int availableNum = inputStream.available();
                if (availableNum > 0) {
                    byte[] received = new byte[availableNum];
                    inputStream.read(received);
                    return received;
                }
            } catch (IOException e) {
                reportError(e.getMessage());
                PrinterLog.error("SerialPort", "readAvailable Exception:" + e.getMessage());
            }
            return new byte[0];
        } else {
            return null;
        }
    }

    @Override
    public boolean isConnect() {
        return isOpen;
    }

    /**
     * isOpen is cleared only when an output stream exists. Each resource is closed on its own, so
     * a failure closing one stream does not skip the others.
     */
    @Override
    public void closePort() {
        if (outputStream != null) {
            isOpen = false;
            try {
                outputStream.close();
            } catch (IOException e) {
                PrinterLog.error("SerialPort", "ClosePort1 Exception:" + e.getMessage());
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                PrinterLog.error("SerialPort", "ClosePort2 Exception:" + e.getMessage());
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (serialControl != null) {
            serialControl.close();
            serialControl = null;
        }
    }

    /**
     * An IOException clears isOpen directly and returns WriteDataFailed; reporting is left to the
     * caller.
     */
    @Override
    public PortResult writeChunk(byte[] content, int offset, int count) {
        if (!isOpen) {
            return new PortResult(ResultCode.WriteDataFailed, "serial port was closed !\n");
        }
        try {

            outputStream.write(content, offset, count);
        } catch (IOException e) {
            PrinterLog.error("SerialPort", "Write2 Exception:" + e.getMessage());
            isOpen = false;
            return new PortResult(ResultCode.WriteDataFailed, e.toString());
        }

        return new PortResult(ResultCode.WriteDataSuccess, "Send " + count + " bytes .\n", count);
    }
}
