/*
 * A bottom sheet that offers three USB format choices in a list: exFAT, FAT32 and NTFS, each with
 * a hint line. Picking a row reports that option to the item listener and then slides the sheet
 * out. The dialog owns mUsbModeList and hands that same instance to the adapter. show() refills
 * the list in place and notifies the adapter, so the rows are rebuilt on every show. mDismissing
 * lets only one row tap through between a show() and the next. The dismiss listener is reached
 * either when the slide-out ends or when the dialog is cancelled.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.usbdisk.UsbModeOption;

import java.util.ArrayList;
import java.util.List;

public class UsbModeSelectDialog {

    private Context context;
    private Animation mInAnim, mOutAnim;
    private OnItemClickListener onItemClickListener;
    private PopupWindow.OnDismissListener listener;
    private RecyclerView mRecyclerView;
    private UsbModeAdapter usbModeAdapter;
    private Dialog mDialog;
    /**
     * Set on the first row tap and cleared only in show(), so taps during the 300 ms slide-out are
     * ignored. The close icon neither sets nor checks it.
     */
    private boolean mDismissing;

    private RelativeLayout mBackLayout;

    /**
     * This is the adapter's backing list. initData() mutates it in place, so replacing the
     * instance would leave the adapter showing the old list.
     */
    private ArrayList<UsbModeOption> mUsbModeList = new ArrayList<>();

    public interface OnItemClickListener {
        void onClick(UsbModeOption data);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public UsbModeSelectDialog(Context context) {
        this.context = context;
        // A null context throws IllegalStateException after the field is assigned, so nothing else
        // is built.
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sort_view, null);
        mBackLayout = view.findViewById(R.id.layout_menu);
        ImageView ivChatClose = view.findViewById(R.id.iv_close);
        ivChatClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mRecyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter shares mUsbModeList, which stays empty until show() calls initData().
        usbModeAdapter = new UsbModeAdapter(mUsbModeList);
        mRecyclerView.setAdapter(usbModeAdapter);
        usbModeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<UsbModeOption>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<UsbModeOption, ?> baseQuickAdapter, @NonNull View view, int i) {
                // This guard blocks a second selection. Without it, a double tap would report two
                // options and restart the slide-out.
                if (mDismissing) return;
                mDismissing = true;
                UsbModeOption sort = baseQuickAdapter.getItem(i);

                if (onItemClickListener != null) {
                    // The selection is reported before the slide-out starts, so the listener runs
                    // while the sheet is still fully visible.
                    onItemClickListener.onClick(sort);
                }

                dismiss();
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
                // Fires when the slide-out ends, just before the window closes. A back press or an
                // outside touch skips this path; the cancel listener reports those.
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
        // Only cancel(), through a back press or an outside touch, triggers this listener. The
        // mDialog.dismiss() in the animation end does not, so that path does not report twice.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This reads the params after setContentView has attached the parentless inflated view.
        // The content width is then pinned to the screen width in pixels.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(lp);
    }

    public void show() {
        // The options are rebuilt before the window appears. The flag is reset so the freshly
        // shown sheet accepts a tap again.
        initData();
        mDismissing = false;
        mBackLayout.setVisibility(View.VISIBLE);
        mBackLayout.startAnimation(mInAnim);
        mDialog.show();
    }

    public void dismiss() {
        mBackLayout.startAnimation(mOutAnim);
    }

    /**
     * 初始化 选项数据
     */
    private void initData() {
        // Clearing first keeps the list at three entries. Without it, a second show() would
        // display six rows.
        mUsbModeList.clear();
        mUsbModeList.add(new UsbModeOption(context.getString(R.string.usb_mode_type_exFAT), context.getString(R.string.usb_mode_type_exFAT_hint), false));
        mUsbModeList.add(new UsbModeOption(context.getString(R.string.usb_mode_type_FAT32), context.getString(R.string.usb_mode_type_FAT32_hint), false));
        mUsbModeList.add(new UsbModeOption(context.getString(R.string.usb_mode_type_NTFS), context.getString(R.string.usb_mode_type_NTFS_hint), false));

        // The whole list was replaced, so a full refresh is used rather than per-item
        // notifications.
        usbModeAdapter.notifyDataSetChanged();
    }

    private static class UsbModeAdapter extends BaseQuickAdapter<UsbModeOption, QuickViewHolder> {

        UsbModeAdapter(List<UsbModeOption> list) {
            super(list);
        }

        @Override
        protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable UsbModeOption data) {
            // A null item binds nothing, so a recycled row would keep the texts it showed before.
            if (data == null) return;

            holder.setText(com.valmevan.lestorage.R.id.tv_usb_mode, data.getName());
            holder.setText(com.valmevan.lestorage.R.id.tv_desc, data.getDesc());
        }

        @NonNull
        @Override
        protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            // Every row uses the same item layout, whatever the view type.
            return new QuickViewHolder(com.valmevan.lestorage.R.layout.item_usb_mode, parent);
        }
    }
}
