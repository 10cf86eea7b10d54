/*
 * Builds a timeline grid of photos and videos from a flat list of sections, where each entry is
 * either a date header or a single file. The view-type callback sends headers to a full-width
 * header row and files to a thumbnail cell. Both kinds bind against isSelectMode and the selected
 * list shared by the caller, which this adapter reads but never changes. Thumbnails are loaded
 * with Glide from a URL built from the logged-in device address, the session and the file path.
 * setSelectMode switches mode and rebinds every row.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.GridPhotoSection;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.utils.FileUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class GridPhotoAdapter extends BaseMultiItemAdapter<GridPhotoSection> {

	private static final String TAG = "GridPhotoAdapter";

	public final static int TYPE_HEADER = 1;
	public final static int TYPE_CONTENT = 2;

	/**
	 * Selection list owned by the caller; it is only read here to decide check states.
	 */
	private ArrayList<OneOSFile> mSelectedList;
	private Context mContext;

	/**
	 * Public, so it can also be set directly, but only setSelectMode calls notifyDataSetChanged; a
	 * direct write changes rows only when they are next bound.
	 */
	public boolean isSelectMode = false;

	public void setSelectMode(boolean selectMode) {
		isSelectMode = selectMode;
		notifyDataSetChanged();
	}

	public GridPhotoAdapter(Context context, List<GridPhotoSection> data, ArrayList<OneOSFile> selectedList) {
		super(data);
		mContext = context;
		mSelectedList = selectedList;

		// Header rows report full span, so a grid layout puts each date on a line of its own.
		addItemType(TYPE_HEADER, new OnMultiItemAdapterListener<GridPhotoSection, HeaderVH>() {
			@Override
			public HeaderVH onCreate(Context context, ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(context).inflate(R.layout.layout_timeline_header, parent, false);
				return new HeaderVH(v);
			}

			@Override
			public void onBind(HeaderVH holder, int position, GridPhotoSection item) {
				if (item == null) {
					return;
				}
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(item.getHeader());
				if (isSelectMode) {
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}

				// A header is checked when its section has as many selected files as files: 5 of 5
				// checks it, 4 of 5 does not, and an empty section (0 of 0) counts as checked.
				holder.checkBox.setChecked(item.mSelectedFileList.size() == item.mFileList.size());

				// A header containing "1970" shows the unknown-date string in place of its own
				// text.
				if (!item.getHeader().contains("1970")) {
					holder.header.setText(item.getHeader());
				} else {
					holder.header.setText(R.string.unknown_photo_date);
				}
			}

			@Override
			public boolean isFullSpanItem(int modelPosition) {
				return true;
			}
		});
		addItemType(TYPE_CONTENT, new OnMultiItemAdapterListener<GridPhotoSection, ItemVH>() {
			@Override
			public ItemVH onCreate(Context context, ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(context).inflate(R.layout.item_gridview_filelist_photo, parent, false);
				return new ItemVH(v);
			}

			@Override
			public void onBind(ItemVH holder, int position, GridPhotoSection item) {
				if (item == null) {
					return;
				}
				OneOSFile oneOSFile = item.getOneOSFile();
				// A file that is neither a picture nor a video starts no load, so its cell keeps
				// whatever image it showed before.
				if (FileUtils.isPictureFile(oneOSFile.getName())) {
					showPicturePreview(holder.mIconView, oneOSFile);
				} else if (FileUtils.isVideoFile(oneOSFile.getName())) {
					showVideoPreview(holder.mIconView, oneOSFile);
				}

				if (isSelectMode) {
					holder.checkBox.setVisibility(View.VISIBLE);
					// When the selected count equals the adapter's item count, every cell is
					// checked without a search; otherwise contains compares with equals through
					// the whole list.
					if (isSelectedAll()) {
						holder.checkBox.setChecked(true);
					} else if (mSelectedList.contains(item.getOneOSFile())) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
				} else {
					// INVISIBLE keeps the checkbox's space, so the cell layout does not shift
					// between modes.
					holder.checkBox.setVisibility(View.INVISIBLE);
				}
			}
		});

		onItemViewType(new OnItemViewTypeListener<GridPhotoSection>() {
			@Override
			public int onItemViewType(int position, @NotNull List<? extends GridPhotoSection> list) {
				return list.get(position).isHeader() ? TYPE_HEADER : TYPE_CONTENT;
			}
		});
	}

	/**
	 * Loads a video thumbnail from the same device URL as pictures, showing the video icon both
	 * while loading and on error.
	 */
	private void showVideoPreview(ImageView imageView, OneOSFile file) {
		try {
			// Any exception thrown while building the URL or starting the request is printed, and
			// the cell gets no new image.
			String previewPath = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), LoginManage.getInstance().getUserInfo().getSession(), file.getPath());
			// DiskCacheStrategy.RESOURCE stores the decoded, cropped result on disk rather than
			// the downloaded data.
			Glide.with(mContext)
					.load(new EliCacheGlideUrl(previewPath))
					.apply(new RequestOptions()
							.placeholder(R.drawable.file_icon_video)
							.error(R.drawable.file_icon_video)
							.centerCrop()
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
					.into(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as showVideoPreview, but with a flat colour as placeholder and error image.
	 */
	private void showPicturePreview(ImageView imageView, OneOSFile file) {
		String previewPath = null;
		try {
			previewPath = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), LoginManage.getInstance().getUserInfo().getSession(), file.getPath());
			Glide.with(mContext)
					.load(new EliCacheGlideUrl(previewPath))
					.apply(new RequestOptions()
							.placeholder(R.color.bg_f9f9f9)
							.error(R.color.bg_f9f9f9)
							.centerCrop()
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
					.into(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelectMode() {
		return isSelectMode;
	}

	private boolean isSelectedAll() {
		// Compares against all entries, including headers.
		return mSelectedList.size() == getItems().size();
	}


	/**
	 * Finds the header text and checkbox once per view, so binding does not search the layout
	 * again.
	 */
	static class HeaderVH extends RecyclerView.ViewHolder {

		TextView header;
		CheckBox checkBox;

		HeaderVH(View view) {
			super(view);
			header = view.findViewById(R.id.header);
			checkBox = view.findViewById(R.id.cb_select);
		}

	}

	/**
	 * Finds the cell's checkbox, thumbnail and play icon once per view.
	 */
	static class ItemVH extends RecyclerView.ViewHolder {

		CheckBox checkBox;
		ImageView mIconView;
		ImageView mPlayIcon;

		ItemVH(View view) {
			super(view);
			checkBox = view.findViewById(R.id.cb_select);
			mIconView = view.findViewById(R.id.iv_icon);
			mPlayIcon = view.findViewById(R.id.img_play);
		}

	}
}
