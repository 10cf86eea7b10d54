/*
 * Binds recent-activity entries in a RecyclerView, picking one of two row layouts per entry: a
 * strip of up to five image thumbnails for entries whose type is "pic", or a single file row for
 * every other type. Both binders build the same header from the update time, a capitalized
 * platform name and a string resource taken from the entry's action. Each row then shows a
 * selection mark, a trailing end icon or neither, depending on the home flag fixed at construction
 * and the current select-mode flag. The caller owns the selected list, which is only read here.
 * Thumbnail URLs come from the logged-in device URL and user session, so LoginManage must hold
 * device and user info before any row binds.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.RecentItem;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：最近访问的 item
 */
public class RecentAdapter extends BaseMultiItemAdapter<RecentItem> {
    private static final String TAG = "RecentAdapter";

    /**
     * 图片
     */
    public static final int TYPE_PIC = 1;
    /**
     * 文件
     */
    public static final int TYPE_FILE = 2;

    private Context mContext;

    /**
     * 是否是多选模式
     */
    public boolean isSelectMode = false;

    /**
     * 已经选中的列表
     */
    private ArrayList<RecentItem> mSelectedList;


    /**
     * The anonymous binders below capture isHome, so it stays fixed for the adapter's lifetime.
     * When it is true, rows hide both the selection mark and the end icon whatever the select mode
     * is.
     */
    public RecentAdapter(Context context, List<RecentItem> items, ArrayList<RecentItem> selectedList, boolean isHome) {
        super(items);
        mContext = context;
        mSelectedList = selectedList;

        addItemType(TYPE_PIC, new OnMultiItemAdapterListener<RecentItem, ItemPicVH>() {
            @Override
            public ItemPicVH onCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
                View root = LayoutInflater.from(context).inflate(R.layout.layout_recent_pic, parent, false);
                return new ItemPicVH(root);
            }

            @Override
            public void onBind(@NonNull ItemPicVH holder, int position, @Nullable RecentItem item) {
                if (item == null) {
                    return;
                }
                // The action value is passed straight to getString as a resource id, so it must
                // name an existing string resource or the lookup throws.
                int action = item.getAction();
                String platform = item.getPlatform();
                // The platform name is normalized before display: "ios" in any case becomes
                // "iPhone", any other non-empty value gets only its first letter upper-cased
                // ("android" becomes "Android"), and an empty value becomes "". The emptiness
                // check also keeps substring from failing on "".
                if (!EmptyUtils.isEmpty(platform)) {
                    if ("ios".equalsIgnoreCase(platform)) {
                        platform = "iPhone";
                    } else {
                        platform = platform.substring(0, 1).toUpperCase() + platform.substring(1);
                    }
                } else {
                    platform = "";
                }
                String duration = Utils.fmtTimeByZone(item.getUpdateAt());
                // The header is time, two spaces, platform and action text, with no separator
                // between the last two; an empty platform leaves just time, two spaces and action
                // text.
                String result = duration + "  " + platform + mContext.getResources().getString(action);
                holder.mHeaderTv.setText(result);

                // Three exclusive states are set on every bind so a recycled holder never keeps
                // the previous row's visibility: home hides both icons, select mode shows only the
                // mark, and normal mode shows only the end icon.
                if (isHome) {
                    holder.mEndIv.setVisibility(View.GONE);
                    holder.mSelectIv.setVisibility(View.GONE);
                } else if (isSelectMode) {
                    holder.mSelectIv.setVisibility(View.VISIBLE);
                    holder.mEndIv.setVisibility(View.GONE);
                    // When isSelectedAll reports true, every row is drawn selected without
                    // checking membership; otherwise membership in the shared list decides.
                    if (isSelectedAll()) {
                        holder.mSelectIv.setSelected(true);
                    } else if (mSelectedList.contains(item)) {
                        holder.mSelectIv.setSelected(true);
                    } else {
                        holder.mSelectIv.setSelected(false);
                    }
                } else {
                    holder.mSelectIv.setVisibility(View.GONE);
                    holder.mEndIv.setVisibility(View.VISIBLE);
                }

                ArrayList<OneOSFile> files = item.getFiles();
                // Hiding every slot first matters for recycled holders: a holder that last showed
                // five thumbnails, rebound to an entry with two files, would otherwise keep slots
                // 2 to 4 visible.
                holder.clearImages();

                // Every file gets a URL, but bindImage only fills indexes 0 to 4. With seven files
                // and a count of 7, slots 0 to 4 show thumbnails, the more marker appears because
                // 7 > 5, and files 5 and 6 are dropped. An empty list leaves all slots hidden.
                for (int index = 0; index < files.size(); index++) {
                    OneOSFile file = files.get(index);
                    String thumbUrl = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                            LoginManage.getInstance().getUserInfo().getSession(), file.getPath());
                    // The more marker is driven by the entry's count, not by files.size(), so it
                    // can appear even when fewer than six files are in the list.
                    holder.bindImage(index, thumbUrl, mContext, item.getCount());
                }

            }

            @Override
            public boolean isFullSpanItem(int itemType) {
                // Each picture row spans the full width when the list uses a multi-span layout
                // manager.
                return true;
            }
        }).addItemType(TYPE_FILE, new OnMultiItemAdapterListener<RecentItem, ItemOneVH>() {
            @Override
            public ItemOneVH onCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
                View root = LayoutInflater.from(context).inflate(R.layout.layout_recent_file, parent, false);
                return new ItemOneVH(root);
            }

            @Override
            public void onBind(@NonNull ItemOneVH holder, int position, @Nullable RecentItem item) {
                if (item == null) {
                    return;
                }
                int action = item.getAction();
                String platform = item.getPlatform();
                if (!EmptyUtils.isEmpty(platform)) {
                    if ("ios".equalsIgnoreCase(platform)) {
                        platform = "iPhone";
                    } else {
                        platform = platform.substring(0, 1).toUpperCase() + platform.substring(1);
                    }
                } else {
                    platform = "";
                }
                String duration = Utils.fmtTimeByZone(item.getUpdateAt());
                // Same header format as the picture row: time, two spaces, platform, then action
                // text.
                String result = duration + "  " + platform + mContext.getResources().getString(action);

                holder.mHeaderTv.setText(result);

                // Same three-way visibility rule as the picture binder.
                if (isHome) {
                    holder.mEndIv.setVisibility(View.GONE);
                    holder.mSelectIv.setVisibility(View.GONE);
                } else if (isSelectMode) {
                    holder.mSelectIv.setVisibility(View.VISIBLE);
                    holder.mEndIv.setVisibility(View.GONE);
                    if (isSelectedAll()) {
                        holder.mSelectIv.setSelected(true);
                    } else if (mSelectedList.contains(item)) {
                        holder.mSelectIv.setSelected(true);
                    } else {
                        holder.mSelectIv.setSelected(false);
                    }
                } else {
                    holder.mSelectIv.setVisibility(View.GONE);
                    holder.mEndIv.setVisibility(View.VISIBLE);
                }

                ArrayList<OneOSFile> files = item.getFiles();
                // Only the first file is shown. When the list is empty, the name and icon views
                // are not updated in this bind.
                if (!EmptyUtils.isEmpty(files)) {
                    OneOSFile file = files.get(0);

                    String thumbUrl = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                            LoginManage.getInstance().getUserInfo().getSession(), file.getPath());

                    // When more than one file is present, the file name gets a suffix made from
                    // the format resource filled with the entry's count.
                    if (files.size() > 1) {
                        String fmt = mContext.getString(R.string.txt_more_file_name_fmt);
                        String name = String.format(fmt, item.getCount());
                        holder.mNameTv.setText(file.getName() + name);
                    } else {
                        holder.mNameTv.setText(file.getName());
                    }

                    // Videos load a network thumbnail, with the picture icon as placeholder and
                    // error image. All other files get a static icon chosen from the file name.
                    if (file.isVideo()) {
                        Glide.with(mContext).load(new EliCacheGlideUrl(thumbUrl))
                                .apply(new RequestOptions()
                                        .error(R.drawable.file_icon_pic)
                                        .placeholder(R.drawable.file_icon_pic)
                                        .centerCrop()
                                ).into(holder.mFileIcon);
                    } else {
                        int iconRes = FileUtils.fmtFileIcon(file.getName());
                        // Clearing first cancels any Glide request still pending on this recycled
                        // view, so a late video thumbnail cannot overwrite the static icon set
                        // next.
                        Glide.with(mContext).clear(holder.mFileIcon);
                        holder.mFileIcon.setImageResource(iconRes);
                    }
                }
            }
        }).onItemViewType(new OnItemViewTypeListener<RecentItem>() {
            @Override
            public int onItemViewType(int position, @NonNull List<? extends RecentItem> list) {
                RecentItem item = list.get(position);
                // The type comparison ignores case, and any type other than "pic" falls through to
                // the file layout.
                if (item.getType().equalsIgnoreCase("pic")) {
                    return TYPE_PIC;
                }
                return TYPE_FILE;
            }
        });
    }

    /**
     * Every row is redrawn so each one reapplies its select-mark and end-icon visibility for the
     * new mode.
     */
    public void setSelectMode(boolean b) {
        isSelectMode = b;
        notifyDataSetChanged();
    }


    /**
     * 多张图片
     */
    static class ItemPicVH extends RecyclerView.ViewHolder {
        TextView mHeaderTv;
        ImageView mEndIv;
        ImageView mSelectIv;

        /**
         * Thumbnail slots 0 to 4, in the order bindImage maps indexes onto them.
         */
        ImageView mOneIv;
        ImageView mTwoIv;
        ImageView mThreeIv;
        ImageView mFourIv;
        ImageView mFiveIv;

        TextView mMoreTv;
        ImageView mMoreIv;


        ItemPicVH(View view) {
            super(view);
            mHeaderTv = view.findViewById(R.id.tv_header);
            mEndIv = view.findViewById(R.id.img_end);
            mSelectIv = view.findViewById(R.id.img_select);

            mOneIv = view.findViewById(R.id.pic_one);
            mTwoIv = view.findViewById(R.id.pic_two);
            mThreeIv = view.findViewById(R.id.pic_three);
            mFourIv = view.findViewById(R.id.pic_four);
            mFiveIv = view.findViewById(R.id.pic_five);
            mMoreTv = view.findViewById(R.id.more_count);
            mMoreIv = view.findViewById(R.id.iv_more);
        }

        /**
         * Maps a file index onto one of the five slots, makes that slot visible and loads the
         * thumbnail into it. Slot 4 also decides the more marker: with count 5 the marker is
         * hidden, and with count 6 it is shown with the same centre crop and 8 dp corners. Indexes
         * above 4 leave targetView null and change nothing.
         */
        public void bindImage(int index, String url, Context context, int count) {
            ImageView targetView = null;
            switch (index) {
                case 0:
                    targetView = mOneIv;
                    break;
                case 1:
                    targetView = mTwoIv;
                    break;
                case 2:
                    targetView = mThreeIv;
                    break;
                case 3:
                    targetView = mFourIv;
                    break;
                case 4: {
                    targetView = mFiveIv;
                    if (count > 5) {
                        mMoreIv.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.icon_recent_more)
                                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                                        new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8))
                                ))).into(mMoreIv);
                    } else {
                        mMoreIv.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }

            if (targetView != null) {
                targetView.setVisibility(View.VISIBLE);
                loadImage(targetView, url, context);
            }
        }

        /**
         * The five thumbnails and the more marker are hidden here. Binding slot 4 shows the
         * marker again when needed.
         */
        public void clearImages() {
            mMoreIv.setVisibility(View.GONE);
            mOneIv.setVisibility(View.GONE);
            mTwoIv.setVisibility(View.GONE);
            mThreeIv.setVisibility(View.GONE);
            mFourIv.setVisibility(View.GONE);
            mFiveIv.setVisibility(View.GONE);
        }
    }

    /**
     * 单个文件
     */
    static class ItemOneVH extends RecyclerView.ViewHolder {
        TextView mHeaderTv;
        ImageView mEndIv;
        ImageView mSelectIv;
        TextView mNameTv;
        TextView mPathTv;
        ImageView mFileIcon;

        ItemOneVH(View view) {
            super(view);
            mHeaderTv = view.findViewById(R.id.tv_header);
            mEndIv = view.findViewById(R.id.img_end);
            mSelectIv = view.findViewById(R.id.img_select);
            mNameTv = view.findViewById(R.id.tv_name);
            mFileIcon = view.findViewById(R.id.iv_icon);
        }
    }


    /**
     * Loads a thumbnail with centre crop and 8 dp rounded corners, falling back to the picture
     * icon on error. Exceptions thrown while building the request are printed and swallowed so the
     * rest of the row still binds.
     */
    private static void loadImage(ImageView view, String url, Context context) {
        try {
            Glide.with(context).load(new EliCacheGlideUrl(url))
                    .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                            new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8))
                    )).error(R.drawable.file_icon_pic))
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Compares counts only. With 3 items and 3 selected entries it returns true without checking
     * which entries they are, and an empty adapter with an empty selection also returns true.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == getItems().size();
    }

}
