/*
 * A dialog that asks for the password of a named Wi-Fi network. It builds its view in onCreate and
 * sizes itself to four fifths of the display width. The left button closes the dialog and reports
 * the click without a password. The right button reports the trimmed input but leaves the dialog
 * open, so the caller decides when to call dismiss(). Back presses and outside touches are
 * disabled.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valmevan.lestorage.R;

public class WifiPddDialog extends Dialog {
    private EditText mPddEdit;
    private TextView leftTv, rightTv, tvWifiName;
    private Context context;
    private OnItemClickListener listener;

    private String wifiName;

    /**
     * This constructor applies the NormalDialog style but leaves wifiName null, so the name field
     * shows empty text. The two-argument constructor uses the default theme instead.
     */
    public WifiPddDialog(Context context) {
        super(context, R.style.NormalDialog);
        this.context = context;
    }

    public WifiPddDialog(Context context, String wifiName) {
        super(context);
        this.context = context;
        this.wifiName = wifiName;
    }

    public interface OnItemClickListener {

        public void OnItemClick(WifiPddDialog dialog, View view);

        public void OnItemClick(WifiPddDialog dialog, View view, String pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.drawable.bg_white_6);

        setContentView(R.layout.view_dialog_wifi_pdd);
        // The context is cast to Activity here, so constructing the dialog with any other kind of
        // context fails with ClassCastException when it is first shown.
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = this.getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, a 1080-pixel-wide display gives 1080 * 4 / 5 = 864 pixels. Integer division
        // drops any fraction.
        p.width = d.getWidth() * 4 / 5;    //宽度为屏幕4/5
        this.getWindow().setAttributes(p);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        tvWifiName = findViewById(R.id.tv_wifi_name);
        tvWifiName.setText(wifiName);

        mPddEdit = findViewById(R.id.pdd_edit);

        leftTv = findViewById(R.id.tv_left);
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.OnItemClick(WifiPddDialog.this, v);
                }
            }
        });

        rightTv = findViewById(R.id.tv_right);
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler does not dismiss the dialog, so it stays open for another attempt
                // until the listener closes it.
                if (listener != null) {
                    String pwd = String.valueOf(mPddEdit.getText());
                    // Trimming strips leading and trailing whitespace, so "  abc " is reported as
                    // "abc" and all-space input becomes an empty string.
                    pwd = pwd.trim();
                    listener.OnItemClick(WifiPddDialog.this, v, pwd);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
