/*
 * Collects outgoing bytes into an in-memory list of fixed 245-byte packets instead of talking to a
 * device; callers take the list from getPackets. A packet holds a marker, a payload length, up to
 * 242 payload bytes from index 2 and a 0xFF terminator after them, and its marker changes from
 * 0xAA to 0xBB when another packet follows it. The list and write position are static, so all
 * instances share one buffer until clearTransaction empties it. The connection, read and
 * transaction methods do nothing and report closed or empty.
 */
package net.posprinter.port;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

public class NfcConnection implements IDeviceConnection {
    // Each packet: marker byte, payload length, payload, 0xFF terminator
    private static ArrayList packets = new ArrayList();

    private static int writeOffset = 0;

    private static void startPacket() {
        final byte[] packet = new byte[245];
        packet[0] = (byte)0xAA;
        packets.add(packet);
        // Payload starts at index 2, after the marker and length bytes.
        writeOffset = 2;
    }

    private static void appendPacket(byte[] data, int offset) {
        final byte[] packet = (byte[])packets.get(packets.size() - 1);
        // The caller ensures the rest of data ends before index 244. Example: 10 bytes into a
        // fresh packet land at 2..11, the length byte becomes 10, writeOffset becomes 12 and index
        // 12 gets 0xFF.
        System.arraycopy(data, offset, packet, writeOffset, data.length - offset);
        writeOffset += data.length - offset;
        packet[1] = (byte)(writeOffset - 2);
        packet[writeOffset] = (byte)0xFF;
    }

    @Override
    public void clearTransaction() {
        packets.clear();
    }

    @Override
    public byte[] readSync(int timeout) {
        return new byte[0];
    }

    @Override
    public void sendData(byte[] data) {

        // An empty list, on the first call or after clearTransaction, starts a packet, which also
        // resets writeOffset. A packet already filled to 244 is first marked as not the last.
        if (packets.isEmpty()) {
            startPacket();
        } else if (writeOffset == 244) {
            final byte[] lastPacket = (byte[])packets.get(packets.size() - 1);
            lastPacket[0] = (byte)0xBB;
            startPacket();
        }

        if (writeOffset + data.length >= 244) {
            appendChunked(data, 0);
        } else {
            appendPacket(data, 0);
        }
    }

    @Override
    public int sendSync(byte[] data) {
        sendData(data);
        return data.length;
    }

    private static void appendChunked(byte[] data, int offset) {
        final byte[] packet = (byte[])packets.get(packets.size() - 1);
        // Fills the current packet up to index 243, sets the length byte to 0xF2 (242) and puts
        // the terminator at 244. Example: 300 bytes from a fresh packet put 242 here and the other
        // 58 in a new packet, with length 58 and 0xFF at 60. Exactly 242 bytes fill one packet and
        // leave the next sendData to open another.
        final int remaining = 244 - writeOffset;
        System.arraycopy(data, offset, packet, writeOffset, remaining);
        packet[244] = (byte)0xFF;
        writeOffset += remaining;
        packet[1] = (byte)0xF2;
        if (data.length - offset - remaining > 0) {
            packet[0] = (byte)0xbb;
            startPacket();
            if (data.length - offset - remaining >= 242) {
                appendChunked(data, offset + remaining);
            } else {
                appendPacket(data, offset + remaining);
            }
        }
    }

    public static List getPackets() {
        return packets;
    }

    @Override
    public void sendData(List list) {
        for (byte[] data : (List<byte[]>) list) {
            sendData(data);
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void closeSync() {

    }

    @Override
    public void connect(String info, IConnectListener listener) {

    }

    @Override
    public boolean connectSync(String info, IConnectListener listener) {
        return false;
    }

    @Override
    public String getConnectInfo() {
        return null;
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_NFC;
    }

    @Override
    public boolean isConnect() {
        return false;
    }

    @Override
    public void readData(int timeout, IDataCallback callback) {

    }

    @Override
    public void readData(IDataCallback callback) {

    }

    @Override
    public void setConnectInfo(String info) {

    }

    @Override
    public void setSendCallback(IStatusCallback callback) {

    }

    @Override
    public void setTransaction(boolean enable) {

    }

    @Override
    public void startReadLoop(IDataCallback callback) {

    }

    @Override
    public void stopReadLoop() {

    }

    @Override
    public boolean transactionPrint() {
        return false;
    }
}
