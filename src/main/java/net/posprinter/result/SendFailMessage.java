/*
 * Holds the error text and connection description for a failed send; parseMsg ignores its bytes,
 * so values come only from the constructor.
 */
package net.posprinter.result;

import net.posprinter.model.IReceive;

/**
 * send fail
 */
public class SendFailMessage extends IReceive {
    public String errMsg;

    public SendFailMessage(String msg,String from){
        this.errMsg=msg;
        this.connectInfo=from;
    }
    @Override
    public void parseMsg(byte[] msgBytes) {

    }

    @Override
    public String toString() {
        return "SendFailMo{" +
                "errMsg='" + errMsg + '\'' +
                '}';
    }
}
