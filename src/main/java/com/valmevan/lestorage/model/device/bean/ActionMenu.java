/*
 * Enumerates menu actions: uploads by media kind, new folder, QR, move-into.
 */
package com.valmevan.lestorage.model.device.bean;

public enum ActionMenu {
    UPLOAD_PIC,
    UPLOAD_VIDEO,
    UPLOAD_DOC,
    UPLOAD_AUDIO,
    UPLOAD_OTHER,
    MKDIR,
    QR,
    MOVE_INTO,
}
