package net.posprinter.posprinterface;

/**
 * A status code or a count from the printer.
 */
public interface IStatusCallback {
    void receive(int status);
}
