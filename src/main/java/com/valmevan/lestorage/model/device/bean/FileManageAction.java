/*
 * Enumerates every operation a file-manage menu item can carry, from attributes to safebox moves.
 */
package com.valmevan.lestorage.model.device.bean;

public enum FileManageAction {
    ATTR,
    COPY,
    MOVE,
    DELETE,
    DELETE_SHIFT,
    RENAME,
    MKDIR,
    DOWNLOAD,
    UPLOAD,
    SHARE,
    CANCEL_SHARE,
    RECOVER,
    STAR,
    CANCEL_STAR,
    UNZIP,
    ZIP,
    ALBUM_REMOVE_PIC,
    MORE,
    MOVE_TO_SAFEBOX,
    MOVE_FROM_SAFEBOX
}
