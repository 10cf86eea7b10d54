/*
 * Binds duplicate-file entries, showing time and size, name, an icon or thumbnail, and a selection
 * mark. Pictures and videos load a rounded thumbnail from a URL built from the logged-in device
 * URL, the user session and the file path. Every other file shows a static icon picked from its
 * name. The selected list belongs to the caller and is only read, and the mark is recomputed on
 * each bind.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：重复文件文件夹，列表适配器来显示
 */
public class RedundantItemAdapter extends BaseQuickAdapter<OneOSFile, QuickViewHolder> {

    private Context mContext;

    /**
     * 已经选中的列表
     */
    private ArrayList<OneOSFile> mSelectedList;

    public RedundantItemAdapter(Context context, List<OneOSFile> menus, ArrayList<OneOSFile> selectedList) {
        super(menus);
        mContext = context;
        mSelectedList = selectedList;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int i, OneOSFile oneOSFile) {

        String fmtTime = oneOSFile.getFmtTime();
        String fmtSize = oneOSFile.getFmtSize();

        // The info line is the formatted time, two spaces, then the formatted size.
        String result = fmtTime + "  " + fmtSize;
        holder.setText(R.id.tv_info, result);
        holder.setText(R.id.tv_name, oneOSFile.getName());

        ImageView iconImg = holder.getView(R.id.iv_icon);
        if (oneOSFile.isPicture() || oneOSFile.isVideo()) {
            // 加载图片文件缩略图
            String uuid = LoginManage.getInstance().getUserInfo().getSession();
            String host = LoginManage.getInstance().getDeviceInfo().getDeviceUrl();

            String url = DeviceURLs.genThumbnailUrl(host, uuid, oneOSFile.getPath());
            // The type icon chosen from the file name doubles as the placeholder and error image,
            // so a failed thumbnail still shows a sensible icon.
            loadImg(mContext, FileUtils.fmtFileIcon(oneOSFile.getName()), oneOSFile.getSize(), url, iconImg);
        } else {
            // 加载文件类型图标
            Glide.with(mContext).clear(iconImg);
            // The clear call just above cancels any thumbnail request still running on this
            // recycled view, so a late image cannot replace the static icon.
            iconImg.setImageResource(FileUtils.fmtFileIcon(oneOSFile.getName()));
        }


        // 设置是否选中标记
        ImageView selectImg = holder.getView(R.id.img_select);
        // The mark is set on every bind, so recycled rows never carry another file's selection
        // state.
        selectImg.setSelected(mSelectedList.contains(oneOSFile));
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_redundant_file, viewGroup);
    }

    /**
     * Loads the thumbnail with centre crop and 6 dp rounded corners. The file size is passed into
     * the cache URL together with the address. Exceptions thrown while building the request are
     * printed, and the view falls back to the type icon.
     */
    private void loadImg(Context context, int errImgRes, long size, String url, ImageView view) {
        // Returns early when the layout lacks the icon view.
        if (view == null) {
            return;
        }
        try {
            // 磁盘缓存只保存解码并变换后的图片
            Glide.with(context).load(new EliCacheGlideUrl(url, size))
                    .apply(RequestOptions
                            .bitmapTransform(
                                    new MultiTransformation<Bitmap>(
                                            new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(6))
                                    )
                            ).placeholder(errImgRes).error(errImgRes)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    ).into(view);

        } catch (Exception e) {
            e.printStackTrace();
            view.setImageResource(errImgRes);
        }
    }
}
