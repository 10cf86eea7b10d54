/*
 * Binds person-type entries as scene cards, each with a name and a rounded-corner cover image
 * keyed by the entry's fid. Unlike the address and person adapters, it sets no widths and keeps no
 * mode flags. It reuses the item_smart_scene layout and loads the cover through Glide with the
 * device URL and session from LoginManage.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.SmartPersonalBean;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.ScreenUtils;

import java.util.List;
import java.util.Objects;

public class SmartSceneAdapter extends BaseQuickAdapter<SmartPersonalBean,QuickViewHolder>{
    private Context mContext;
    public SmartSceneAdapter(Context context, List<SmartPersonalBean> list) {
        // A null list throws NullPointerException at construction.
        super(Objects.requireNonNull(list));
        this.mContext = context;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, SmartPersonalBean item) {
        ImageView imageView = holder.getView(R.id.smart_pic_avatar);
        // A missing or empty name falls back to a fixed placeholder text literal meaning no scene
        // name.
        if (!EmptyUtils.isEmpty(item.getItemName()))
            holder.setText(R.id.tv_item_name,item.getItemName());
        else
            holder.setText(R.id.tv_item_name,"暂无场景名");
        showPicturePreview(imageView,item.getFid());

    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_smart_scene,parent);
    }

    private void showPicturePreview(ImageView imageView ,String fid){
        // Uses getThumbnailUrl, unlike the genThumbnailUrl builder used for address covers.
        String url = DeviceURLs.getThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(),
                fid);
        try {
            int radius = ScreenUtils.dpToPx(8);
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            // Crops to fill first, then rounds the corners by 8 dp; the gray color covers both
            // loading and error.
            MultiTransformation multi = new MultiTransformation(new CenterCrop(), roundedCorners);
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(RequestOptions.bitmapTransform(multi)
                            .placeholder(R.color.bg_gray)
                            .error(R.color.bg_gray))
                    .into(imageView);
        } catch (Exception e) {
            // Exceptions are logged only, and the view is left unchanged.
            e.printStackTrace();
        }

    }
}
