/*
 * Shows file thumbnails in a grid, with a checkbox per cell in select mode. The caller passes in a
 * selected list that the adapter shares. The adapter only reads that list to set checkbox state;
 * it never adds or removes entries. setSelectMode flips the mode and rebinds every row. Thumbnails
 * are loaded with Glide, centre-cropped and cached on disk in their transformed form.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;

import java.util.ArrayList;

public class SmartDetailGridAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's changes show on the next bind. The adapter
     * does not refresh itself when the list changes.
     */
    private ArrayList<OneOSFile> mSelectedList;
    private boolean isSelectMode = false;

    public SmartDetailGridAdapter(Context context , ArrayList<OneOSFile> list,ArrayList<OneOSFile> selectedList) {
        super(list);
        this.mContext = context;
        this.mSelectedList = selectedList;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, OneOSFile file) {

        // Hidden first so a holder recycled from select mode starts clean; the select-mode branch
        // shows it again.
        holder.setGone(R.id.cb_select,true);
        ImageView ivPic = holder.getView(R.id.smart_pic_avatar);

        showPicturePreview(ivPic, file,false);

        if (isSelectMode) {
            CheckBox checkBox = holder.getView(R.id.cb_select);
            holder.setGone(R.id.cb_select,false);
            // When the counts match, every box is checked without a lookup. Otherwise contains
            // compares files with OneOSFile's equals.
            if (isSelectedAll()) {
                checkBox.setChecked(true);
            } else {
                if (mSelectedList.contains(file)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
        } else {
            holder.setGone(R.id.cb_select,true);
        }

    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_smart_detail_gridview,parent);
    }

    public void setSelectMode(boolean mode) {
        isSelectMode = mode;
        // A full rebind is needed so every visible row shows or hides its checkbox.
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    private boolean isSelectedAll() {
        // Only counts are compared: 3 selected out of 3 items returns true. With no items and
        // nothing selected it also returns true, but then no row is bound.
        return mSelectedList.size() == getItems().size();
    }

    /**
     * Public, so callers can load a file's thumbnail into other views. The URL is keyed by the
     * file path and the current session.
     */
    public void showPicturePreview(ImageView ivPic, OneOSFile oneOSFile, boolean tag) {
        String url = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(),
                oneOSFile.getPath());
        try {
            loadImg(url, R.color.bg_gray, ivPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadImg(String url, int resId, ImageView imageView) {
        // A null view is skipped silently, since there is nothing to load into.
        if (imageView == null) {
            return;
        }
        try {
            // DiskCacheStrategy.RESOURCE stores the decoded, centre-cropped result on disk, so a
            // revisit skips the crop.
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(resId)
                            .error(resId)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    )
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            // If the request fails to build, the gray color resource is set directly so the cell
            // is not left blank.
            imageView.setImageResource(resId);
        }
    }
}
