/*
 * Binds address entries into a grid of rounded thumbnails, each labelled with a place name.
 * setDetail fixes the item width once. onBindViewHolder then applies that width outside detail
 * mode, picks the name and passes the cover id to showPicturePreview. showPicturePreview builds a
 * thumbnail URL from the device URL and session held by LoginManage, then loads it with Glide.
 * setDetail should run before items are bound; until then itemWidth is 0.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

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
import com.valmevan.lestorage.model.device.bean.SmartAddressBean;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.ScreenUtils;

import java.util.List;
import java.util.Objects;

public class SmartAddressAdapter extends BaseQuickAdapter<SmartAddressBean,QuickViewHolder>{
    private Context mContext;
    /**
     * Pixel width of each cell, a quarter of the screen width after the side margins, computed in
     * setDetail.
     */
    private int itemWidth;
    private boolean isDetail = false;
    /**
     * Objects.requireNonNull throws NullPointerException for a null list at construction.
     */
    public SmartAddressAdapter(Context context, List<SmartAddressBean> list) {
        super(Objects.requireNonNull(list));
        this.mContext = context;
    }
    public void setDetail(boolean detail) {
        isDetail = detail;
        int screenWidth = ScreenUtils.getScreenWidth();
        // Worked example: on a 1080 px screen where dpToPx(70) is 210, detail mode gives
        // (1080-210)/4 = 217 px. Otherwise, with dpToPx(120) at 360, it gives (1080-360)/4 = 180
        // px. Integer division drops the remainder.
        if (isDetail)
            itemWidth = (screenWidth - ScreenUtils.dpToPx(20+50)) / 4;
        else
            itemWidth = (screenWidth - ScreenUtils.dpToPx((20+40)*2)) / 4;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, SmartAddressBean item) {
        // In detail mode the layout's own width is kept. Otherwise each row's width is overwritten
        // with itemWidth, but only when the params are RecyclerView.LayoutParams; setLayoutParams
        // is called either way.
        if(!isDetail) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof RecyclerView.LayoutParams) {
                ((RecyclerView.LayoutParams) params).width = itemWidth;
            }
            holder.itemView.setLayoutParams(params);
        }
        ImageView imageView = holder.getView(R.id.smart_pic_avatar);
        // city, falling back to province, then country
        String name = EmptyUtils.isEmpty(item.getCity())?EmptyUtils.isEmpty(item.getProvince())?item.getCountry():item.getProvince():item.getCity();
        holder.setText(R.id.tv_item_name,name);
        showPicturePreview(imageView,item.getCover());

    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_smart_scene,parent);
    }

    private void showPicturePreview(ImageView imageView , String fid){
        // The URL is rebuilt on every bind from the current session, so a rebind after a new login
        // uses the new session.
        String url = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(),
                fid);
        // Any exception while building the request is only logged, and the view is left as it was.
        try {
            int radius = ScreenUtils.dpToPx(8);
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            // CenterCrop runs before RoundedCorners, so the corners are cut on the already cropped
            // image; the same gray color serves as placeholder and error image.
            MultiTransformation multi = new MultiTransformation(new CenterCrop(), roundedCorners);
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(RequestOptions.bitmapTransform(multi)
                            .placeholder(R.color.bg_gray)
                            .error(R.color.bg_gray))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
