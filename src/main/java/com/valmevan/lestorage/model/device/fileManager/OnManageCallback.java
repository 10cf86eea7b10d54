/*
 * Reports a FileManageAction's outcome as a success flag and message.
 */
package com.valmevan.lestorage.model.device.fileManager;

import com.valmevan.lestorage.model.device.bean.FileManageAction;

public interface OnManageCallback {
    void onComplete(FileManageAction action, boolean success, String msg);
}
