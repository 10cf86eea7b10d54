/*
 * Full-screen pager for a list of device pictures handed over as a sticky EventBus event. onCreate
 * builds the ViewPager2 with an adapter over mPictureList and then registers, which delivers the
 * pending event to receiveMessage. That method fills the list, refreshes the adapter, jumps to the
 * start page and sets the title. Page changes keep the name and counter in step.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Shows the device pictures of the sticky EventFileMsg, starting at its index; swiping pages to
 * the previous or next one. Each page shows the thumbnail until the full picture has loaded.
 */
public class PictureViewActivity extends BaseActivity {

    /**
     * Shared by the adapter and updateTitle, and refilled on each event.
     */
    private final ArrayList<OneOSFile> mPictureList = new ArrayList<>();
    private ViewPager2 mViewPager;
    private TextView mTitleTv;
    private TextView mCountTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_viewer_picture);
        ImmersionBar.with(this).statusBarColor(R.color.black).statusBarDarkFont(false).init();
        mTitleTv = $(R.id.tv_title);
        mCountTv = $(R.id.tv_count);
        $(R.id.iv_back, v -> finish());
        mViewPager = $(R.id.view_pager);
        mViewPager.setAdapter(new PictureAdapter());
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // Registered last, because a sticky event is delivered during register and receiveMessage
        // needs the pager and its adapter already set.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveMessage(EventFileMsg event) {
        // Removed so the same list is not delivered again to a later registration.
        EventBus.getDefault().removeStickyEvent(event);
        mPictureList.clear();
        if (event.getOneFileList() != null) {
            mPictureList.addAll(event.getOneFileList());
        }
        mViewPager.getAdapter().notifyDataSetChanged();
        // Clamps the start index into the list: start 7 with 5 pictures gives 4. An empty list
        // gives min(start, -1), then 0, and updateTitle ignores that.
        int index = Math.max(0, Math.min(event.getStartIndex(), mPictureList.size() - 1));
        mViewPager.setCurrentItem(index, false);
        updateTitle(index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void updateTitle(int position) {
        // Skips an empty list or a position outside it before indexing.
        if (position < 0 || position >= mPictureList.size()) return;
        mTitleTv.setText(mPictureList.get(position).getName());
        // The counter is 1-based, so position 0 of 12 shows "1/12".
        mCountTv.setText((position + 1) + "/" + mPictureList.size());
    }

    private class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The holder is just the ImageView; an empty anonymous subclass is needed because
            // ViewHolder is abstract.
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String path = mPictureList.get(position).getPath();
            String baseUrl = LoginManage.getInstance().getDeviceInfo().getDeviceUrl();
            String session = LoginManage.getInstance().getUserInfo().getSession();
            // The full picture is the main request, and the thumbnail request is shown until it
            // finishes; on failure the picture icon appears. Both URLs are built on every bind
            // from the current device URL and session. EliCacheGlideUrl drops any vt parameter
            // from the cache key and, with no size given, appends nothing.
            Glide.with(PictureViewActivity.this)
                    .load(new EliCacheGlideUrl(DeviceURLs.genOpenUrl(baseUrl, session, path)))
                    .thumbnail(Glide.with(PictureViewActivity.this)
                            .load(new EliCacheGlideUrl(DeviceURLs.genThumbnailUrl(baseUrl, session, path))))
                    .error(R.drawable.file_icon_pic)
                    .into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            return mPictureList.size();
        }
    }
}
