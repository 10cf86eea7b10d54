package com.alvoza.midialog;

/**
 * How the input field of a LenovoDialog shows what is typed: NORMAL as plain text, PASSWORD masked.
 */
public enum DialogInputType {
    NORMAL,
    PASSWORD
}
