/*
 * Shows a non-cancelable dialog that describes an available device firmware version and reports
 * the user's choice through OnItemClickListener. The constructor does all the work. It fills the
 * title, the numbered change log, the version, size and time, and picks the visible buttons from
 * the force flag and the automatic-check flag. It then shows the dialog at once. A forced upgrade
 * uses two steps: the middle button first moves to a page of tips and warnings built by
 * doUpdateNext, and a second tap closes the dialog. Each closing tap dismisses the dialog before
 * calling the listener with a button.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.DeviceVersionInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;

import java.util.ArrayList;

/**
 * Dialog showing device firmware upgrade information
 */
public class DeviceUpgradeDialog {

    /**
     * tag
     */
    private static final String TAG = "DeviceUpgradePopupView";

    private BaseActivity mContext;
    private DeviceVersionInfo versionInfo;


    /**
     * view
     */
    private RelativeLayout mInfoLayout, mOtherLayout;
    private Button mCancelBtn, mConfirmBtn, mMiddleBtn;
    private TextView mTitleTv, mVersionTv, mSizeTv, mTimeTv, mTipsTv, mWarningsTv, mContentTv;
    private Animation mInAnim, mOutAnim;

    /**
     * listener
     */
    private OnItemClickListener mListener;


    private Dialog dialog;

    /**
     * @param context  host activity
     * @param autoTest whether the check was triggered automatically
     */
    public DeviceUpgradeDialog(BaseActivity context, DeviceVersionInfo versionInfo, boolean autoTest) {
        // Returning early leaves dialog null and nothing shown. dismiss checks for null, so
        // calling it afterwards does nothing.
        if (context == null || versionInfo == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }
        this.versionInfo = versionInfo;
        this.mContext = context;
        View conentView = LayoutInflater.from(mContext).inflate(R.layout.layout_device_upgrade, null);

        mTitleTv = conentView.findViewById(R.id.txt_dialog_title);
        mInfoLayout = conentView.findViewById(R.id.layout_audio_title);
        mOtherLayout = conentView.findViewById(R.id.layout_other_info);

        // Starts on the information page; doUpdateNext later swaps these two layouts to show tips
        // and warnings.
        mOtherLayout.setVisibility(View.GONE);
        mInfoLayout.setVisibility(View.VISIBLE);


        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        mInAnim.setDuration(300);

        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setDuration(300);


        mVersionTv = conentView.findViewById(R.id.txt_ver);
        mSizeTv = conentView.findViewById(R.id.txt_size);
        mTimeTv = conentView.findViewById(R.id.txt_time);
        mTipsTv = conentView.findViewById(R.id.txt_tips);
        mWarningsTv = conentView.findViewById(R.id.txt_warning);
        mContentTv = conentView.findViewById(R.id.txt_content);
        // Lets a long change log scroll inside the text view instead of growing the dialog.
        mContentTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        mCancelBtn = conentView.findViewById(R.id.btn_dialog_left);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The listener is called without a null check here and in the other handlers. The
                // constructor has already shown the dialog, so setOnItemClickListener must be
                // called right after construction.
                dismiss();
                mListener.onItemClick(mCancelBtn);
            }
        });
        mConfirmBtn = conentView.findViewById(R.id.btn_dialog_right);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                mListener.onItemClick(mConfirmBtn);
            }
        });
        mMiddleBtn = conentView.findViewById(R.id.btn_dialog_mid);
        mMiddleBtn.setVisibility(View.GONE);

        mMiddleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // mOtherLayout becomes visible only in doUpdateNext. The first tap on a forced
                // upgrade therefore goes to doUpdateNext, and a tap on the tips page closes the
                // dialog and reports mMiddleBtn.
                if (mOtherLayout.isShown()) {
                    dismiss();
                    mListener.onItemClick(mMiddleBtn);
                } else {
                    doUpdateNext();
                }
            }
        });


        // In an automatic check the user gets no cancel option.
        if (autoTest) {
            mTitleTv.setText(R.string.txt_check_sys_update_auto);
            mCancelBtn.setVisibility(View.GONE);
        } else {
            mTitleTv.setText(R.string.txt_check_sys_update);
        }


        ArrayList<String> logList = versionInfo.getLog();
        // A null log shows the no-update text, while an empty list goes through changeContent and
        // leaves the text blank.
        if (logList == null) {
            mContentTv.setText(context.getString(R.string.txt_no_new_update));
        } else {
            StringBuffer sbBuffer = changeContent(logList, 0);
            mContentTv.setText(sbBuffer);
        }


        String version = String.format(mContext.getResources().getString(R.string.txt_upgrade_version), versionInfo.getVersion());
        // Utils.formatSize turns the byte count into display text before it fills the format
        // string.
        String size = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), Utils.formatSize(versionInfo.getSize()));
        String time = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), versionInfo.getTime());
        mVersionTv.setText(version);
        mSizeTv.setText(size);
        mTimeTv.setText(time);

        // A forced upgrade offers only the middle button, so the user cannot decline from the
        // information page.
        if (versionInfo.isForce()) {
            mMiddleBtn.setVisibility(View.VISIBLE);
            mMiddleBtn.setText(R.string.upgrade_app_now);
            mCancelBtn.setVisibility(View.GONE);
            mConfirmBtn.setVisibility(View.GONE);
        } else {
            mMiddleBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.VISIBLE);
            mConfirmBtn.setVisibility(View.VISIBLE);
        }

        // Runs after the force block so it overrides it. An automatic check shows only a confirm
        // button, even for a forced upgrade, which means the middle-button flow cannot be reached
        // then.
        if (autoTest) {
            mMiddleBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            mConfirmBtn.setVisibility(View.VISIBLE);
            mConfirmBtn.setText(R.string.confirm);

        }


        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        // Insets the dialog 38dp on each side; with MATCH_PARENT width it spans the screen minus
        // those margins.
        window.getDecorView().setPadding(com.alvoza.midialog.Utils.dip2Px(context, 38.0F), 0,
                com.alvoza.midialog.Utils.dip2Px(context, 38.0F), 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(conentView);
        // Neither back nor outside touches close the dialog; only the buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        // A destroyed activity has no window to attach the dialog to, so showing is skipped.
        if (!mContext.isDestroyed()) {
            dialog.show();
        }
    }


    /**
     * Builds a numbered list, numbering starting after {@code position}
     */
    private StringBuffer changeContent(ArrayList<String> logList, int position) {
        // Each entry is numbered position + 1 + i. With ["a","b"] and position 0 this yields
        // "1.a;\n2.b;\n", and with position 2 it yields "3.a;\n4.b;\n". A null or empty list gives
        // an empty buffer.
        StringBuffer sbBuffer = new StringBuffer();
        if (!EmptyUtils.isEmpty(logList)) {
            for (int i = 0; i < logList.size(); i++) {
                sbBuffer.append((position + 1 + i) + "." + logList.get(i) + ";\n");
            }

        }
        return sbBuffer;
    }

    /**
     * Second step of a forced upgrade, reached from the middle button while the information page
     * is shown. With no tips and no warnings it closes at once and reports mConfirmBtn, the same
     * button a normal confirm reports. Otherwise it switches to the tips page with a single
     * confirm middle button.
     */
    private void doUpdateNext() {


        ArrayList<String> warnList = versionInfo.getWarn();
        ArrayList<String> tipList = versionInfo.getTip();
        if (EmptyUtils.isEmpty(warnList) && EmptyUtils.isEmpty(tipList)) {
            dismiss();
            mListener.onItemClick(mConfirmBtn);
            return;
        }

        mOtherLayout.setVisibility(View.VISIBLE);
        mInfoLayout.setVisibility(View.GONE);
        mMiddleBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.GONE);
        mConfirmBtn.setVisibility(View.GONE);
        mTitleTv.setText(R.string.txt_upgrade_tip);
        mMiddleBtn.setText(R.string.confirm);


        StringBuffer sbBuffer = new StringBuffer();
        if (!EmptyUtils.isEmpty(tipList)) {
            StringBuffer sb = changeContent(tipList, 0);
            sbBuffer.append(sb);
        }

        // warnings follow the tips and are shown in red
        int startIndex = sbBuffer.length();
        if (!EmptyUtils.isEmpty(warnList)) {
            // Warnings continue the tip numbering; with 2 tips, the first warning is numbered 3.
            int position = 0;
            if (!EmptyUtils.isEmpty(tipList)) {
                position = tipList.size();
            }
            StringBuffer sb = changeContent(warnList, position);
            sbBuffer.append(sb);
        }


        SpannableString spanStr = new SpannableString(sbBuffer);
        // The red span runs from the end of the tips text to the end of the string, so it covers
        // the warning lines only. With no tips, startIndex is 0 and all the text is red.
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), startIndex, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTipsTv.setText(spanStr);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * dismiss
     */
    public void dismiss() {
        // Does nothing when the constructor returned early or the dialog is already closed, so the
        // button handlers can call it unconditionally.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Button button);
    }

}
