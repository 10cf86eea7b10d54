/*
 * Lets the user edit the gallery filter held in a UserSettings object from a bottom sheet with
 * four groups: source area, content type, day or month view, and new or old sort. When the dialog
 * is built, initData copies the current values onto the labels' selected state. Each later tap
 * updates one group's labels and writes the matching value straight into the same object. The next
 * button hands that object to the listener and closes the dialog.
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
import com.valmevan.lestorage.repository.database.bean.UserSettings;

import java.util.ArrayList;

/**
 * 首页-图库-图片分类的弹窗筛选
 */
public class FilterPicDialog implements View.OnClickListener {


    private static final int[] TV_IDS = new int[]{R.id.tv_device_all, R.id.tv_device_curation, R.id.tv_device_local, R.id.tv_type_all, R.id.tv_type_pic, R.id.tv_type_video,
            R.id.tv_view_day, R.id.tv_view_month, R.id.tv_sort_new, R.id.tv_sort_old};

    private Dialog mDialog;
    private ArrayList<TextView> mTvList = new ArrayList<>();



    private TextView mDeviceAllTv;
    private TextView mDeviceCurationTv;
    private TextView mDeviceLocalTv;
    private TextView mTypeAllTv;
    private TextView mTypePicTv;
    private TextView mTypeVideoTv;
    private TextView mViewDayTv;
    private TextView mViewMonthTv;
    private TextView mSortNewTv;
    private TextView mSortOldTv;

    /**
     * Shared with the caller and changed in place by onClick, so edits stay in the object even if
     * the dialog is closed by the back key or an outside touch instead of the next button.
     */
    private UserSettings mUserSettings;

    /**
     * Settings may be null; then no label starts selected and taps change nothing, but the next
     * button still calls onUpdate, passing null.
     */
    public FilterPicDialog(Context context, UserSettings userSettings, onItemOnClickListener itemOnClickListener) {
        this.mClickListener = itemOnClickListener;
        this.mUserSettings = userSettings;
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_pic_filter, null);

        Button nextBtn = popupView.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; the dialog closes whether or not one is set, and only
                // after the callback has returned.
                if (mClickListener != null) {
                    mClickListener.onUpdate(mUserSettings);
                }
                dismiss();
            }
        });//选择下一步的按钮
        mDeviceAllTv = popupView.findViewById(R.id.tv_device_all);
        mDeviceAllTv.setOnClickListener(this);
        mDeviceCurationTv = popupView.findViewById(R.id.tv_device_curation);
        mDeviceCurationTv.setOnClickListener(this);
        mDeviceLocalTv = popupView.findViewById(R.id.tv_device_local);
        mDeviceLocalTv.setOnClickListener(this);
        mTypeAllTv = popupView.findViewById(R.id.tv_type_all);
        mTypeAllTv.setOnClickListener(this);
        mTypePicTv = popupView.findViewById(R.id.tv_type_pic);
        mTypePicTv.setOnClickListener(this);
        mTypeVideoTv = popupView.findViewById(R.id.tv_type_video);
        mTypeVideoTv.setOnClickListener(this);
        mViewDayTv = popupView.findViewById(R.id.tv_view_day);
        mViewDayTv.setOnClickListener(this);
        mViewMonthTv = popupView.findViewById(R.id.tv_view_month);
        mViewMonthTv.setOnClickListener(this);
        mSortNewTv = popupView.findViewById(R.id.tv_sort_new);
        mSortNewTv.setOnClickListener(this);
        mSortOldTv = popupView.findViewById(R.id.tv_sort_old);
        mSortOldTv.setOnClickListener(this);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(popupView);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Read only after setContentView, which gives the inflated view its layout params; the
        // width is then forced to the screen width in pixels.
        ViewGroup.LayoutParams params = popupView.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;//设置对话框的宽度
        popupView.setLayoutParams(params);

        // Must run after all ten labels have been looked up, since it sets their selected state.
        initData();
    }



    public void showPopupBottom() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * 刷新已选中的数据
     */
    private void initData() {
        if (null==mUserSettings) {
            return;
        }
        // Area 0, 1 and 2 select the all, curation and local labels; any other value leaves those
        // three labels untouched.
        if (mUserSettings.getPicArea() == 0) {
            mDeviceAllTv.setSelected(true);
            mDeviceCurationTv.setSelected(false);
            mDeviceLocalTv.setSelected(false);
        } else if (mUserSettings.getPicArea() == 1) {
            mDeviceAllTv.setSelected(false);
            mDeviceCurationTv.setSelected(true);
            mDeviceLocalTv.setSelected(false);
        } else if (mUserSettings.getPicArea() == 2) {
            mDeviceAllTv.setSelected(false);
            mDeviceCurationTv.setSelected(false);
            mDeviceLocalTv.setSelected(true);
        }
        // getPicShowContent must not return null here, because equals is called on it; values
        // other than all, pic or video leave the type labels untouched.
        if (mUserSettings.getPicShowContent().equals("all")) {
            mTypeAllTv.setSelected(true);
            mTypePicTv.setSelected(false);
            mTypeVideoTv.setSelected(false);
        } else if (mUserSettings.getPicShowContent().equals("pic")) {
            mTypeAllTv.setSelected(false);
            mTypePicTv.setSelected(true);
            mTypeVideoTv.setSelected(false);
        } else if (mUserSettings.getPicShowContent().equals("video")) {
            mTypeAllTv.setSelected(false);
            mTypePicTv.setSelected(false);
            mTypeVideoTv.setSelected(true);
        }

        // View type 0 selects the day label and 1 the month label; order type 0 selects the new
        // label and 1 the old label; other values change nothing.
        if (mUserSettings.getPicViewType() == 0) {
            mViewDayTv.setSelected(true);
            mViewMonthTv.setSelected(false);
        } else if (mUserSettings.getPicViewType() == 1) {
            mViewDayTv.setSelected(false);
            mViewMonthTv.setSelected(true);
        }

        if (mUserSettings.getPicOrderType() == 0) {
            mSortNewTv.setSelected(true);
            mSortOldTv.setSelected(false);
        } else if (mUserSettings.getPicOrderType() == 1) {
            mSortNewTv.setSelected(false);
            mSortOldTv.setSelected(true);
        }
    }

    @Override
    public void onClick(View view) {
        // With no settings there is nothing to write, so taps are ignored.
        if (null == mUserSettings) {
            return;
        }
        // Each branch first sets the labels of the tapped group so exactly one is selected, then
        // stores the same code initData reads, so a dialog built again from this object shows the
        // same choice; tapping the local label, for example, stores area 2.
        if (view.getId() == R.id.tv_device_all) {
            mDeviceAllTv.setSelected(true);
            mDeviceCurationTv.setSelected(false);
            mDeviceLocalTv.setSelected(false);
            mUserSettings.setPicArea(0);
        } else if (view.getId() == R.id.tv_device_curation) {
            mDeviceAllTv.setSelected(false);
            mDeviceLocalTv.setSelected(false);
            mDeviceCurationTv.setSelected(true);
            mUserSettings.setPicArea(1);
        } else if (view.getId() == R.id.tv_device_local) {
            mDeviceAllTv.setSelected(false);
            mDeviceCurationTv.setSelected(false);
            mDeviceLocalTv.setSelected(true);
            mUserSettings.setPicArea(2);
        } else if (view.getId() == R.id.tv_type_all) {
            mTypeAllTv.setSelected(true);
            mTypePicTv.setSelected(false);
            mTypeVideoTv.setSelected(false);
            mUserSettings.setPicShowContent("all");
        } else if (view.getId() == R.id.tv_type_pic) {
            mTypeAllTv.setSelected(false);
            mTypePicTv.setSelected(true);
            mTypeVideoTv.setSelected(false);
            mUserSettings.setPicShowContent("pic");
        } else if (view.getId() == R.id.tv_type_video) {
            mTypeAllTv.setSelected(false);
            mTypePicTv.setSelected(false);
            mTypeVideoTv.setSelected(true);
            mUserSettings.setPicShowContent("video");
        } else if (view.getId() == R.id.tv_view_day) {
            mViewDayTv.setSelected(true);
            mViewMonthTv.setSelected(false);
            mUserSettings.setPicViewType(0);
        } else if (view.getId() == R.id.tv_view_month) {
            mViewDayTv.setSelected(false);
            mViewMonthTv.setSelected(true);
            mUserSettings.setPicViewType(1);
        } else if (view.getId() == R.id.tv_sort_new) {
            mSortNewTv.setSelected(true);
            mSortOldTv.setSelected(false);
            mUserSettings.setPicOrderType(0);
        } else if (view.getId() == R.id.tv_sort_old) {
            mSortNewTv.setSelected(false);
            mSortOldTv.setSelected(true);
            mUserSettings.setPicOrderType(1);
        }
    }

    /**
     * Set once from the constructor and read only by the next button.
     */
    private onItemOnClickListener mClickListener;

    /**
     * Receives the edited settings object itself, the same reference given to the constructor, or
     * null if none was given.
     */
    public interface onItemOnClickListener {
        void onUpdate(UserSettings userSettings);
    }
}
