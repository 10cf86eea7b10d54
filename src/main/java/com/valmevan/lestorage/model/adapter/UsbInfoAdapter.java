/*
 * Lists storage areas, one row per SpaceInfo, showing a name and how much space is used out of the
 * total. The area string given to the constructor is the same for every row and only chooses the
 * icon. "USBDISK" and "SDCARD" each have their own icon. For any other value the icon is not set,
 * and the view keeps whatever it last showed.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.usbdisk.SpaceInfo;
import com.valmevan.lestorage.utils.Utils;

import java.util.List;

public class UsbInfoAdapter extends BaseQuickAdapter<SpaceInfo, QuickViewHolder> {
    public UsbInfoAdapter(Context context, List<SpaceInfo> data, String area) {
        super(data);
        this.context = context;
        mArea = area;
    }

    private static final String TAG = "UsbInfoAdapter";

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {

        return new QuickViewHolder(R.layout.item_usb_info, parent);

    }

    private Context context;
    private String mArea;

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, SpaceInfo spaceInfo) {

        if (mArea.equals("USBDISK")) {
            holder.setImageDrawable(R.id.iv_icon, context.getResources().getDrawable(R.drawable.icon_ext_info));
        } else if (mArea.equals("SDCARD")) {
            holder.setImageDrawable(R.id.iv_icon, context.getResources().getDrawable(R.drawable.icon_sd_info));
        }

        long total = spaceInfo.getSpace().getTotal();
        long used = spaceInfo.getSpace().getUsed();

        // Both the name and the used/total text go through format strings from resources. The
        // sizes are made readable by Utils.formatSize before they are inserted.
        holder.setText(R.id.tv_name, String.format(context.getString(R.string.sd_name_format), spaceInfo.getName()));
        holder.setText(R.id.tv_space, String.format(context.getString(R.string.sd_size_format), Utils.formatSize(used), Utils.formatSize(total)));

    }


}
