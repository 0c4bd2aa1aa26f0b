package net.posprinter.posprinterface;

import android.hardware.usb.UsbDevice;

/**
 * A USB printer was attached (POSConnect.USB_ATTACHED) or detached (POSConnect.USB_DETACHED).
 */
public interface IUsbEventCallback {
    void receive(int code, UsbDevice device);
}
