package com.valmevan.lestorage.model.transfer;

/**
 * Status callbacks of one upload or download. onComplete also reports PAUSE and FAILED.
 */
public interface OnTransferStatusListener<T extends TransferElement> {
    void onStart(T element);

    void onTransmission(T element);

    void onComplete(T element);
}
