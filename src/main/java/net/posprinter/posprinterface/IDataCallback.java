package net.posprinter.posprinterface;

/**
 * Data read from the printer; null when the port has closed.
 */
public interface IDataCallback {
    void receive(byte[] data);
}
