/*
 * Presents a list of strings as a bottom sheet whose panel slides in on show and slides out before
 * the Dialog closes. Item taps go through the adapter's click listener, which starts the close and
 * then reports the position to the OnActionListener. The close icon only starts the close. The
 * Dialog is dismissed, and the dismiss listener called, only when the out animation ends.
 */
package com.valmevan.lestorage.widget.dialog;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹窗样式
 * 任务的选择弹窗
 */
public class TaskManageDialog {
    private BaseActivity context;
    private RelativeLayout mBackLayout;
    private Dialog mDialog;
    private Animation mInAnim, mOutAnim;
    private PopupWindow.OnDismissListener listener;
    private MenuAdapter mAdapter;
    /**
     * Stops a second item tap during the 300 ms out animation from reporting another position; an
     * item tap sets it and show clears it.
     */
    private boolean mDismissing;

    private ArrayList<String> itemList = new ArrayList<String>();

    /**
     * 弹窗自带的列表的点击事件
     */
    public interface OnActionListener {
        void onClick(int position);
    }

    @SuppressLint("InflateParams")
    public TaskManageDialog(BaseActivity context, ArrayList<String> itemList) {
        this.context = context;
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }

        View contentLayout = LayoutInflater.from(context).inflate(R.layout.layout_add_popup_view, null);
        mBackLayout = contentLayout.findViewById(R.id.layout_menu);
        ImageView closeIv = contentLayout.findViewById(R.id.iv_close);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        RecyclerView actionListView = contentLayout.findViewById(R.id.recycle_view);
        actionListView.setLayoutManager(new LinearLayoutManager(context));
        // Rows are the constructor's strings in order, so a reported position is an index into
        // that list.
        mAdapter = new MenuAdapter(itemList);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // Without an action listener a tap neither closes the sheet nor sets mDismissing.
                if (actionListener != null) {
                    if (mDismissing) return;
                    mDismissing = true;
                    // dismiss only starts the animation, so the callback runs while the sheet is
                    // still visible; tapping the third row, for example, reports 2 at once, and
                    // the Dialog closes about 300 ms later.
                    dismiss();
                    actionListener.onClick(position);
                }
            }
        });
        actionListView.setAdapter(mAdapter);


        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        // Overrides whatever duration the animation resource declares.
        mInAnim.setDuration(300);

        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Called just before the Dialog itself is dismissed; a back-key or outside-touch
                // cancel closes the Dialog directly and skips both the animation and this call.
                if (listener != null) {
                    listener.onDismiss();
                }

                mDialog.dismiss();
            }
        });
        mOutAnim.setDuration(300);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(contentLayout);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;//设置对话框的宽度
        contentLayout.setLayoutParams(params);
    }

    /**
     * Takes the PopupWindow listener type, but it is invoked only from the out animation's end and
     * never by the Dialog.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    private OnActionListener actionListener;

    public void setOnItemClickListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void show() {
        // Resets the guard so items respond again after an earlier close, and makes the panel
        // visible before the slide-in starts.
        mDismissing = false;
        mBackLayout.setVisibility(View.VISIBLE);
        mBackLayout.startAnimation(mInAnim);
        mDialog.show();
    }

    public void dismiss() {
        // Only starts the slide-out; the actual dismissal happens in the animation's end callback,
        // so the Dialog stays showing for the animation's duration.
        mBackLayout.startAnimation(mOutAnim);

    }

    private class MenuAdapter extends BaseQuickAdapter<String, QuickViewHolder> {

        public MenuAdapter(List<String> initItemList) {
            super(initItemList);

        }


        @Override
        protected void onBindViewHolder(QuickViewHolder holder, int position, String itemObject) {
            // Binds each string into the row's txt_type text view from item_task_manage.
            holder.setText(R.id.txt_type, itemObject);
        }

        @Override
        protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
            return new QuickViewHolder(R.layout.item_task_manage, parent);
        }

    }
}
