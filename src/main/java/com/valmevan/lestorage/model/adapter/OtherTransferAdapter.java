/*
 * Shows copy and move tasks as rows with a file name and a status line. A type of "mv" selects the
 * move wording, and any other type selects the copy wording. State codes 0 to 4 and -1 each map to
 * a status text. Any other state sets no status text. Progress is computed as an integer
 * percentage, but only state 3 shows it.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.OtherTransferElement;
import com.valmevan.lestorage.utils.FileUtils;

import java.util.List;

public class OtherTransferAdapter extends BaseQuickAdapter<OtherTransferElement, QuickViewHolder> {

    private static final String TAG = "OtherTransferAdapter";
    private Context context;

    public OtherTransferAdapter(Context context, List<OtherTransferElement> data) {
        super(data);
        this.context = context;
    }



    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_recyclerview_share_transfer, parent);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, OtherTransferElement element) {
        int result = element.getState();
        long totalEle = element.getSize();
        long currentEle = element.getLength();
        // Integer percentage. For example, 512 of 2048 gives 51200 / 2048 = 25. A size of 0 or
        // less gives 0 instead of dividing by zero.
        long progress = totalEle > 0 ? (currentEle * 100) / totalEle : 0;
        // Only the first source path is read, so the source list must not be empty. Backslashes
        // become slashes before the split.
        String fileUrl = element.getSrcPath().get(0).replace("\\", "/");
        // The destination path appears only in the state 4 text.
        String externalFileUrl = FileUtils.formatPath(element.getToPath());
        String[] urlItems = fileUrl.split("/");
        // The last segment is taken as the name, so "a\b\c.txt" gives "c.txt". Because split drops
        // trailing empty strings, "a/b/" gives "b".
        String filename = urlItems[urlItems.length - 1];
        // When the task has more than one item, the first name is shown in quotes followed by the
        // more-files suffix.
        if (element.getTotal() > 1) {
            holder.setText(R.id.tv_filename,"“" + filename + "”" + context.getString(R.string.txt_more_file_name));
        } else {
            holder.setText(R.id.tv_filename,filename);
        }
        // The type check ignores case, so "MV" also counts as a move.
        boolean isMove = ("mv").equalsIgnoreCase(element.getType());
        // States 0 and 1 share the same started text.
        if (result == 0 || result == 1) {
            holder.setText(R.id.tv_path,isMove ? R.string.trans_move_start : R.string.trans_copy_start);
        } else if (result == 2) {
            holder.setText(R.id.tv_path,R.string.paused);
        } else if (result == 3) {
            // State 3 joins the action, the cancel text, four spaces, and the percentage, for
            // example "<move><cancel>    25%".
            holder.setText(R.id.tv_path,context.getString(isMove ? R.string.file_manage_move : R.string.file_manage_copy) + context.getString(R.string.txt_cancel) + "    " + progress + "%");
        } else if (result == 4) {
            // State 4 fills the destination path into the move or copy format string.
            holder.setText(R.id.tv_path,String.format(context.getString(isMove ? R.string.trans_move_fmt : R.string.trans_copy_fmt), externalFileUrl));
        } else if (result == -1) {
            holder.setText(R.id.tv_path,isMove ? R.string.trans_move_fail : R.string.trans_copy_fail);
        }

    }


}
