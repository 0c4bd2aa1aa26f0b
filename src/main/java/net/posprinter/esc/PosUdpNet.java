/*
 * Discovers network printers over UDP and sends them network-configuration packets. It uses an
 * IPv4 datagram socket and, when it can be set up, an IPv6 multicast socket. Each search or config
 * request opens the socket it needs on first use, and opening a socket starts a background reader
 * that parses replies into UdpDevice objects and hands each new MAC to the callback on the main
 * thread. Packets are sent from POSConnect's background executor. A main-looper Handler runs
 * closeNetSocket after a quiet period to close the sockets, stop the readers and drop the
 * callback, and each new request restarts that timer.
 */
package net.posprinter.esc;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;

import net.posprinter.POSConnect;
import net.posprinter.util.ByteArrayJoiner;
import net.posprinter.util.PrinterLog;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.UdpCallback;

public class PosUdpNet {
    /**
     * MAC strings already reported in the current search. They are cleared at search start, so
     * each device reaches the callback at most once per search.
     */
    private final ArrayList<String> devices = new ArrayList<>();
    /**
     * Set by the search methods and nulled by closeNetSocket. A reply that arrives while it is
     * null is neither reported nor recorded in devices.
     */
    private UdpCallback udpCallback;
    private DatagramSocket socket;
    private MulticastSocket multicastSocket;
    private Thread receiveThread;
    private Thread receiveV6Thread;

    /**
     * Created on first use. closeNetSocket nulls this and udpRunnable, so the next
     * delayCloseSocket builds a fresh Handler.
     */
    private Handler udpHandler;
    private Runnable udpRunnable;

    // Sockets are closed automatically 30 seconds after the last request, or after a longer search
    private void delayCloseSocket(long delayMs) {
        if (udpHandler == null) {
            udpHandler = new Handler(Looper.getMainLooper());
        }

        // Removing the pending close before posting a new one means only the latest request's
        // delay counts: a search at 0 s followed by a config at 20 s closes the sockets at 50 s,
        // not 30 s.
        if (udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        udpRunnable = this::closeNetSocket;
        udpHandler.postDelayed(udpRunnable, delayMs);
    }

    /**
     * Creates the address-reusable IPv4 socket and starts its reader together, once per socket.
     * Later calls reuse both until closeNetSocket nulls the field.
     */
    private void getV4Socket() throws SocketException {
        if (socket == null) {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);

            receiveData();
        }
    }

    /**
     * Joins the multicast group on the interface from ByteArrayJoiner.getNetworkInterface, then
     * starts the IPv6 reader last. Any exception therefore propagates before a reader exists, and
     * the caller can discard the half-built socket.
     */
    private void getV6Socket() throws IOException {
        InetAddress groupAddress = InetAddress.getByName("");
        if (multicastSocket == null) {
            multicastSocket = new MulticastSocket();
            NetworkInterface networkInterface = ByteArrayJoiner.getNetworkInterface();
            multicastSocket.setNetworkInterface(networkInterface);
            multicastSocket.joinGroup(groupAddress);

            receiveV6Data();
        }

    }

    /**
     * Reader loop for the multicast socket; it builds UdpDevice with true as the second argument.
     * closeNetSocket interrupts this thread and then closes the socket, so the blocked receive
     * throws, the exception is swallowed, and the loop condition ends the thread.
     */
    private void receiveV6Data() {
        receiveV6Thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && multicastSocket != null) {
                // A fresh buffer per packet is needed because the main-thread task reads
                // dp.getData() later, while this loop may already be receiving into a new packet.
                byte[] data = new byte[1024];
                // 创建数据报，用于接收服务端响应的数据
                DatagramPacket dp = new DatagramPacket(data, data.length);

                try {
                    // 接收服务端响应的数据
                    multicastSocket.receive(dp);

                    // Re-checked after the blocking receive so a packet that arrives just as the
                    // thread is interrupted is not reported.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    String info = new String(dp.getData(), dp.getOffset(), dp.getLength());
                    PrinterLog.debug("" + info);

                    if (info.contains("")) {
                        // Deduplication and the callback run on the main thread, where the search
                        // methods also set udpCallback.
                        POSConnect.mainThreadExecutor.execute(() -> {
                            UdpDevice udpDevice = new UdpDevice(dp.getData(), true);
                            if (!devices.contains(udpDevice.getMacStr() + "") && udpCallback != null) {
                                devices.add(udpDevice.getMacStr() + "");
                                udpCallback.receive(udpDevice);
                            }
                        });
                    }
                } catch (IOException e) {

                }
            }
        });
        receiveV6Thread.start();
    }

    /**
     * Each step checks for null first, so repeated calls are harmless. Interrupting the readers
     * before closing the sockets ensures that when receive fails on the closed socket, the loop
     * sees the interrupt flag and exits instead of looping again.
     */
    public void closeNetSocket() {
        if (udpHandler != null && udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        if (receiveThread != null && !receiveThread.isInterrupted()) {
            receiveThread.interrupt();
        }

        if (receiveV6Thread != null && !receiveV6Thread.isInterrupted()) {
            receiveV6Thread.interrupt();
        }

        udpCallback = null;
        udpHandler = null;
        udpRunnable = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (multicastSocket != null) {
            multicastSocket.close();
            multicastSocket = null;
        }
    }

    /**
     * IPv4 reader, the same loop as receiveV6Data except that replies are not logged and UdpDevice
     * gets false. getV4Socket already calls this once for each new socket.
     */
    public void receiveData() {
        receiveThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && socket != null) {
                byte[] data = new byte[1024];
                // 创建数据报，用于接收服务端响应的数据
                DatagramPacket dp = new DatagramPacket(data, data.length);

                try {
                    // 接收服务端响应的数据
                    socket.receive(dp);

                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    String info = new String(dp.getData(), dp.getOffset(), dp.getLength());
                    if (info.contains("")) {
                        POSConnect.mainThreadExecutor.execute(() -> {
                            UdpDevice udpDevice = new UdpDevice(dp.getData(), false);
                            if (!devices.contains(udpDevice.getMacStr() + "") && udpCallback != null) {
                                devices.add(udpDevice.getMacStr() + "");
                                udpCallback.receive(udpDevice);
                            }
                        });
                    }
                } catch (IOException e) {
                }
            }
        });
        receiveThread.start();
    }

    /**
     * Sends one discovery packet to port 9000 on each open socket and lets replies flow into
     * udpCallback until the sockets close 30 s later. IPv6 setup failures are absorbed, so the
     * search runs on IPv4 alone; an IPv4 setup failure is thrown to the caller. The close timer is
     * armed in both cases.
     */
    public void searchNetDevice(UdpCallback udpCallback) throws SocketException {
        // POSConnect's init must have set appCtx before any search.
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }
        try {
            getV6Socket();
        } catch (Exception e) {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
            multicastSocket = null;
        }

        try {
            getV4Socket();
            // Cleared before the new callback is stored, so devices seen in an earlier search are
            // reported again.
            devices.clear();
            this.udpCallback = udpCallback;
            // Sending happens off the calling thread, because Android forbids network I/O on the
            // main thread.
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    String msg = "";
                    byte[] sendDataDiscover = msg.getBytes();
                    InetAddress address = InetAddress.getByName("");

                    DatagramPacket datagramPacket = new DatagramPacket(sendDataDiscover, sendDataDiscover.length, address, 9000);

                    // The IPv6 packet goes first; both sends share one try, so an IOException on
                    // it also skips the IPv4 send.
                    if (multicastSocket != null) {
                        String msg2 = "";
                        byte[] sendDataDiscover2 = msg2.getBytes();
                        InetAddress address2 = InetAddress.getByName("");

                        DatagramPacket datagramPacket2 = new DatagramPacket(sendDataDiscover2, sendDataDiscover2.length, address2, 9000);
                        multicastSocket.send(datagramPacket2);
                    }
                    socket.send(datagramPacket);
                } catch (IOException e) {
                    PrinterLog.error("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
                }
            });
        } finally {
            delayCloseSocket(30_000);
        }
    }

    /**
     * Works like searchNetDevice, but resends the IPv4 packet every 2 s during the timeout and
     * keeps the sockets open for the timeout or 30 s, whichever is longer. Example: a timeout of
     * 7000 gives count 3, so packets go out at 0, 2 and 4 s and the sockets close at 30 s; a
     * timeout of 45000 gives 22 sends and a close at 45 s.
     */
    public void searchNetDeviceWithTimeout(UdpCallback udpCallback, final int timeout) throws SocketException {
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }
        try {
            getV6Socket();
        } catch (Exception e) {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
            multicastSocket = null;
        }

        try {
            getV4Socket();
            devices.clear();
            this.udpCallback = udpCallback;
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    String msg = "";
                    byte[] sendDataDiscover = msg.getBytes();
                    InetAddress address = InetAddress.getByName("");

                    DatagramPacket datagramPacket = new DatagramPacket(sendDataDiscover, sendDataDiscover.length, address, 9000);

                    if (multicastSocket != null) {
                        String msg2 = "";
                        byte[] sendDataDiscover2 = msg2.getBytes();
                        InetAddress address2 = InetAddress.getByName("");

                        DatagramPacket datagramPacket2 = new DatagramPacket(sendDataDiscover2, sendDataDiscover2.length, address2, 9000);
                        multicastSocket.send(datagramPacket2);
                    }
                    // resend the discovery packet every 2 seconds during the timeout
                    int count = timeout / 2000;
                    // A timeout under 2000 ms, including zero or a negative value, still sends
                    // once.
                    if (count <= 0) {
                        socket.send(datagramPacket);
                        return;
                    }
                    int index = count;
                    while (index > 0) {
                        socket.send(datagramPacket);
                        // The sleep holds a background executor thread for count × 2 s. The broad
                        // catch also takes the InterruptedException that sleep can throw.
                        Thread.sleep(2000);
                        index--;
                    }
                } catch (Exception e) {
                    PrinterLog.error("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
                }
            });
        } finally {
            delayCloseSocket(Math.max(timeout, 30_000));
        }
    }

    /**
     * Replaces the IPv4 socket without starting a reader; getV4Socket then reuses it, and
     * closeNetSocket will close it.
     */
    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /**
     * 配置IPv6
     *
     * @param ipv6       IPv6配置内容
     * @param status     true-开启,false-关闭
     * @param sourceAddr POS当前地址
     * @throws IOException
     */
    public void udpNetV6Config(byte[] ipv6, boolean status, String sourceAddr) throws IOException {
        try {
            // sourceAddr must resolve to an IPv6 address, or the cast throws a ClassCastException,
            // which is not caught here.
            Inet6Address sourceIpv6 = (Inet6Address) InetAddress.getByName(sourceAddr);
            byte[] sourceIpBus = sourceIpv6.getAddress();

            ByteArrayOutputStream byteSend = new ByteArrayOutputStream();

            // Opened before the payload is built. A failure throws to the caller, and finally
            // still arms the 30 s close.
            getV6Socket();
            byteSend.write("".getBytes());

            byteSend.write(ipv6);
            byteSend.write(new byte[]{(byte) 0x8c, 0x23});
            if (status) {
                byteSend.write(new byte[]{});
            } else {
                byteSend.write(new byte[]{0x00, 0x00});
            }

            byteSend.write(new byte[]{});

            // The 16-byte source address is written between a 16-byte zero block and a 32-byte
            // zero block.
            byteSend.write(new byte[16]);
            byteSend.write(sourceIpBus);
            byteSend.write(new byte[32]);

            // The buffer is read into an array only inside the background task; the calling thread
            // no longer touches byteSend after this.
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    byte[] finalByteSend = byteSend.toByteArray();
                    InetAddress address2 = InetAddress.getByName("");
                    DatagramPacket datagramPacket2 = new DatagramPacket(finalByteSend, finalByteSend.length, address2, 9000);
                    multicastSocket.send(datagramPacket2);
                } catch (IOException e) {
                    PrinterLog.error("PosUdpNet", "searchNetDevice 1：" + e.getMessage());
                }
            });
        } finally {
            delayCloseSocket(30_000);
        }
    }


    /**
     * Defaults the port to 9100, which is written as 0x8C then 0x23.
     */
    public void udpNetConfig(byte[] ip, byte[] gw, byte[] mask, byte[] mac, boolean isDhcp) {
        udpNetConfig(ip, gw, mask, mac, isDhcp, 9100);
    }

    /**
     * Builds one packet in field order (prefix, ip, gw, mask, mac, two port bytes, one DHCP flag
     * byte) and sends it on the IPv4 socket to port 9000. The arrays are written whole and their
     * lengths are not checked here.
     */
    public void udpNetConfig(byte[] ip, byte[] gw, byte[] mask, byte[] mac, boolean isDhcp, int port) {
        ByteArrayOutputStream byteSend = new ByteArrayOutputStream();
        try {
            getV4Socket();
            byteSend.write("".getBytes());

            byteSend.write(ip);

            byteSend.write(new byte[]{});

            byteSend.write(gw);

            byteSend.write(mask);

            byteSend.write(mac);

            // port, low byte first
            byteSend.write(new byte[]{(byte) (port % 256), (byte) (port / 256)});

            if (isDhcp) {
                byteSend.write(1);
            } else {
                byteSend.write(0);
            }

            // The array is taken on the calling thread, so the background task only reads a
            // finished packet.
            byte[] finalByteSend = byteSend.toByteArray();
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    InetAddress address = InetAddress.getByName("");
                    DatagramPacket datagramPacket = new DatagramPacket(finalByteSend, finalByteSend.length, address, 9000);
                    socket.send(datagramPacket);
                } catch (IOException e) {
                    PrinterLog.error("PosUdpNet", e.getMessage());
                }
            });
        } catch (IOException e) {
            // Setup and write failures are only logged; the caller gets no error.
            PrinterLog.error("PosUdpNet", "udpNetConfig" + e.getMessage());
        } finally {
            delayCloseSocket(30_000);
        }
    }
}
