/*
 * Presents a file's or folder's attributes in a bottom-anchored dialog that slides in and out. The
 * constructor inflates the layout, fills the name, times, size and path from a FileAttrResp, and
 * for folders also the file and folder counts. It then configures the dialog, and show must be
 * called to display it. dismiss only starts the slide-out animation, and the animation's end
 * handler notifies the dismiss listener and closes the dialog.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.FileAttrResp;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

/**
 * 文件属性弹窗
 * 
 */
public class FileAttrDialog {

    /**
     * context
     */
    private BaseActivity context;

    /**
     * listener
     */
    private PopupWindow.OnDismissListener listener;
    private OnActionListener actionListener;
    private Dialog mDialog;
    private RelativeLayout mBackLayout;
    private Animation mInAnim, mOutAnim;

    public FileAttrDialog(BaseActivity context, FileAttrResp attrResp) {
        this.context = context;
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }


        View view = LayoutInflater.from(context).inflate(R.layout.layout_attr_popup_view, null);

        mBackLayout = view.findViewById(R.id.layout_menu);

        ImageView iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Runs before the dialog exists, since initView only needs context and the inflated view.
        initView(view, attrResp);


        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        mInAnim.setDuration(300);

        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Called for every animated close, from the close icon or dismiss. The listener is
            // told before the dialog goes away, and together with the cancel listener below it
            // hears about both ways of closing.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onDismiss();
                }
                mDialog.dismiss();
            }
        });
        mOutAnim.setDuration(300);


        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();

        // The back key and outside touches close the Dialog directly, without the slide-out
        // animation. The cancel listener below still calls listener.
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // Must follow setContentView, which gives the root view its layout params. The width is
        // then forced to the full screen width in pixels.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;//设置当前控件布局的宽度
        view.setLayoutParams(layoutParams);


    }


    private void initView(View view, FileAttrResp attrResp) {
        // Both file and subInfo are dereferenced without checks, and subInfo is read even for
        // plain files, so the response must carry both.
        OneOSFile file = attrResp.getFile();
        FileAttrResp.SubInfo subInfo = attrResp.getSubInfo();

        TextView tvName = view.findViewById(R.id.tv_name);
        tvName.setText(String.format(context.getString(R.string.attr_name_fmt), file.getName()));

        TextView tvUploadTime = view.findViewById(R.id.tv_upload_time);
        tvUploadTime.setText(String.format(context.getString(R.string.attr_upload_time_fmt),
                Utils.fmtTimeByZone(file.getUptime())));

        TextView tvModifyTime = view.findViewById(R.id.tv_modify_time);
        tvModifyTime.setText(String.format(context.getString(R.string.attr_modify_time_fmt),
                Utils.fmtTimeByZone(file.getMdTime())));

        TextView tvSize = view.findViewById(R.id.tv_size);
        // Folders take their size from subInfo and files from their own entry, formatted by
        // different helpers.
        String size = file.isDirectory() ? Utils.formatSize(subInfo.getSize()) : file.getFmtSize();
        tvSize.setText(String.format(context.getString(R.string.attr_size_fmt),
                size));

        TextView tvPath = view.findViewById(R.id.tv_path);
        tvPath.setText(String.format(context.getString(R.string.attr_path_fmt),
                FileUtils.formatPath(file.getPath())));

        TextView tvCount = view.findViewById(R.id.tv_count);
        // The count line is hidden for files, but its text is still filled, so subInfo's counts
        // are read in both cases.
        tvCount.setVisibility(file.isDirectory() ? View.VISIBLE : View.GONE);
        tvCount.setText(String.format(context.getString(R.string.attr_file_count_fmt),
                subInfo.getFiles(), subInfo.getDirs()));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Each call makes the menu visible again and replays the slide-in animation before showing the
     * dialog.
     */
    public void show() {
        mBackLayout.setVisibility(View.VISIBLE);
        mBackLayout.startAnimation(mInAnim);
        mDialog.show();
    }

    /**
     * Closing is deferred to the end of mOutAnim, so the dialog stays on screen for the 300 ms
     * animation.
     */
    public void dismiss() {
        mBackLayout.startAnimation(mOutAnim);
    }

    /**
     * @description OnItemClickListener
     */
    public interface OnActionListener {
        /**
         * @param position position
         */
        void onClick(int position);
    }
}
