/*
 * Bottom-anchored dialog holding a three-column grid of six actions; a tap closes it and then
 * passes the matching action to the listener, if one is set. Actions, labels and icons sit in
 * three parallel arrays read by adapter position. show() starts the slide-in animation on the menu
 * panel before showing the dialog.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.ActionMenu;

import java.util.Arrays;
import java.util.List;

/**
 * Bottom sheet of the add button: upload pictures, videos, documents, music or other files, or
 * make a new folder. A tap closes the sheet and reports the chosen action.
 */
public class ActionFileTypeDialog {

    public interface OnActionListener {
        void onClick(ActionMenu actionMenu);
    }

    /**
     * The three arrays must keep the same order and length: the bound label and icon and the
     * reported action are all picked by the same position.
     */
    private static final List<ActionMenu> MENUS = Arrays.asList(ActionMenu.UPLOAD_PIC, ActionMenu.UPLOAD_VIDEO,
            ActionMenu.UPLOAD_DOC, ActionMenu.UPLOAD_AUDIO, ActionMenu.UPLOAD_OTHER, ActionMenu.MKDIR);
    private static final int[] TEXTS = {R.string.item_type_pic, R.string.item_type_video, R.string.item_type_doc,
            R.string.item_type_music, R.string.upload_type_file, R.string.file_manage_mkdir};
    private static final int[] ICONS = {R.drawable.upload_icon_pic, R.drawable.upload_icon_video,
            R.drawable.upload_icon_doc, R.drawable.upload_icon_audio, R.drawable.upload_icon_other,
            R.drawable.upload_icon_mkdir};

    private final Dialog mDialog;
    private final View mMenuLayout;
    private OnActionListener mListener;

    public ActionFileTypeDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_add_popup_view, null);
        mMenuLayout = contentView.findViewById(R.id.layout_menu);
        // The close icon only dismisses; the listener is not told.
        contentView.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());

        RecyclerView recyclerView = contentView.findViewById(R.id.recycle_view);
        // Three columns place the six entries in two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        BaseQuickAdapter<ActionMenu, QuickViewHolder> adapter = new BaseQuickAdapter<ActionMenu, QuickViewHolder>(MENUS) {
            @Override
            protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, ActionMenu item) {
                holder.setText(R.id.tv_name, TEXTS[position]);
                holder.setImageResource(R.id.iv_icon, ICONS[position]);
            }

            @NonNull
            @Override
            protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
                return new QuickViewHolder(R.layout.item_add_popup, parent);
            }
        };
        // Dismisses before reporting, so whatever the listener opens appears with this sheet
        // already closing; with no listener set a tap only closes it.
        adapter.setOnItemClickListener((a, view, position) -> {
            dismiss();
            if (mListener != null) {
                mListener.onClick(MENUS.get(position));
            }
        });
        recyclerView.setAdapter(adapter);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(contentView);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        // Bottom gravity with a match-parent width makes the window a full-width sheet at the
        // screen's bottom.
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnItemClickListener(OnActionListener listener) {
        // May be set or replaced any time before a tap; the last one set gets the action.
        this.mListener = listener;
    }

    public void show() {
        // The animation runs on the menu panel, not the window, and plays as the dialog appears.
        mMenuLayout.startAnimation(AnimationUtils.loadAnimation(mDialog.getContext(), R.anim.push_bottom_in));
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
