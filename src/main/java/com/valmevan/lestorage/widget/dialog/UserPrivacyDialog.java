/*
 * A centered, non-cancelable consent dialog that shows itself from its constructor. The isLogin
 * flag picks between two title/body string pairs. The body text gets two tappable spans, one for
 * each agreement phrase. Every outcome goes to one OnItemClickListener as an int code: refuse and
 * agree from the two buttons, each after the dialog closes, and the two link taps without closing.
 * The click handlers call the listener without a null check, so setOnItemClickListener has to be
 * called before the user taps anything.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoza.midialog.Utils;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;

public class UserPrivacyDialog {
    private static final String TAG = "UserPrivacyPopupView";
    /**
     * These are the codes passed to onItemClick: 0 for the left button, 1 for the right button, 2
     * for the first link phrase and 3 for the second.
     */
    public static int DIALOG_TYPE_REFUSE = 0;
    public static int DIALOG_TYPE_AGREE = 1;
    public static int DIALOG_TYPE_ALLOWANCE = 2;
    public static int DIALOG_TYPE_PRIVACY = 3;
    private BaseActivity mContext;
    private Dialog dialog;
    private Animation mInAnim, mOutAnim;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private OnItemClickListener mListener;
    private TextView mTitleTv;

    public void setOnItemClickListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int type);
    }

    public UserPrivacyDialog(BaseActivity context, boolean isLogin) {
        Log.d(TAG, "UserPrivacyDialog: isLogin  " + isLogin);
        // With a null context the constructor returns early with every field unset. dismiss()
        // still does nothing in that case because dialog is null.
        if (context == null)
            return;
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_user_privacy, null);
        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setDuration(300);
        mCancelBtn = view.findViewById(R.id.btn_dialog_left);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the result is reported, so the listener sees it already
                // gone.
                dismiss();
                mListener.onItemClick(DIALOG_TYPE_REFUSE);
            }
        });
        mConfirmBtn = view.findViewById(R.id.btn_dialog_right);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.onItemClick(DIALOG_TYPE_AGREE);
            }
        });
        TextView mContentTv = view.findViewById(R.id.txt_content);
        String content = isLogin ? mContext.getString(R.string.user_privacy_content2) : mContext.getString(R.string.user_privacy_content);
        autoSplitText(mContentTv, content);

        TextView titleTextView = view.findViewById(R.id.txt_dialog_title);
        titleTextView.setText(isLogin ? mContext.getString(R.string.user_privacy_title2) : mContext.getString(R.string.user_privacy_title));

        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        // A 38 dp padding on both sides of the decor view, combined with the MATCH_PARENT width,
        // insets the dialog 38 dp from each screen edge.
        int padding = Utils.dip2Px(context, 38);
        window.getDecorView().setPadding(padding, 0, padding, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(view);
        // Back presses and outside touches cannot close it, so the buttons or a call to dismiss()
        // are the only ways out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // This skips showing a window for an activity that is already destroyed. In that case the
        // dialog is built but never shown.
        if (!mContext.isDestroyed()) {
            dialog.show();
        }

    }

    /**
     * A span is placed over the first occurrence of each link phrase. For example, with text "Read
     * Terms and Privacy" and textOne "Terms", indexOf gives 5, so the span covers 5 to 10. Both
     * phrases must appear in text, because a missing one makes indexOf return -1 and setSpan
     * rejects that range.
     */
    private void autoSplitText(TextView tv, String text) {
        String textOne = mContext.getString(R.string.user_service_agreement);
        String textTwo = mContext.getString(R.string.user_privacy_protection);
        final SpannableStringBuilder sp = new SpannableStringBuilder(text);
        final ClickableSpan clickableSpan = new ClickableSpan() {//某些字符串设置点击事件
            @Override
            public void onClick(@NonNull View widget) {
                // A link tap reports its code but leaves the dialog open.
                mListener.onItemClick(DIALOG_TYPE_ALLOWANCE);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {//显示样式
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//设置下划线  true 为显示下划线
                ds.setColor(mContext.getResources().getColor(R.color.main_color));
                ds.bgColor = 0;//取消高亮
            }
        };
        final ClickableSpan clickableSpan2 = new ClickableSpan() {//某些字符串设置点击事件
            @Override
            public void onClick(@NonNull View widget) {
                mListener.onItemClick(DIALOG_TYPE_PRIVACY);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {//显示样式
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//设置下划线  true 为显示下划线
                ds.setColor(mContext.getResources().getColor(R.color.main_color));
                ds.bgColor = 0;//取消高亮
            }
        };
        sp.setSpan(clickableSpan, text.indexOf(textOne), text.indexOf(textOne) + textOne.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(clickableSpan2, text.indexOf(textTwo), text.indexOf(textTwo) + textTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());//以输入的方式是可以点击的
        tv.setText(sp);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
