package net.posprinter.model;

/**
 * A reply from the printer, parsed from its bytes; connectInfo tells which connection it came from.
 */
public abstract class IReceive {
    public String connectInfo;

    public abstract void parseMsg(byte[] data);
}
