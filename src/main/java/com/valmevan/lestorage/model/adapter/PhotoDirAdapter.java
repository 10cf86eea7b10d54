/*
 * Lists local media directories, showing each one's cover, name, file count, and either a backup
 * switch or a trailing button. The caller chooses between them with isBackup. The switch is on
 * when the parent folder of the directory's cover file appears in the backup path list. The
 * four-argument constructor takes that list from the caller. The three-argument constructor leaves
 * it as an empty list until setBackupDirList supplies one.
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
import com.valmevan.lestorage.model.phone.media.MediaDirectory;
import com.valmevan.lestorage.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDirAdapter extends BaseQuickAdapter<MediaDirectory, QuickViewHolder> {
    private Context mContext;
    /**
     * This initial list is always replaced by the constructor argument.
     */
    private List<MediaDirectory> dirList = new ArrayList<>();
    /**
     * Fixed at construction; it picks switch or button for every row.
     */
    private boolean isBackup;

    public PhotoDirAdapter(Context context, List<MediaDirectory> dirList,ArrayList<String> backupList, boolean isBackup) {
        super(dirList);
        mContext = context;
        this.dirList = dirList;
        this.isBackup = isBackup;
        this.backUpList = backupList;
    }

    /**
     * Field initializers run before the constructor body whatever their position in the class. So
     * the four-argument constructor's assignment replaces this empty list, and the three-argument
     * one keeps it.
     */
    private ArrayList<String> backUpList = new ArrayList<>();





    /**
     * Replaces the list reference without notifying, so switches update only on the next bind.
     */
    public void setBackupDirList(ArrayList<String> list) {
        backUpList = list;
    }


    public PhotoDirAdapter(Context context, List<MediaDirectory> dirList, boolean isBackup) {
        super(dirList);
        mContext = context;
        this.dirList = dirList;
        this.isBackup = isBackup;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, MediaDirectory mediaDir) {
        String path = mediaDir.getCoverPath();
        // Takes the cover's folder, so "/x/Camera/a.jpg" gives "/x/Camera". A cover path with no
        // "/" makes lastIndexOf return -1, and substring then throws.
        String parentPath = path.substring(0,path.lastIndexOf("/"));
        File file = new File(mediaDir.getCoverPath());
        // Types 1 and 2 load the cover file itself; types 3 and 4 show the folder drawable. Any
        // other type starts no load, so the view keeps whatever it showed before.
        if (mediaDir.getMediaType() == 1 || mediaDir.getMediaType() == 2) {
            Glide.with(mContext).load(Uri.fromFile(file)).apply(new RequestOptions().error(R.drawable.file_icon_pic).centerCrop()).into((ImageView) holder.getView(R.id.photo_cover));
        } else if (mediaDir.getMediaType() == 3 || mediaDir.getMediaType() == 4) {
            Glide.with(mContext).load(R.drawable.file_icon_folder).apply(new RequestOptions().error(R.drawable.file_icon_unknown).centerInside()).into((ImageView) holder.getView(R.id.photo_cover));
        }
        SwitchButton switchButton  = holder.getView(R.id.btn_state);
        // The switch is set in both branches because recycled rows would otherwise keep the
        // previous row's checked state. The match is exact string equality on the folder path.
        if (backUpList.contains(parentPath)){
            switchButton.setChecked(true);
        }else {
            switchButton.setChecked(false);
        }

        // Only one of the switch and the right button is visible at a time.
        if (isBackup) {
            holder.setVisible(R.id.btn_state,true);
            holder.setVisible(R.id.btn_right,false);
        } else {
            holder.setVisible(R.id.btn_state,false);
            holder.setVisible(R.id.btn_right,true);
        }

        // The count is the size of the directory's file list at bind time.
        holder.setText(R.id.photo_name,mediaDir.getName())
        .setText(R.id.photo_num,String.valueOf(mediaDir.getFiles().size()));



    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_listview_photo, parent);
    }
}
