/*
 * Finds label printers over UDP by sending one discovery packet to port 22368 on an IPv4 socket
 * and reporting each distinct replying device to a callback. Opening the socket starts a reader
 * thread whose parsed replies are deduplicated by MAC on the main thread. A main-looper Handler
 * closes the socket, stops the reader and drops the callback 30 s after the latest search.
 */
package net.posprinter.label;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.posprinter.POSConnect;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PrinterLog;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.UdpCallback;

public class LabelUdpNet {
    /**
     * MACs reported in the current search; reset at each search start so a device reaches the
     * callback once per search.
     */
    private final ArrayList<String> devices = new ArrayList<>();
    private UdpCallback udpCallback;
    private DatagramSocket socket;
    private Thread receiveThread;

    private Handler udpHandler;
    private Runnable udpRunnable;

    // Socket is closed automatically 30 seconds after the last request
    private void delayCloseSocket() {
        if (udpHandler == null) {
            udpHandler = new Handler(Looper.getMainLooper());
        }

        // Removing the earlier close restarts the 30 s window from this search.
        if (udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        udpRunnable = this::closeNetSocket;
        udpHandler.postDelayed(udpRunnable, 30_000);
    }

    private void getV4Socket() throws SocketException {
        if (socket == null) {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);

            receiveData();
        }
    }

    /**
     * Interrupts the reader before closing the socket, so the receive that then fails ends the
     * loop instead of retrying.
     */
    public void closeNetSocket() {
        if (udpHandler != null && udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        if (receiveThread != null && !receiveThread.isInterrupted()) {
            receiveThread.interrupt();
        }

        udpCallback = null;
        udpHandler = null;
        udpRunnable = null;

        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void receiveData() {
        receiveThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && socket != null) {
                // A new buffer per packet is needed because the main-thread task reads
                // dp.getData() after this loop may already be receiving the next packet.
                byte[] data = new byte[1024];
                // 创建数据报，用于接收服务端响应的数据
                DatagramPacket dp = new DatagramPacket(data, data.length);

                try {
                    // 接收服务端响应的数据
                    socket.receive(dp);

                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    byte[] dpdata = dp.getData();
                    int dpdataIndex = 9;
                    if (dpdata == null || dpdata.length >= 116 || dpdata[dpdataIndex] == 0x02) {
                        PrinterLog.debug("MyTest", ByteUtils.toHexString(dp.getData()));
                        // Parsing and deduplication run on the main thread. A MAC already in
                        // devices, or a callback nulled by closeNetSocket, causes the reply to be
                        // dropped.
                        POSConnect.mainThreadExecutor.execute(() -> {
                            UdpDevice udpDevice = new UdpDevice(dp.getData());
                            if (!devices.contains(udpDevice.getMacStr() + "") && udpCallback != null) {
                                devices.add(udpDevice.getMacStr() + "");
                                udpCallback.receive(udpDevice);
                            }
                        });
                    } else {
                        // Leaving the loop ends this socket's reader; getV4Socket starts a new one
                        // only when it creates a new socket.
                        break;
                    }

                } catch (IOException e) {
                }
            }
        });
        receiveThread.start();
    }

    /**
     * Requires POSConnect init first. Opening the socket can throw its SocketException to the
     * caller, and finally arms the 30 s close even then.
     */
    public void searchNetDevice(UdpCallback udpCallback) throws SocketException {
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }

        try {
            getV4Socket();
            devices.clear();
            this.udpCallback = udpCallback;
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    byte[] sendDataDiscover = new byte[]{};
                    InetAddress address = InetAddress.getByName("");

                    DatagramPacket datagramPacket = new DatagramPacket(sendDataDiscover, 32, address, 22368);
                    socket.send(datagramPacket);
                } catch (IOException e) {
                    PrinterLog.error("LabelUdpNet", "searchNetDevice 1：" + e.getMessage());
                }
            });
        } finally {
            delayCloseSocket();
        }
    }

}
