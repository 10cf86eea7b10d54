/*
 * Callbacks for a file-action UI: a click reports the view, the selected files and a
 * FileManageAction; onDismiss reports closing.
 */
package com.valmevan.lestorage.model.device.fileManager;

import android.view.View;

import com.valmevan.lestorage.model.device.bean.FileManageAction;

import java.util.ArrayList;

public interface OnFileManageListener {
    void onClick(View view, ArrayList<?> fileList, FileManageAction action);

    void onDismiss();
}
