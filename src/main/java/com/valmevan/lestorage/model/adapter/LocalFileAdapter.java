/*
 * Shows files from the phone's storage either as a list of name, date and size or as a grid of
 * icons. isListView is fixed at construction and picks both the layout and the binding path.
 * Selection state comes from a list shared with the caller, which binding only reads. Pictures,
 * GIFs and videos get thumbnails loaded by Glide from the file itself, while folders and other
 * files get a static icon.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

import java.util.ArrayList;

public class LocalFileAdapter extends BaseQuickAdapter<LocalFile, QuickViewHolder> {
	/**
	 * Owned by the caller, which adds and removes entries; this adapter only checks membership.
	 */
	private ArrayList<LocalFile> mSelectedList;
	private Context mContext;
	private boolean isListView;

	public LocalFileAdapter(Context context, ArrayList<LocalFile> list, ArrayList<LocalFile> selectedList, boolean isListView) {
		super(list);
		mContext = context;
		this.mSelectedList = selectedList;
		this.isListView = isListView;
	}

	/**
	 * Starts in select mode; setSelectMode rebinds every row when it changes.
	 */
	public boolean isSelectMode = true;

	public void setSelectMode(boolean selectMode) {
		isSelectMode = selectMode;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the item id, so an item's id changes whenever items before it
		// are inserted or removed.
		return position;
	}

	@Override
	protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, LocalFile item) {
		if (item == null) {
			return;
		}
		ImageView selectImageView = quickViewHolder.getView(R.id.img_select);
		// 显示列表
		if (isListView) {
			String name = item.getName();
			quickViewHolder.setText(R.id.tv_name, name);
			String subtitle = "";
			// Folders show no size, only the date.
			if (!item.isDirectory()) {
				subtitle = Utils.formatSize(item.length());
			}
			// lastModified is in milliseconds and is divided by 1000 for fmtTimeByZone, so
			// 1,700,000,000,500 ms becomes 1,700,000,000 and the 500 ms are dropped.
			subtitle = Utils.fmtTimeByZone(item.lastModified() / 1000) + "  " + subtitle;
			quickViewHolder.setText(R.id.tv_info, subtitle);

			ImageView iconView = quickViewHolder.getView(R.id.iv_icon);
			showFileIcon(iconView, item);

			if (isSelectMode) {
				quickViewHolder.setVisible(R.id.img_select, true);
				// In select mode the selection marker takes the place of the trailing img_end
				// icon; outside it, the reverse.
				quickViewHolder.setVisible(R.id.img_end, false);
				// When every item is selected, this skips the linear contains search.
				if (isSelectedAll()) {
					selectImageView.setSelected(true);
				} else if (mSelectedList.contains(item)) {
					selectImageView.setSelected(true);
				} else {
					selectImageView.setSelected(false);
				}

			} else {
				quickViewHolder.setVisible(R.id.img_select, false);
				quickViewHolder.setVisible(R.id.img_end, true);
			}
		} else {
			ImageView iconView = quickViewHolder.getView(R.id.iv_icon);
			showFileIcon(iconView, item);

			if (isSelectMode) {
				quickViewHolder.setVisible(R.id.img_select, true);
				// getSelectedList returns null outside select mode, but this branch runs only in
				// select mode.
				selectImageView.setSelected(getSelectedList().contains(item));
			} else {
				quickViewHolder.setVisible(R.id.img_select, false);
			}
		}
	}

	private boolean isSelectedAll() {
		return mSelectedList.size() == getItems().size();
	}

	@Override
	protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
		if (isListView) {
			return new QuickViewHolder(R.layout.item_list_file, viewGroup);
		} else {
			return new QuickViewHolder(R.layout.item_gridview_filelist, viewGroup);
		}
	}

	/**
	 * Callers get null whenever select mode is off and must check for it before use.
	 */
	public ArrayList<LocalFile> getSelectedList() {
		if (isSelectMode) {
			return mSelectedList;
		} else {
			return null;
		}
	}

	private void showFileIcon(ImageView iconImageView, LocalFile file) {
		// Cancels any earlier Glide request on this reused view, so a late result cannot replace
		// the icon set below.
		Glide.with(mContext).clear(iconImageView);
		if (FileUtils.isGifFile(file.getName()) || FileUtils.isPictureFile(file.getName())) {
			Glide.with(mContext).load(Uri.fromFile(file.getFile()))
					.apply(new RequestOptions()
							.placeholder(R.drawable.file_icon_pic)
							.error(R.drawable.file_icon_pic)
							.centerCrop())
					.into(iconImageView);
		} else if (FileUtils.isVideoFile(file.getName())) {
			Glide.with(mContext).load(Uri.fromFile(file.getFile()))
					.apply(new RequestOptions()
							.placeholder(R.drawable.file_icon_video)
							.error(R.drawable.file_icon_video)
							.centerCrop())
					.into(iconImageView);
		} else if (file.isDirectory()) {
			iconImageView.setImageResource(R.drawable.file_icon_folder);
		} else {
			// Any other file gets a static icon that fmtFileIcon chooses from its name.
			iconImageView.setImageResource(FileUtils.fmtFileIcon(file.getName()));
		}
	}
}
