/*
 * Shows a bottom-anchored, full-width dialog from which the user picks one file category, with the
 * category passed in shown as selected. The constructor inflates the layout and configures the
 * Dialog. It highlights and wires the six category labels only when a type listener is given.
 * showPopupBottom and dismiss then only show or close that Dialog. A tap on a label is turned into
 * a type string by onClick, which closes the dialog before handing the string to the listener.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmevan.lestorage.R;

/**
 * 文件类型选择弹窗
 */
public class FileTypeSelectDialog implements View.OnClickListener {
    private Dialog mDialog;

    private OnTypeClickListener mClickListener;
    private LinearLayout mRootLayout;
    /**
     * Kept as passed in and only compared against the fixed type strings while the labels are set
     * up, so null or an unknown value leaves every label unselected.
     */
    private String mSelectFileType;



    /**
     * @param context  上下文
     * @param selectType 已经存在的类型
     * @param typeClickListener 监听
     * @param dismissListener  弹窗消失监听
     */
    public FileTypeSelectDialog(Context context, String selectType, DialogInterface.OnDismissListener dismissListener,
                                OnTypeClickListener typeClickListener) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_file_type, null);
        this.mClickListener = typeClickListener;
        this.mSelectFileType = selectType;

        mRootLayout = popupView.findViewById(R.id.layout_root);

        // Without a type listener the labels get neither a selected state nor a click handler, so
        // the dialog can only be closed.
        if (typeClickListener != null) {
            TextView typePicTv = popupView.findViewById(R.id.tv_type_pic);
            // The literal is on the left of equals so a null selectType yields false instead of
            // throwing; for example, selectType "audio" marks only the music label.
            typePicTv.setSelected("pic".equals(mSelectFileType));
            typePicTv.setOnClickListener(this);
            TextView typeMusicTv = popupView.findViewById(R.id.tv_type_music);
            typeMusicTv.setSelected("audio".equals(mSelectFileType));
            typeMusicTv.setOnClickListener(this);
            TextView typeVideoTv = popupView.findViewById(R.id.tv_type_video);
            typeVideoTv.setSelected("video".equals(mSelectFileType));
            typeVideoTv.setOnClickListener(this);
            TextView typeDocTv = popupView.findViewById(R.id.tv_type_doc);
            typeDocTv.setSelected("doc".equals(mSelectFileType));
            typeDocTv.setOnClickListener(this);
            TextView typeZipTv = popupView.findViewById(R.id.tv_type_zips);
            typeZipTv.setSelected("zip".equals(mSelectFileType));
            typeZipTv.setOnClickListener(this);
            TextView typeAllTv = popupView.findViewById(R.id.tv_type_all);
            typeAllTv.setSelected("all".equals(mSelectFileType));
            typeAllTv.setOnClickListener(this);
        }
        ImageView closeIv = popupView.findViewById(R.id.iv_close);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(popupView);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The inflated view has no layout params until setContentView attaches it to the window,
        // so this lookup must come after that call; the width is then forced to the screen width
        // in pixels.
        ViewGroup.LayoutParams params = popupView.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;//设置对话框的宽度
        popupView.setLayoutParams(params);
        // Fires whenever the Dialog closes, whether by the close icon, a label tap, the back key
        // or an outside touch, since all of them end in the Dialog's own dismissal.
        if (dismissListener != null) {
            mDialog.setOnDismissListener(dismissListener);
        }

    }

    public void showPopupBottom() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        // Starts at "all" so a view whose id matches no case still reports "all"; tapping the
        // video label, for example, yields "video".
        String type = "all";
        switch (view.getId()){
            case R.id.tv_type_all:
                type = "all";
                break;
            case R.id.tv_type_music:
                type = "audio";
                break;
            case R.id.tv_type_video:
                type = "video";
                break;
            case R.id.tv_type_pic:
                type = "pic";
                break;
            case R.id.tv_type_doc:
                type = "doc";
                break;
            case R.id.tv_type_zips:
                type = "zip";
                break;
        }
        if (mClickListener != null) {
            // Closes before calling back, so the listener runs while the dialog is already going
            // away.
            dismiss();
            mClickListener.onItemClick(view, type);
        }
    }



    /**
     * Receives the tapped view and one of "all", "audio", "video", "pic", "doc" or "zip".
     */
    public interface OnTypeClickListener {
        void onItemClick(View view, String type);
    }


}
