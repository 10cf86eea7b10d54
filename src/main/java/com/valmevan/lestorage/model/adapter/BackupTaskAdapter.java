/*
 * Renders each backup task as a row with a type icon, a done/total text, a progress bar and a
 * status area. onBindViewHolder reads the task's total, its count (treated as the items still
 * left), its type and its transfer state, and picks format strings and icons from them. The bar
 * value comes from getLoadRatio, which turns the same count and total into a percentage. Every
 * string and drawable is looked up through the context given to the constructor.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.utils.Utils;

import java.util.List;

public class BackupTaskAdapter extends BaseQuickAdapter<BackupTask, QuickViewHolder> {


    private final static String TAG = "BackupTaskAdapter";

    /**
     * Context kept from the constructor and used for every string and drawable lookup during
     * binding, separate from the context the library passes to onCreateViewHolder.
     */
    private Context context;

    public BackupTaskAdapter(Context context, List<BackupTask> list) {
        super(list);
        this.context = context;
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_backup_task, viewGroup);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, BackupTask backupTask) {
        ProgressBar progressBar = (ProgressBar) quickViewHolder.getView(R.id.progress_speed);
        progressBar.setProgress(getLoadRatio(backupTask));
        int total = backupTask.getTotal();
        int currCount = backupTask.getCount();

        Integer type = backupTask.getType();
        // The video format is the fallback, so a type that matches none of the three branches
        // still gets text, but iv_icon is left unchanged for that row.
        String formatString = context.getString(R.string.backup_status_video_fmt);
        if (type == BackupType.ALBUM) {
            quickViewHolder.setImageDrawable(R.id.iv_icon, context.getDrawable(R.drawable.icon_backup_pic));
            formatString = context.getString(R.string.backup_status_pic_fmt);
        } else if (type == BackupType.VIDEO) {
            quickViewHolder.setImageDrawable(R.id.iv_icon, context.getDrawable(R.drawable.icon_backup_video));
            formatString = context.getString(R.string.backup_status_video_fmt);
        } else if (type == BackupType.DOC) {
            quickViewHolder.setImageDrawable(R.id.iv_icon, context.getDrawable(R.drawable.icon_backup_doc));
            formatString = context.getString(R.string.backup_status_doc_fmt);
        }
        // Done count is total minus remaining: total 40 and count 10 pass the arguments 30 and 40
        // to the format.
        String text = String.format(formatString, total - currCount, total);
        quickViewHolder.setText(R.id.tv_backup_type, text);
        // Speed is hidden first so that only the START branch below shows it; a reused row from a
        // running task would otherwise keep its old speed text.
        quickViewHolder.setVisible(R.id.tv_speed, false);

        TransferState state = backupTask.getState();
        // A count of zero means nothing is left, so the row reads complete even before the state
        // has moved to COMPLETE.
        if (state == TransferState.COMPLETE || currCount == 0) {
            quickViewHolder.setVisible(R.id.icon_status, false);
            quickViewHolder.setText(R.id.tv_status, context.getString(R.string.backup_status_complete));
        } else {
            if (state == TransferState.START) {
                // While running, the status icon is the pause drawable, and while paused it is the
                // start drawable, so the icon is always the opposite of the current state.
                quickViewHolder.setImageDrawable(R.id.icon_status, context.getDrawable(R.drawable.icon_task_pause));
                quickViewHolder.setVisible(R.id.icon_status, true);
                quickViewHolder.setText(R.id.tv_status, context.getString(R.string.backup_status_start));

                quickViewHolder.setVisible(R.id.tv_speed, true);
                quickViewHolder.setText(R.id.tv_speed, Utils.formatSize(backupTask.getSpeed())+"/s");
            } else if (state == TransferState.PAUSE) {
                quickViewHolder.setImageDrawable(R.id.icon_status, context.getDrawable(R.drawable.icon_task_start));
                quickViewHolder.setVisible(R.id.icon_status, true);
                quickViewHolder.setText(R.id.tv_status, context.getString(R.string.backup_status_pause));
            }
        }
    }

    /**
     * Returns percent done in 0..100 as (total - count) / total times 100, truncated by the int
     * cast: total 40 and count 10 give 0.75 and return 75, while 1 left of 3 gives 0.666 and
     * returns 66.
     */
    private int getLoadRatio(BackupTask backupTask) {
        float current = backupTask.getCount();
        float total = backupTask.getTotal();
        // 从0 到 1
        float ret = (total-current)/total;
        int incRet = (int) (ret * 100);

        // Caps the result when count is negative, for example count -4 of 40 gives 110, which is
        // returned as 100.
        if (incRet > 100) {
            return 100;
        }
        return incRet;
    }
}
