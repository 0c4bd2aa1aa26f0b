/*
 * Opens an RFCOMM socket to a Bluetooth printer by MAC address and moves bytes over its streams
 * for the shared port layer. openPort checks the address and the adapter state, connects, takes
 * both streams, sets isOpen and only then registers a receiver. That receiver reports an error
 * when the adapter starts turning off or the link to this address drops. Reads, writes and drains
 * check isOpen, the socket and the stream before touching anything. closePort clears isOpen first,
 * then closes the socket and unregisters the receiver.
 */
package net.posprinter.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PrinterLog;

public class BluetoothConnection extends BasePrinterPort {
    private final UUID sppUuid =UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter=null;
    private  BluetoothDevice device=null;
    private BluetoothSocket socket=null;
    private  java.io.OutputStream outputStream=null;
    private InputStream inputStream=null;
    /**
     * Gets the default Bluetooth adapter
     */
    public BluetoothConnection(){
        // May be null on a device without Bluetooth; openPort then returns "Not Bluetooth adapter"
        // instead of throwing.
        adapter=BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public PortResult openPort(String MacAddress) {
        // Only the address format is checked here, as upper-case hex pairs separated by colons;
        // whether the device can be reached only shows up later, at connect.
        if (!BluetoothAdapter.checkBluetoothAddress(MacAddress)){
            PrinterLog.debug("BluetoothPort","OpenPort PortInfo error !:"+MacAddress);
            return new PortResult(ResultCode.OpenPortFailed,"PortInfo error !\n");
        }
        try {
            if(adapter==null){
                PrinterLog.debug("BluetoothPort","OpenPort Not Bluetooth adapter !");
                return new PortResult(ResultCode.OpenPortFailed,"Not Bluetooth adapter !\n");
            }
            if (!adapter.isEnabled()) {
                PrinterLog.debug("BluetoothPort","OpenPort Bluetooth adapter was closed !");
                return new PortResult(ResultCode.OpenPortFailed,"Bluetooth adapter was closed !\n");
            }
            // A running discovery scan slows RFCOMM connects, so it is stopped before connecting.
            adapter.cancelDiscovery();


            device=adapter.getRemoteDevice(MacAddress);
            socket=device.createInsecureRfcommSocketToServiceRecord(sppUuid);

            // Blocks until the link is up or throws; a throw lands in the catch below, which
            // closes the half-built port.
            socket.connect();

            outputStream=null;
            outputStream = socket.getOutputStream();
            inputStream=null;
            inputStream=socket.getInputStream();
            isOpen=true;
            // The receiver is registered only after the socket and both streams are ready, so an
            // exception anywhere above skips registration.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 33 the receiver is registered with an explicit export flag; older levels
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                POSConnect.getAppCtx().registerReceiver(disconnectReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                POSConnect.getAppCtx().registerReceiver(disconnectReceiver, filter);
            }
        } catch (Exception e) {
            PrinterLog.error("BluetoothPort","OpenPort Exception:"+e.getMessage());
            // closePort also unregisters the receiver, which throws when it was never registered;
            // that throw is caught and logged inside closePort.
            closePort();
            return new PortResult(ResultCode.OpenPortFailed,e.toString());
        }
        return new PortResult(ResultCode.OpenPortSuccess,"Open bluetooth port success !\n");
    }


    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            break;
                        // Only the turning-off transition is acted on; OFF, ON and TURNING_ON are
                        // ignored, so the loss is reported once, as the adapter starts to shut
                        // down.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            PrinterLog.debug("BluetoothPort", "STATE_TURNING_OFF");
                            notifyStatus(POSConnect.BLUETOOTH_INTERRUPT, "BLUETOOTH STATE TURNING OFF");
                            reportError("BLUETOOTH DETACHED");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The broadcast covers every device, so it is filtered to the one whose
                    // address equals the stored connect info.
                    if (connectInfo.equals(device.getAddress())) {
                        PrinterLog.debug("BluetoothPort", "ACTION_ACL_DISCONNECTED");
                        notifyStatus(POSConnect.BLUETOOTH_INTERRUPT, "BLUETOOTH ACL DISCONNECTED");
                        reportError("BLUETOOTH DETACHED");
                    }
                    break;
            }
        }
    };


    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_BLUETOOTH;
    }
    @Override
    public void clearInput(){
        super.clearInput();
        // Drains whatever the stream already holds, one available() batch at a time, and discards
        // it. The loop ends when nothing is left, the port is closed or a read fails.
        while (true) {
            if (!isOpen || !socket.isConnected() || inputStream == null) {
                break;
            }
            try {
                final int bytesAvailable=inputStream.available();
                if (bytesAvailable<=0)
                    break;
                byte[] buf=new byte[bytesAvailable];
                final int bytes=inputStream.read(buf,0,bytesAvailable);
            } catch (IOException e) {
                PrinterLog.error("BluetoothPort","clearInput Exception:"+e.getMessage());
                reportError(e.getMessage());
                break;
            }
        }
    }
    @Override
    public PortResult readChunk() {
        // Unlike readAvailable, a closed or dropped port here also calls closePort before failure
        // is reported.
        if (!isOpen||!socket.isConnected() ||inputStream==null){
            PrinterLog.error("BluetoothPort","read port was close");
            closePort();
            return new PortResult(ResultCode.ReadDataFailed,"bluetooth port was close !\n");
        }
        try {
            final int in=inputStream.available();
            // Reads only what is already buffered, so the call never blocks waiting for the
            // printer; an empty buffer comes back as ReadDataFailed with "NO DATA".
            if (in>0) {

                byte[] buf=new byte[in];
                int read=inputStream.read(buf,0,in);
                PortResult portResult= new PortResult(ResultCode.ReadDataSuccess, "Read " + read + " bytes .\n", read);
                portResult.setData(buf);
                return portResult;
            }else {
                return new PortResult(ResultCode.ReadDataFailed,"NO DATA");

            }

        } catch (Exception e) {
            PrinterLog.error("BluetoothPort","read Exception:"+e.getMessage());
            reportError(e.getMessage());
            return new PortResult(ResultCode.ReadDataFailed,e.toString());
        }

    }

    @Override
    public byte[] readAvailable() {
        // Callers tell three outcomes apart: null when closed or on an IO error, an empty array
        // when nothing is buffered, and the bytes otherwise.
        // BasePrinter.awaitSendCompletionAndDisconnect keeps polling on empty, stops without
        // closing on null and closes on data.
        if (!isOpen||!socket.isConnected() ||inputStream==null){
            return null;
        }
        try {
            final int in=inputStream.available();
            if (in>0) {
                byte[] buf=new byte[in];
                inputStream.read(buf);
                return buf;
            }else
                return new byte[]{};
        } catch (IOException e) {
            reportError(e.getMessage());
            PrinterLog.error("BluetoothPort","readAvailable port was close");
            return null;
        }
    }

    @Override
    public boolean isConnect() {
        // The socket is consulted only while the port is marked open, so once this turns false it
        // stays false until openPort succeeds again.
        if (isOpen)
            isOpen=socket.isConnected();

        return isOpen;
    }

    @Override
    public void closePort() {
        try {
            // Cleared first so that reads, writes and drains start failing their guards before the
            // socket goes away.
            isOpen = false;

            // A flush that fails on a dropped link does not stop the close.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ignored) {
                }
            }

            if(socket!=null){
                socket.close();
            }

            outputStream = null;
            inputStream = null;

            // All steps share the outer catch, so an exception here or from socket.close is only
            // logged.
            POSConnect.getAppCtx().unregisterReceiver(disconnectReceiver);

        } catch (Exception e) {
            PrinterLog.error("BluetoothPort","ClosePort Exception:"+e.getMessage());
        }
    }

    @Override
    public PortResult writeChunk(byte[] data, int offset, int length) {
        // The whole slice goes out in one stream call; the success result reports length, the
        // requested count.
        if (!isOpen || !socket.isConnected() || outputStream == null) {
            PrinterLog.error("BluetoothPort","Write2 port was close");
            return new PortResult(ResultCode.WriteDataFailed, "bluetooth port was close !\n");
        }
        try {
            outputStream.write(data,offset,length);
        } catch (Exception e) {
            PrinterLog.error("BluetoothPort","Write2 Exception:"+e.getMessage());
            return new PortResult(ResultCode.WriteDataFailed, e.toString());
        }
        return new PortResult(ResultCode.WriteDataSuccess, "Send " + length + " bytes .\n", length);
    }
}
