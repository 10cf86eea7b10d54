package com.valmevan.lestorage.model.transfer;

/**
 * Receives an element whenever its transfer reports a result or progress.
 */
public interface OnTransferResultListener<T extends TransferElement> {
    void onResult(T element);
}
