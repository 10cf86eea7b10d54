/*
 * Lists folders to pick from, showing each one's formatted path, its name and an icon, with a
 * drive icon for the public root and a folder icon otherwise. A selection mark reflects membership
 * in the caller's shared selected list and is shown only in select mode.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectDirAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> {

    private Context mContext;

    private boolean mIsSelectMode;

    /**
     * 已经选中的列表
     */
    private ArrayList<OneOSFile> mSelectedList;

    /**
     * Only stores the flag; rows keep their current mark visibility until the caller triggers a
     * rebind.
     */
    public void setSelectMode(boolean selectMode) {
        mIsSelectMode = selectMode;
    }

    public SelectDirAdapter(Context context, List<OneOSFile> menus, ArrayList<OneOSFile> selectedList) {
        super(menus);
        mContext = context;
        mSelectedList = selectedList;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int i, OneOSFile oneOSFile) {
        holder.setText(R.id.tv_info, FileUtils.formatPath(oneOSFile.getPath()));
        holder.setText(R.id.tv_name, oneOSFile.getName());
        // 设置公共空间根目录图标为硬盘
        if (oneOSFile.getDir().replace("\\", "/").equalsIgnoreCase("public/")) {
            // The directory is normalized to forward slashes and compared ignoring case, so
            // "public/", "PUBLIC/" and "public\" all get the drive icon.
            holder.setImageResource(R.id.iv_icon, R.drawable.file_icon_drive);
        } else {
            holder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
        }

        ImageView selectView = holder.getView(R.id.img_select);
        selectView.setImageResource(R.drawable.selector_file);
        // The selected state is set even while the mark is hidden, so switching to select mode and
        // rebinding shows the right state.
        selectView.setSelected(mSelectedList.contains(oneOSFile));

        if (mIsSelectMode) {
            selectView.setVisibility(View.VISIBLE);
        } else {
            selectView.setVisibility(View.GONE);
        }
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        // Rows use the same layout as the duplicate-file list, which provides the name, info, icon
        // and select views used above.
        return new QuickViewHolder(R.layout.item_redundant_file, viewGroup);
    }
}
