/*
 * Shows a bottom sheet that explains one duplicate-clearing style and asks for confirmation. The
 * style index given to the constructor picks a title and description string, both rendered from
 * HTML. Confirm reports that same index to a listener set through setOnCleanListener and then
 * closes, while cancel only closes.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valmevan.lestorage.R;

public class RedunClearDescDialog {

    private Dialog mDialog;


    /**
     * Fixed for the dialog's lifetime: only the constructor writes it, and confirm passes it on
     * unchanged.
     */
    private int selectedPos = 0;

    public RedunClearDescDialog(Context context, int redunStyle) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_redun_desc, null);

        this.selectedPos = redunStyle;

        Button mCancelTv = popupView.findViewById(R.id.btn_cancel);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button mConfirmTv = popupView.findViewById(R.id.btn_confirm);
        mConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so setOnCleanListener may be called any time
                // before the user confirms; if it is never set, confirm only closes the dialog.
                if (null != onCleanListener) {
                    onCleanListener.clean(selectedPos);
                }
                dismiss();
            }
        });

        TextView mTitleTv = popupView.findViewById(R.id.tv_title);
        TextView mTv = popupView.findViewById(R.id.tv_desc);
        // Both strings default to the long-name pair, so any style outside 0 to 5 shows the same
        // text as style 0; style 3, for example, switches both to the short-path strings.
        String text = context.getString(R.string.redundant_name_long_desc);
        String title = context.getString(R.string.redundant_name_long_title);
        if (selectedPos == 0) {
            title = context.getString(R.string.redundant_name_long_title);
            text = context.getString(R.string.redundant_name_long_desc);
        } else if (selectedPos == 1) {
            title = context.getString(R.string.redundant_name_short_title);
            text = context.getString(R.string.redundant_name_short_desc);
        } else if (selectedPos == 2) {
            title = context.getString(R.string.redundant_path_long_title);
            text = context.getString(R.string.redundant_path_long_desc);
        } else if (selectedPos == 3) {
            title = context.getString(R.string.redundant_path_short_title);
            text = context.getString(R.string.redundant_path_short_desc);
        } else if (selectedPos == 4) {
            title = context.getString(R.string.redundant_time_old_title);
            text = context.getString(R.string.redundant_time_old_desc);
        } else if (selectedPos == 5) {
            title = context.getString(R.string.redundant_time_new_title);
            text = context.getString(R.string.redundant_time_new_desc);
        }

        // FROM_HTML_MODE_LEGACY parses the markup in the string resources so tags render as
        // styling rather than as literal text.
        Spanned redunText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        Spanned redunTitle = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY);
        mTv.setText(redunText);
        mTitleTv.setText(redunTitle);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(popupView);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The content view only has layout params once setContentView has attached it, so the
        // width can be widened to the screen's pixel width only at this point.
        ViewGroup.LayoutParams params = popupView.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;//设置对话框的宽度
        popupView.setLayoutParams(params);
    }

    public void showPopupBottom() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    private OnCleanListener onCleanListener;

    public void setOnCleanListener(OnCleanListener l) {
        this.onCleanListener = l;
    }

    /**
     * Called with the style index given to the constructor: 0 to 5 for the known styles, or
     * whatever other value was passed.
     */
    public interface OnCleanListener {
        /**
         * 删除
         *
         * @param pos 重复样式
         */
        void clean(int pos);
    }
}
