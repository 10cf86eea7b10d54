package com.alvoza.midialog;

/**
 * The button of a LenovoDialog that was pressed: positive is the right one, neutral the middle
 * one, negative the left one.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
