/*
 * Lists folders, showing formatted time, name and a folder icon. A select-mode flag fixed at
 * construction decides how the end image behaves. In select mode it becomes a selection mark,
 * marked when the folder is in the shared selected list, on a white background. Otherwise it shows
 * a close icon on the card background.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.OneOSFile;

import java.util.ArrayList;
import java.util.List;

public class RedundantDirAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> {

    private Context mContext;
    /**
     * 是否是多选模式
     */
    private boolean isSelectMode;

    /**
     * 已经选中的列表
     */
    private ArrayList<OneOSFile> mSelectedList;

    public RedundantDirAdapter(Context context, List<OneOSFile> menus,
                               ArrayList<OneOSFile> selectedList, boolean selectMode) {
        super(menus);
        mContext = context;
        mSelectedList = selectedList;
        isSelectMode = selectMode;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int i, OneOSFile oneOSFile) {

        holder.setText(R.id.tv_info, oneOSFile.getFmtTime());
        holder.setText(R.id.tv_name, oneOSFile.getName());

        holder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);

        // The img_end view serves as either the selection mark or the close icon, so its image is
        // reset on every bind.
        ImageView selectIv = holder.getView(R.id.img_end);
        if (isSelectMode) {
            selectIv.setImageResource(R.drawable.selector_file);
            // Membership uses the list's contains, so matching depends on how OneOSFile defines
            // equality.
            selectIv.setSelected(mSelectedList.contains(oneOSFile));
            holder.setBackgroundColor(R.id.layout_root, getContext().getColor(R.color.white));
        } else {
            selectIv.setImageResource(R.drawable.icon_end_close);
            holder.setBackgroundResource(R.id.layout_root, R.drawable.bg_home_card);
        }


    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_redundant_dir, viewGroup);
    }

}
