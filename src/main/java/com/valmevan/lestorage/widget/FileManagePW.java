/*
 * The updatePanelItems overloads ask FileManageItemGenerator for the actions that suit the file
 * type: fixed sets for recycle and recent, and selection-dependent sets for smart, safebox, other
 * device types and local files. showItems stores the selection and rebuilds the row with one
 * equal-width button per action. A tap passes the stored list and the item's action to the
 * listener. Dismissing the popup forwards onDismiss, so the owner can leave select mode.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.FileManageItem;
import com.valmevan.lestorage.model.device.bean.FileManageItemGenerator;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;

import java.util.ArrayList;

/**
 * The action panel of the file screens in select mode: one button per action that applies to the
 * kind of file shown. A tap hands the current selection and the action to the listener; closing
 * the panel tells the listener too.
 */
public class FileManagePW<T> extends PopupWindow {

    private final Context mContext;
    private final LinearLayout mItemLayout;
    /**
     * Replaced by reference, not copied, on each update, so a tap reports the list object given by
     * the latest updatePanelItems call in whatever state it is then.
     */
    private ArrayList<T> mSelectedList = new ArrayList<>();
    private OnFileManageListener mListener;

    public FileManagePW(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_file_manage, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mContext = context;
        mItemLayout = getContentView().findViewById(R.id.layout_root_manage);
        // Not focusable and not outside-touchable: the list behind stays usable for selecting.
        setOutsideTouchable(false);
        setOnDismissListener(() -> {
            if (mListener != null) {
                mListener.onDismiss();
            }
        });
    }

    public void setOnOperateListener(OnFileManageListener listener) {
        this.mListener = listener;
    }

    public void updatePanelItems(OneOSFileType fileType, ArrayList<T> selectedList) {
        ArrayList<FileManageItem> items;
        // Recycle and recent items are built without the selection, and smart-person and
        // smart-scene types share one item set.
        if (fileType == OneOSFileType.RECYCLE) {
            items = FileManageItemGenerator.initRecycleItems();
        } else if (fileType == OneOSFileType.RECENT) {
            items = FileManageItemGenerator.initRecentItems();
        } else if (fileType == OneOSFileType.SMARTPER || fileType == OneOSFileType.SMARTSCENE) {
            items = FileManageItemGenerator.initSmartItems(selectedList);
        } else if (fileType == OneOSFileType.SAFEBOX) {
            items = FileManageItemGenerator.initSafeboxItems(selectedList);
        } else {
            items = FileManageItemGenerator.generate(fileType, selectedList);
        }
        showItems(items, selectedList);
    }

    public void updatePanelItems(LocalFileType fileType, ArrayList<T> selectedList) {
        showItems(FileManageItemGenerator.generate(fileType, selectedList), selectedList);
    }

    private void showItems(ArrayList<FileManageItem> items, ArrayList<T> selectedList) {
        mSelectedList = selectedList;
        // Old buttons are removed first so that repeated updates replace the row instead of adding
        // to it.
        mItemLayout.removeAllViews();
        for (final FileManageItem item : items) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_manage, mItemLayout, false);
            ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(item.getNormalIcon());
            ((TextView) view.findViewById(R.id.tv_name)).setText(item.getTxtId());
            // A disabled view takes touches without running its click listener, and the 0.4 alpha
            // shows it greyed out.
            boolean enable = !item.isDisable();
            view.setEnabled(enable);
            view.setAlpha(enable ? 1f : 0.4f);
            view.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(v, mSelectedList, item.getAction());
                }
            });
            // Zero width with weight 1 splits the row evenly, so four actions get a quarter of the
            // width each.
            mItemLayout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
