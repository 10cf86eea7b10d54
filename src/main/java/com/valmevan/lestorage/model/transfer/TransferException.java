package com.valmevan.lestorage.model.transfer;

/**
 * Why a transfer failed. NONE while nothing went wrong.
 */
public enum TransferException {
    NONE,
    LOCAL_SPACE_INSUFFICIENT,
    SERVER_SPACE_INSUFFICIENT,
    FAILED_REQUEST_SERVER,
    ENCODING_EXCEPTION,
    IO_EXCEPTION,
    FILE_NOT_FOUND,
    SERVER_FILE_NOT_FOUND,
    UNKNOWN_EXCEPTION,
    SOCKET_TIMEOUT,
    NETWORK_UNAVAILABLE
}
