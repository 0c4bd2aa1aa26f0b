/*
 * Declares the contract each printer link implements: asynchronous and blocking forms of connect,
 * close, send and read. Results come back through IConnectListener, IDataCallback and
 * IStatusCallback. The connection also carries its connect info, which setConnectInfo can replace,
 * and a transaction switch with transactionPrint and clearTransaction.
 */
package net.posprinter;

import java.util.List;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

/**
 * A connection to one printer, whatever the link: connect, send, read and close.
 */
public interface IDeviceConnection {
    void connect(String info, IConnectListener listener);

    boolean connectSync(String info, IConnectListener listener);

    void close();

    void closeSync();

    boolean isConnect();

    int getConnectType();

    String getConnectInfo();

    void setConnectInfo(String info);

    void sendData(byte[] data);

    void sendData(List<byte[]> data);

    int sendSync(byte[] data);

    byte[] readSync(int timeout);

    void readData(IDataCallback callback);

    void readData(int timeout, IDataCallback callback);

    void startReadLoop(IDataCallback callback);

    void stopReadLoop();

    void setSendCallback(IStatusCallback callback);

    void setTransaction(boolean enable);

    boolean transactionPrint();

    void clearTransaction();
}
