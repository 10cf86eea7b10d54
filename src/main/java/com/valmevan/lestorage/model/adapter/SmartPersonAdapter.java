/*
 * Shows person entries as circular avatars, optionally with a name label under each. The setters
 * only store flags; setDetail also computes the cell width that onBindViewHolder applies outside
 * detail mode. Avatar URLs come from getSmartThumbnailUrl with the logged-in device URL and
 * session. Glide caches both the original download and the circle-cropped result on disk.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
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

import java.util.ArrayList;

public class SmartPersonAdapter extends BaseQuickAdapter<SmartPersonalBean,QuickViewHolder>{

    private boolean isShowName = false;
    private int itemWidth;
    private boolean isDetail = false;
    private Context mContext;

    public SmartPersonAdapter(Context context, ArrayList<SmartPersonalBean> list) {
        super(list);
        this.mContext = context;
    }

    /**
     * Only stores the flag and does not notify, so rows already on screen change only once they
     * are rebound.
     */
    public void setNameViweEnable(boolean enableShow) {
        this.isShowName = enableShow;
    }

    public void setDetail(boolean detail) {
        isDetail = detail;
        int screenWidth = ScreenUtils.getScreenWidth();
        // Worked example: on a 1080 px screen where dpToPx(50) is 150, detail mode gives
        // (1080-150)/4 = 232 px. Otherwise it gives (1080-360)/4 = 180 px. The detail margin is 50
        // dp here, against 70 dp in the address adapter.
        if (isDetail)
            itemWidth = (screenWidth - ScreenUtils.dpToPx(20+30)) / 4;
        else
            itemWidth = (screenWidth - ScreenUtils.dpToPx((20+40)*2)) / 4;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, SmartPersonalBean item) {
        if(!isDetail) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof RecyclerView.LayoutParams) {
                ((RecyclerView.LayoutParams) params).width = itemWidth;
            }
            holder.itemView.setLayoutParams(params);
        }
        ImageView imageView = holder.getView(R.id.smart_pic_avatar);
        if (isShowName) {
            // An empty name shows the unknown_person string resource instead of a blank label.
            if (EmptyUtils.isEmpty(item.getItemName()))
                holder.setText(R.id.tv_item_name, R.string.unknown_person);
            else
                holder.setText(R.id.tv_item_name, item.getItemName());
            // Shown explicitly because a recycled holder may have had the label hidden.
            holder.setGone(R.id.tv_item_name, false);
        } else {
            holder.setGone(R.id.tv_item_name, true);
        }
        showPicturePreview(imageView,item.getItemAvatar());

    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_smart_person,parent);
    }

    private void showPicturePreview(ImageView imageView , String fid){
        String url = DeviceURLs.getSmartThumbnailUrl(
                LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(),
                fid);
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .placeholder(R.color.bg_gray)
                            .error(R.color.bg_gray).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        } catch (Exception e) {
            // Failures are only logged; the view keeps its previous content.
            e.printStackTrace();
        }

    }
}
