/*
 * Talks to a network printer over TCP, by default on port 9100 with an optional "host,port"
 * override, and watches the link through a second socket on port 4000. openPort resolves and
 * connects the main socket, takes its streams, sets isOpen and then starts the heartbeat. The
 * heartbeat is a Timer that sends a status request every second and reports an error after three
 * ticks in a row without a reply. Reads, writes and drains use the main streams and test isOpen
 * first. closePort clears isOpen and closes the streams and both sockets; the timer cancels itself
 * on its next tick.
 */
package net.posprinter.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.ByteArrayJoiner;
import net.posprinter.util.PrinterLog;

public class EthernetConnection extends BasePrinterPort {
    private Socket socket = new Socket();
    private InetAddress address;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Timer heartTimer = null;
    private byte[] heartBuffer = null;
    private byte heartFailCount = 0;
    private Socket heartSocket = null;

    private void startHeartbeat(){
        // IPv6 addresses get no heartbeat socket and no timer, so only the main socket's own
        // errors reveal a lost link.
        if (address instanceof Inet6Address) {
            // No heartbeat over IPv6
            return;
        }

        InetSocketAddress heartAddress = new InetSocketAddress(address, 4000);
        heartSocket = new Socket();

        try {
            // Runs on the caller's thread inside openPort, so an unreachable port 4000 can add up
            // to two seconds to opening. A failure here is only logged, and the open still
            // succeeds without a heartbeat.
            heartSocket.connect(heartAddress, 2000);
            scheduleHeartbeat();
        } catch (IOException e) {
            PrinterLog.error("EthernetPort", "start heart fail");
        }
    }

    private void sendHeartbeat(){
        // The timer is stopped lazily: closePort only clears isOpen, and the next tick cancels it
        // here.
        if (!isOpen){
            if (heartTimer!=null){
                heartTimer.cancel();
            }
            return;
        }
        try {
            final OutputStream outEthernet = heartSocket.getOutputStream();
            final InputStream inEthernet = heartSocket.getInputStream();

            // ESC v 0: status request
            outEthernet.write(new byte[]{27, (byte) 0x76, (byte) 0x00});
            // available() is checked right after the write without waiting, so a reply counted
            // here is usually the answer to an earlier tick. A read takes at most 128 bytes and
            // leaves the rest for later ticks.
            if (inEthernet.available() > 0) {
                if (inEthernet.read(heartBuffer) > 0) {
                    PrinterLog.debug("Heart success");
                    heartFailCount = 0;
                } else {
                    heartFailCount++;
                }
            } else {
                heartFailCount++;
                PrinterLog.debug("Heart fail count:" + heartFailCount);
            }
            // Only consecutive misses count, because any reply resets the count to zero. With
            // one-second ticks, about three seconds of silence triggers reportError and stops the
            // timer.
            if (heartFailCount >= 3) {
                PrinterLog.debug("Heart fail");
                reportError("Heart fail");
                heartTimer.cancel();
            }

        } catch (IOException e) {
            PrinterLog.debug("Heart Exception fail");
            reportError(e.getMessage());
            heartTimer.cancel();
        }
    }

    private void scheduleHeartbeat() {
        final long interval = 1000;
        heartFailCount = 0;
        heartTimer = new Timer();
        heartBuffer = new byte[128];

        // The first tick comes after one interval, then one every interval, on the Timer's own
        // thread.
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, interval, interval);
    }

    @Override
    public void clearInput() {
        super.clearInput();
        // Discards buffered input batch by batch; it also stops when a read returns no bytes, and
        // an IO error is reported before the loop ends.
        while (true) {
            if (!isOpen || !socket.isConnected() || inputStream == null) {
                break;
            }
            try {
                final int bytesAvailable = inputStream.available();
                if (bytesAvailable <= 0) {
                    break;
                }
                byte[] buf = new byte[bytesAvailable];
                if (inputStream.read(buf, 0, bytesAvailable) <= 0) {
                    break;
                }
            } catch (IOException e) {
                PrinterLog.error("EthernetPort", "clearInput exception:" + e.getMessage());
                reportError(e.getMessage());
                break;
            }
        }
    }
    @Override
    public PortResult readChunk() {

        if (isOpen && inputStream != null&& socket.isConnected()) {
            try {
                final int in=inputStream.available();

                if (in>0) {

                    byte[] buf=new byte[in];
                    int read=inputStream.read(buf,0,in);
                    PortResult portResult= new PortResult(ResultCode.ReadDataSuccess, "Read " + read + " bytes .\n", read);
                    portResult.setData(buf);
                    return portResult;
                }else
                    return new PortResult(ResultCode.ReadDataFailed,"NO DATA");

            } catch (Exception e) {
                PrinterLog.error("EthernetPort","read exception:"+e.getMessage());
                reportError(e.getMessage());
                return new PortResult(ResultCode.ReadDataFailed,e.toString());
            }
        } else {
            PrinterLog.error("EthernetPort","read fail connect is close");
            return new PortResult(ResultCode.ReadDataFailed,"Ethernet port was close !\n");
        }
    }

    @Override
    public byte[] readAvailable() {
        // Returns null when closed or after an IO error, an empty array when nothing is buffered
        // or a read yields nothing, and otherwise the buffered bytes. The
        // awaitSendCompletionAndDisconnect poll in BasePrinter depends on that split.
        if (!isOpen ||!socket.isConnected()|| inputStream==null){
            return null;
        }
        try {
            final int in=inputStream.available();
            if (in>0) {
                byte[] buf=new byte[in];
                if(inputStream.read(buf)>0)
                    return buf;
            }

        } catch (IOException e) {
            reportError(e.getMessage());
            PrinterLog.error("EthernetPort","readAvailable exception:"+e.getMessage());
            return null;
        }
        return new byte[]{};
    }

    @Override
    public boolean isConnect() {
        // The socket is read only while marked open, so after closePort, which sets it to null,
        // this returns false without touching it.
        if (isOpen)
            isOpen=socket.isConnected();

        return isOpen;
    }

    @Override
    public PortResult openPort(String ipAddress) {


        InetSocketAddress sockAddress;
        int port = 9100;
        try {

            String actualAddress = ipAddress;
            if (ipAddress.contains(",")) {
                String[] pieces = ipAddress.split(",");
                actualAddress = pieces[0];
                port = Integer.parseInt(pieces[1]);
            }

            address = InetAddress.getByName(actualAddress);
            // A link-local IPv6 address needs a scope; withScopeId supplies an interface index.
            if (address instanceof Inet6Address) {
                address = withScopeId(address);
            }
        } catch (Exception e) {
            PrinterLog.error("EthernetPort", "OpenPort1 " + e.getMessage());
            return new PortResult(ResultCode.OpenPortFailed, "PortInfo error !\n");
        }

        try {
            sockAddress = new InetSocketAddress(address, port);
            socket = new Socket();
            // Three-second connect timeout; a timeout or refusal returns OpenPortFailed with the
            // exception text.
            socket.connect(sockAddress, 3000);
            socket.setSendBufferSize(4080);

            if (outputStream != null) {
                outputStream = null;
            }
            outputStream = socket.getOutputStream();

            if(inputStream!=null){
                inputStream=null;
            }
            inputStream = socket.getInputStream();
            isOpen = true;

            startHeartbeat();
        }

        catch (Exception e) {
            PrinterLog.error("EthernetPort","OpenPort2 "+e.getMessage());
            return new PortResult(ResultCode.OpenPortFailed,e.toString());
        }
        return new PortResult(ResultCode.OpenPortSuccess,"Open ethernet port success !\n");
    }

    private InetAddress withScopeId(InetAddress inetAddress) throws SocketException, UnknownHostException {
        NetworkInterface networkInterface = ByteArrayJoiner.getNetworkInterface();
        // This RuntimeException is caught by openPort's first catch and comes back as "PortInfo
        // error".
        if (networkInterface == null) {
            throw new RuntimeException("No suitable network interface found for IPv6 link-local address.");
        }
        return Inet6Address.getByAddress(null, inetAddress.getAddress(), networkInterface.getIndex());
    }

    @Override
    public void closePort() {
        // Cleared first because every other method tests isOpen before the socket or streams,
        // which are set to null below.
        isOpen=false;

            // Each resource is closed in its own try, so one failure does not leave the rest open.
            // shutdownOutput after flush lets the printer see end of stream after the pending
            // bytes.
            try {
                if (outputStream!=null) {
                    outputStream.flush();
                    socket.shutdownOutput();
                    outputStream.close();
                    outputStream = null;
                }
            }catch (Exception e) {
                PrinterLog.error("EthernetPort","ClosePort mOutput exception:"+e.getMessage());
            }

            try {
                if (inputStream!=null) {
                    inputStream.close();
                    inputStream = null;
                }
            }catch (Exception e) {
                PrinterLog.error("EthernetPort","ClosePort mInput exception:"+e.getMessage());
            }

            try {
                if (socket!=null) {
                    socket.close();
                    socket = null;
                }

            }catch (Exception e) {

                PrinterLog.error("EthernetPort","ClosePort 9100 exception:"+e.getMessage());
            }

            try {
                if (heartSocket!=null) {

                    heartSocket.close();
                }
            } catch (IOException e) {
                // Unlike the steps above, a failure closing the heartbeat socket is rethrown
                // unchecked to the caller.
                throw new RuntimeException(e);
            }
        try {
            Thread.sleep(50);
        } catch (Exception e) {

        }
    }

    @Override
    public PortResult writeChunk(byte[] data, int offset, int length) {
        // A write failure comes back as WriteDataFailed without closing the port.
        if (isOpen && outputStream != null&& socket.isConnected()) {
            try {

                outputStream.write(data,offset,length);

            } catch (Exception e) {
                PrinterLog.error("EthernetPort","Write2 fail:"+e.getMessage());
                return new PortResult(ResultCode.WriteDataFailed,e.toString());
            }
        } else {
            PrinterLog.error("EthernetPort","Write2 fail connect is close");
            return new PortResult(ResultCode.WriteDataFailed,"Ethernet port was close !\n");
        }
        return new PortResult(ResultCode.WriteDataSuccess,"Send "+length + " bytes .\n",length);
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_ETHERNET;
    }
}
