/*
 * Binds OneOSFile items into list rows with a selection box, a trailing icon, an icon or
 * thumbnail, the name, and an info line holding the time and, for files, the size. It implements
 * the library's FullSpanAdapterType marker. The selection list is shared with the caller by
 * reference and only read here. Toggling select mode or changing the selection needs a refresh by
 * the caller before rows update. Icon choice follows the same path as in the grid: folders get a
 * drive or folder drawable, pictures and videos get a Glide thumbnail, and other files get a type
 * icon. Thumbnails here are center-cropped and given rounded corners.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.fullspan.FullSpanAdapterType;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.ScreenUtils;

import java.util.ArrayList;

public class OneOSFileListAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> implements FullSpanAdapterType {

    private static final String TAG = "OneOSFileListAdapter";

    /**
     * When true, every row shows its selection box and hides the trailing icon.
     */
    public boolean isSelectMode = false;
    /**
     * When false, folder boxes are shown at half alpha as a visual hint only.
     */
    private boolean enableDirectory = true;
    private Context mContext;
    /**
     * The caller's list, not a copy, so the caller's later changes are seen on rebind.
     */
    private ArrayList<OneOSFile> mSelectedList;

    public OneOSFileListAdapter(Context context, ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        super(data);
        mContext = context;
        mSelectedList = selectedList;
    }



    /**
     * Stores the flag without notifying, so visible rows change only when rebound.
     */
    public void setSelectMode(boolean select) {
        isSelectMode = select;

    }

    public void setEnableDirectory(boolean enableDirectory) {
        this.enableDirectory = enableDirectory;
    }



    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_list_file, parent);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, OneOSFile fileInfo) {
        ImageView img_select = (ImageView) holder.getView(R.id.img_select);
        ImageView img_end = holder.getView(R.id.img_end);
        // In select mode the trailing icon is hidden so the selection box stands alone.
        img_end.setVisibility(isSelectMode ? View.GONE : View.VISIBLE);//是否显示后面的图标

        //显示/隐藏选择状态
        img_select.setSelected(mSelectedList.contains(fileInfo));
        // A non-empty selection keeps boxes visible even when select mode is off.
        img_select.setVisibility((isSelectMode || !mSelectedList.isEmpty()) ? View.VISIBLE : View.GONE);
        //禁用文件夹时，文件夹的选择框半透明显示
        img_select.setAlpha((fileInfo.isDirectory() && !enableDirectory) ? 0.5f : 1);



        ImageView img_icon = holder.getView(R.id.iv_icon);
        // The view may be recycled, so its earlier thumbnail request is cancelled before the new
        // icon is set.
        Glide.with(mContext).clear(img_icon);
        img_icon.setImageDrawable(null);//清空画面
        if (fileInfo.isDirectory()) {
            String fileDir = fileInfo.getDir().replace("\\", "/");
            // After turning backslashes into slashes, "public\" or "PUBLIC/" both match the drive
            // icon.
            if (fileDir.equalsIgnoreCase("public/")) {
                img_icon.setImageResource(R.drawable.file_icon_drive);
            } else {
                img_icon.setImageResource(R.drawable.file_icon_folder);
            }
            // A selectable folder gets icon_file_normal as its trailing icon and keeps its info
            // line. Otherwise the folder shows icon_right_setting and its info line is hidden.
            img_end.setImageResource(fileInfo.isSelectEnable() ? R.drawable.icon_file_normal : R.drawable.icon_right_setting);
            holder.setGone(R.id.tv_info, !fileInfo.isSelectEnable());
        } else {
            // Files always show the info line; it is set explicitly because a recycled folder row
            // may have hidden it.
            holder.setGone(R.id.tv_info, false);
            if (fileInfo.isPicture() || fileInfo.isVideo()) {
                // The device URL and session are read again on every bind.
                String thumbnailUrl = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), LoginManage.getInstance().getUserInfo().getSession(), fileInfo.getPath());
                int defIconId = FileUtils.fmtFileIcon(fileInfo.getName());
                loadImg(mContext, defIconId, fileInfo.getSize(), thumbnailUrl, img_icon);
            } else {
                int resId = FileUtils.fmtFileIcon(fileInfo.getName());
                img_icon.setImageResource(resId);
            }
        }

        holder.setText(R.id.tv_name, fileInfo.getName())
        ;

        // Folders show only the formatted time. Files show the time, two spaces, then the size,
        // for example "<time>  <size>". The text is set even when the info line is hidden.
        if (fileInfo.isDirectory()) {
                holder.setText(R.id.tv_info, fileInfo.getFmtTime());

        } else {
                holder.setText(R.id.tv_info, fileInfo.getFmtTime() + "  " + fileInfo.getFmtSize());

        }
    }

    // 加载缩略图
    private void loadImg(Context context, int iconId, long fileSize, String url, ImageView imgView) {
        if (imgView == null) return;
        try {
            // The cropped image is trimmed with 6 dp rounded corners, with the type icon as
            // placeholder and error image. RESOURCE caches this transformed result.
            Glide.with(context).load(new EliCacheGlideUrl(url, fileSize)).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(6)))).placeholder(iconId).error(iconId).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imgView);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown while starting the request show the static type icon instead.
            imgView.setImageResource(iconId);
        }
    }

}
