package com.lenovo.lsf.account.qrcode.decode;

/**
 * States of the capture handler.
 */
enum ScanState {
    PREVIEW,
    SUCCESS,
    DONE
}
