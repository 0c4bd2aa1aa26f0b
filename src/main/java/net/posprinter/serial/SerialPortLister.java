package net.posprinter.serial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device files: each driver that /proc/tty/drivers names as serial gives the
 * /dev entries that start with its device prefix.
 */
public class SerialPortLister {
    public String[] list() {
        List<String> ports = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) continue;
                File prefix = new File(fields[1]);
                File[] devices = prefix.getParentFile() == null ? null : prefix.getParentFile().listFiles();
                if (devices == null) continue;
                for (File device : devices) {
                    if (device.getName().startsWith(prefix.getName()) && !ports.contains(device.getPath())) {
                        ports.add(device.getPath());
                    }
                }
            }
        } catch (IOException ignored) {
            // no driver list: no serial ports
        }
        return ports.toArray(new String[0]);
    }
}
