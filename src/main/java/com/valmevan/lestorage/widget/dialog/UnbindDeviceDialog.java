/*
 * A confirmation sheet anchored to the bottom of the screen, with a close icon and an unbind
 * action. The constructor inflates the layout, wires both clicks, loads the slide-in and slide-out
 * animations and builds the window, so the object is ready to show as soon as it exists. show()
 * makes the panel visible and starts the slide-in before showing the window. dismiss() only starts
 * the slide-out; the window really closes in the slide-out's end callback, which reports to the
 * dismiss listener first. The unbind click therefore reaches its listener while the sheet is still
 * sliding away.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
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

public class UnbindDeviceDialog {

    private Context context;
    private Animation mInAnim, mOutAnim;
    private PopupWindow.OnDismissListener listener;
    private RelativeLayout mBackLayout;
    private OnItemClickListener onItemClickListener;
    private Dialog mDialog;

    public interface OnItemClickListener {
        void onClick();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A null context throws IllegalStateException, but only after the field is assigned, so
     * nothing else is built.
     */
    public UnbindDeviceDialog(Context context) {
        this.context = context;
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_unbind_tip, null);
        mBackLayout = view.findViewById(R.id.layout_menu);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView tvUnbind = view.findViewById(R.id.tv_unbind);
        tvUnbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() only starts the slide-out, so the unbind listener runs while the sheet
                // is still on screen and animating.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onClick();
                }
            }
        });

        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Closing from here rather than in dismiss() lets the full 300 ms slide-out play
                // first. A back press or an outside touch closes the window directly, skipping
                // this callback, and no cancel listener is set, so the dismiss listener does not
                // hear about those closes.
                if (listener != null) {
                    listener.onDismiss();
                }

                mDialog.dismiss();
            }
        });
        mOutAnim.setDuration(300);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        Window dialogWindow = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        // The window spans the full width and is only as tall as its content, and it sits at the
        // bottom because of the gravity set above.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This reads the params after setContentView has attached the view. The view was inflated
        // without a parent, so it has none of its own until then. The content width is then pinned
        // to the screen width in pixels.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(lp);
    }

    public void show() {
        mBackLayout.setVisibility(View.VISIBLE);
        // The slide-in starts before the window is shown, so the panel animates in on its first
        // frame.
        mBackLayout.startAnimation(mInAnim);
        mDialog.show();
    }

    public void dismiss() {
        mBackLayout.startAnimation(mOutAnim);
    }
}
