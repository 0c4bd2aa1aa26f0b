package net.posprinter.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Opens a serial device file for reading and writing. The line speed is set with stty where the
 * system has it; the device is used as it is otherwise.
 */
public class SerialControl {
    private final RandomAccessFile file;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * @param flags kept for callers; the device is always opened read-write
     */
    public SerialControl(File device, int baudRate, int flags) throws IOException {
        if (!device.exists()) {
            throw new FileNotFoundException(device.getPath());
        }
        try {
            new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw")
                    .redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException ignored) {
            // no stty: the device keeps its current speed
        }
        file = new RandomAccessFile(device, "rw");
        inputStream = new FileInputStream(file.getFD());
        outputStream = new FileOutputStream(file.getFD());
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
