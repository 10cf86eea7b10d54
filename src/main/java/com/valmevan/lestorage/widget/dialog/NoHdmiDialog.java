package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmevan.lestorage.R;

/**
 * Tells that the device has no screen on its HDMI port, so the video cannot be sent to it.
 */
public class NoHdmiDialog {

    private final Dialog mDialog;

    public NoHdmiDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_dialog_no_hdmi, null);
        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> mDialog.dismiss());
    }

    public void show() {
        mDialog.show();
    }
}
