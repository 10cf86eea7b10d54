/*
 * Lets the user choose one of six duplicate-clearing styles in a bottom sheet. The labels are kept
 * in mTvList in TV_IDS order, so a list position is the style index the listener receives.
 * updateSelectView keeps exactly one label selected. Taps only move the highlight, and the next
 * button reports the current index and closes the dialog.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valmevan.lestorage.R;

import java.util.ArrayList;

public class RedunStyleDialog implements View.OnClickListener {


    /**
     * This order defines the style indices 0 to 5 listed on onSelected; reordering it changes
     * which value each label reports.
     */
    private static final int[] TV_IDS = new int[]{R.id.tv_name_long, R.id.tv_name_short, R.id.tv_dir_long, R.id.tv_dir_short, R.id.tv_time_old,
            R.id.tv_time_new};
    private ArrayList<TextView> mTvList = new ArrayList<>();


    private Dialog mDialog;

    /**
     * Starts as the constructor's style, which must be 0 to 5 because it indexes mTvList right
     * away.
     */
    private int selectedPos = 0;

    /**
     * 构造弹窗
     *
     * @param context  上下文信息
     * @param redunStyle  选择的样式
     * @param itemOnClickListener  回调
     */
    public RedunStyleDialog(Context context, int redunStyle, onItemOnClickListener itemOnClickListener) {
        this.mClickListener = itemOnClickListener;
        this.selectedPos = redunStyle;
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_delete_type, null);

        Button nextBtn = popupView.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative index means no label matched the last tap; the dialog then stays open
                // and nothing is reported.
                if (selectedPos < 0){
                    return;
                }
                if (mClickListener != null) {
                    mClickListener.onSelected(selectedPos);
                }
                dismiss();
            }
        });

        for (int id : TV_IDS) {
            TextView typePicTv = popupView.findViewById(id);
            typePicTv.setOnClickListener(this);
            mTvList.add(typePicTv);
        }

        // Marks the stored style as highlighted. This must run after mTvList is filled, or get throws.
        updateSelectView(selectedPos);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(popupView);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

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

    private void updateSelectView(int selectPos) {
        for (TextView typePicTv : mTvList) {
            typePicTv.setSelected(false);
        }
        // Every label is cleared first, so a new choice never leaves the previous one highlighted.
        mTvList.get(selectPos).setSelected(true);
    }

    @Override
    public void onClick(View view) {
        // A linear search over TV_IDS maps the tapped view's id to its index; the dir_short label,
        // for example, gives 3.
        selectedPos = -1;
        for (int i = 0; i < TV_IDS.length; i++) {
            if (view.getId() == TV_IDS[i]) {
                selectedPos = i;
                break;
            }
        }
        updateSelectView(selectedPos);
    }


    private RedunStyleDialog.onItemOnClickListener mClickListener;

    /**
     * Called only from the next button, with a non-negative index, before the dialog closes.
     */
    public interface onItemOnClickListener {
        /**
         * 弹窗点击后尝试返回选中值
         * @param selectedPos 0名称重复长 1名称重复短 2文件重复长 3文件重复短 4时间重复久远 5时间重复靠近
         */
        void onSelected(int selectedPos);
    }
}
