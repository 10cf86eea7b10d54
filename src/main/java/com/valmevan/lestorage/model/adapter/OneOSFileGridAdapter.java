/*
 * Binds OneOSFile items into grid cells, each with a selection box, an icon or thumbnail, and the
 * file name. The selection list is passed in by the caller and kept by reference, and this adapter
 * only reads it. The caller must therefore refresh the adapter after changing that list or the
 * mode flags. Folders get a fixed drive or folder drawable. Pictures and videos get a Glide
 * thumbnail fetched from a URL built from the logged-in device and session. Every other file gets
 * a type icon from FileUtils.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.valmevan.lestorage.utils.FileUtils;

import java.util.ArrayList;

public class OneOSFileGridAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> {

    private static final String TAG = "OneOSFileGridAdapter";

    /**
     * When true, the selection box is shown even if nothing is selected yet.
     */
    public boolean isSelectMode = false;
    /**
     * When false, folders' selection boxes are drawn at half alpha; nothing in this adapter blocks
     * selecting them.
     */
    private boolean enableDirectory = true;
    private Context mContext;
    /**
     * The caller's own list, not a copy, so changes the caller makes show up on the next bind.
     */
    private ArrayList<OneOSFile> mSelectedList;

    public OneOSFileGridAdapter(Context context, ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        super(data);
        mContext = context;
        mSelectedList = selectedList;
    }



    /**
     * Only stores the flag; rows already on screen keep their old box visibility until they are
     * rebound.
     */
    public void setSelectMode(boolean select) {
        isSelectMode = select;

    }

    public void setEnableDirectory(boolean enableDirectory) {
        this.enableDirectory = enableDirectory;
    }



    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_dir_gridview_filelist, parent);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, OneOSFile fileInfo) {
        ImageView img_select = (ImageView) holder.getView(R.id.img_select);
        RelativeLayout rv_root = (RelativeLayout) holder.getView(R.id.rv_root);
        //显示/隐藏选择状态
        img_select.setSelected(!mSelectedList.isEmpty() && mSelectedList.contains(fileInfo));
        // The contains check uses OneOSFile equality, so which row counts as selected follows
        // however that class defines equals.
        rv_root.setSelected(!mSelectedList.isEmpty() && mSelectedList.contains(fileInfo));
        // A non-empty selection keeps the boxes visible even after select mode is turned off.
        img_select.setVisibility((isSelectMode || !mSelectedList.isEmpty()) ? View.VISIBLE : View.GONE);
        //禁用文件夹时，文件夹的选择框半透明显示
        img_select.setAlpha((fileInfo.isDirectory() && !enableDirectory) ? 0.5f : 1);



        ImageView img_icon = holder.getView(R.id.iv_icon);
        // The view may be recycled from another row, so its pending Glide load is cancelled first;
        // otherwise an older thumbnail could land in this cell after the new icon is set.
        Glide.with(mContext).clear(img_icon);
        img_icon.setImageDrawable(null);//清空画面
        if (fileInfo.isDirectory()) {
            // Backslashes are turned into slashes, and the compare ignores case. For example,
            // "Public\" becomes "Public/" and still matches the drive icon.
            String fileDir = fileInfo.getDir().replace("\\", "/");
            if (fileDir.equalsIgnoreCase("public/")) {
                img_icon.setImageResource(R.drawable.file_icon_drive);
            } else {
                img_icon.setImageResource(R.drawable.file_icon_folder);
            }
        } else if (fileInfo.isPicture() || fileInfo.isVideo()) {
            // The URL is rebuilt on every bind from the current device URL and session, so a new
            // session takes effect when rows are rebound.
            String thumbnailUrl = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), LoginManage.getInstance().getUserInfo().getSession(), fileInfo.getPath());
            // The type icon is used as both the placeholder and the error image for the thumbnail.
            int defIconId = FileUtils.fmtFileIcon(fileInfo.getName());
            loadImg(mContext, defIconId, fileInfo.getSize(), thumbnailUrl, img_icon);
        } else {
            int resId = FileUtils.fmtFileIcon(fileInfo.getName());
            img_icon.setImageResource(resId);
        }

        holder.setText(R.id.tv_name, fileInfo.getName())
        ;
    }

    // 加载缩略图
    private void loadImg(Context context, int iconId, long fileSize, String url, ImageView imgView) {
        if (imgView == null) return;
        try {
            // DiskCacheStrategy.RESOURCE caches the decoded, center-cropped result rather than the
            // raw download.
            Glide.with(context).load(new EliCacheGlideUrl(url, fileSize)).apply(new RequestOptions().centerCrop().placeholder(iconId).error(iconId).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imgView);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown while starting the request fall back to the static icon; failures
            // during the load itself are covered by error(iconId).
            imgView.setImageResource(iconId);
        }
    }

}
