/*
 * Holds the error text and connection description of an interrupted connection as an IReceive
 * message; parseMsg ignores its bytes, so values come only from the constructor.
 */
package net.posprinter.result;

import net.posprinter.model.IReceive;

/**
 * Reports an interrupted connection
 */
public class ConnectInterruptMessage extends IReceive {
    public String errMsg;

    public ConnectInterruptMessage(String msg,String from){
        this.errMsg=msg;
        this.connectInfo =from;
    }
    @Override
    public void parseMsg(byte[] msgBytes) {

    }
    @Override
    public String toString() {
        return "ConnectInterruptMo{" +
                "errMsg='" + errMsg + '\'' +
                '}';
    }
}
