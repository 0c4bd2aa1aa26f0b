package net.posprinter;

/**
 * Connection events: 0 connected, -1 connect failed, 3 message, 4 connection lost (POSConnect's
 * constants).
 */
public interface IConnectListener {
    void onStatus(int code, String connectInfo, String msg);
}
