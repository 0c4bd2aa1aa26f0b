package net.posprinter.result;

/**
 * Send receive data result
 */
public class PortResult {
    private ResultCode status;
    private String message;

    /**
     * -1 means not set. Only the three-argument constructor fills a count.
     */
    private int readCount = -1;
    private int writeCount = -1;
    private byte[] data;

    /**
     * Access to state results
     */
    public ResultCode getStatus() {
        return this.status;
    }

    /**
     * Access to message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Access to read data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Set read data
     */
    public void setData(byte[] datas) {
        this.data = datas;
    }

    /**
     * Construction result object
     *
     * @param status  status
     * @param message message
     */
    public PortResult(ResultCode status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Only WriteDataSuccess or ReadDataSuccess store count. For any other status it is dropped and
     * both counts stay -1.
     */
    public PortResult(ResultCode status, String message, int count) {
        this.status = status;
        this.message = message;
        switch (status) {
            case WriteDataSuccess:
                writeCount = count;
                break;
            case ReadDataSuccess:
                readCount = count;
                break;
        }
    }
}
