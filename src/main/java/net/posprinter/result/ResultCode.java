package net.posprinter.result;

/**
 * Outcome of a port operation.
 */
public enum ResultCode {
    OpenPortSuccess,
    OpenPortFailed,
    OpenPortRequestPermission,
    ReadDataSuccess,
    ReadDataFailed,
    WriteDataSuccess,
    WriteDataFailed
}
