/*
 * Offers three sort criteria (name, size and modification time) in a bottom-anchored list dialog
 * and reports the chosen FileOrderType through OnSortListener. The current order lives in a static
 * field shared by every instance. show rebuilds the options from it each time, marking the active
 * criterion as selected and making it offer the opposite direction. Tapping an option reports its
 * order type and starts the slide-out animation, whose end calls the dismiss listener and closes
 * the dialog. The dialog does not record the choice itself; callers pass it back with
 * setFileOrderType before the next show.
 */
package com.valmevan.lestorage.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.SortOption;

import java.util.ArrayList;
import java.util.List;

public class FileSortDialog {
    private Context context;

    private RecyclerView mRecyclerView;
    private SortAdapter mSortAdapter;
    private ArrayList<SortOption> mSortOptionList = new ArrayList<>();

    /**
     * Static, so the value outlives each dialog and is shared by all instances; it starts as
     * descending modification time.
     */
    private static FileOrderType mFileOrderType = FileOrderType.MD_TIME_DESC;

    private PopupWindow.OnDismissListener listener;
    private OnSortListener onSortListener;

    private Dialog mDialog;
    private RelativeLayout mBackLayout;
    private Animation mInAnim, mOutAnim;

    public FileSortDialog(Context context) {
        this.context = context;
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sort_view, null);
        mBackLayout = view.findViewById(R.id.layout_menu);

        ImageView iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mRecyclerView = view.findViewById(R.id.recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Starts empty; initData fills the rows on each show.
        mSortAdapter = new SortAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(mSortAdapter);
        mSortAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<SortOption>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<SortOption, ?> adapter, @NonNull View view, int position) {
                // The reported type is the one stored on the option, which for the selected row is
                // already the reverse of the current order.
                SortOption option = adapter.getItem(position);
                if (onSortListener != null) {
                    onSortListener.onClick(option.getOrderType());
                }
                dismiss();
            }
        });


        mInAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        mInAnim.setDuration(300);

        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onDismiss();
                }
                // Runs at the end of the slide-out, so the dialog stays up for the 300 ms
                // animation and the listener hears before the window goes.
                mDialog.dismiss();
            }
        });
        mOutAnim.setDuration(300);

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        // Back and outside touches cancel without the animation, so the dismiss listener is also
        // called here.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Must follow setContentView, which gives the root view its layout params. The width is
        // then forced to the screen width in pixels.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnSortListener onSortListener) {
        this.onSortListener = onSortListener;
    }

    public void show() {
        // Rebuilt on every show so the rows reflect the latest mFileOrderType.
        initData();
        mBackLayout.setVisibility(View.VISIBLE);
        mBackLayout.startAnimation(mInAnim);
        mDialog.show();
    }

    public void dismiss() {
        mBackLayout.startAnimation(mOutAnim);
    }


    /**
     * Builds the sort options; the currently selected one offers the reverse order
     */
    private void initData() {
        // Clears the reused list first so repeated shows do not append duplicate rows.
        mSortOptionList.clear();
        // Each row defaults to its ascending type, the descending icon and unselected. If the
        // current type is the row's ascending type, the row offers descending with the ascending
        // icon. If it is the descending type, the row offers ascending with the descending icon.
        // The icon therefore shows the current direction while a tap reverses it. Example: with
        // the default MD_TIME_DESC, the name and size rows offer NAME_ASC and SIZE_ASC unselected,
        // and the time row is selected and offers MD_TIME_ASC.
        SortOption item1 = new SortOption(context.getString(R.string.file_sort_by_name), R.drawable.icon_sort_desc_pop,
                FileOrderType.NAME_ASC, false);
        if (mFileOrderType == FileOrderType.NAME_ASC) {
            item1.setOrderType(FileOrderType.NAME_DESC);
            item1.setIconResId(R.drawable.icon_sort_asc_pop);
            item1.setSelected(true);
        } else if (mFileOrderType == FileOrderType.NAME_DESC) {
            item1.setOrderType(FileOrderType.NAME_ASC);
            item1.setIconResId(R.drawable.icon_sort_desc_pop);
            item1.setSelected(true);
        }
        mSortOptionList.add(item1);

        SortOption item2 = new SortOption(context.getString(R.string.file_sort_by_size), R.drawable.icon_sort_desc_pop,
                FileOrderType.SIZE_ASC, false);
        if (mFileOrderType == FileOrderType.SIZE_ASC) {
            item2.setOrderType(FileOrderType.SIZE_DESC);
            item2.setIconResId(R.drawable.icon_sort_asc_pop);
            item2.setSelected(true);
        } else if (mFileOrderType == FileOrderType.SIZE_DESC) {
            item2.setOrderType(FileOrderType.SIZE_ASC);
            item2.setIconResId(R.drawable.icon_sort_desc_pop);
            item2.setSelected(true);
        }
        mSortOptionList.add(item2);

        SortOption item3 = new SortOption(context.getString(R.string.file_sort_by_time), R.drawable.icon_sort_desc_pop,
                FileOrderType.MD_TIME_ASC, false);
        if (mFileOrderType == FileOrderType.MD_TIME_ASC) {
            item3.setOrderType(FileOrderType.MD_TIME_DESC);
            item3.setIconResId(R.drawable.icon_sort_asc_pop);
            item3.setSelected(true);
        } else if (mFileOrderType == FileOrderType.MD_TIME_DESC) {
            item3.setOrderType(FileOrderType.MD_TIME_ASC);
            item3.setIconResId(R.drawable.icon_sort_desc_pop);
            item3.setSelected(true);
        }
        mSortOptionList.add(item3);

        mSortAdapter.submitList(mSortOptionList);
        mSortAdapter.notifyDataSetChanged();
    }

    public void setFileOrderType(FileOrderType fileOrderType) {
        // Only forces a rebind of the existing rows. The selection and offered directions change
        // when initData runs on the next show.
        mFileOrderType = fileOrderType;
        mSortAdapter.notifyDataSetChanged();
    }

    /**
     * @description OnItemClickListener
     */
    public interface OnSortListener {
        /**
         * @param type selected order type
         */
        void onClick(FileOrderType type);
    }

    private static class SortAdapter extends BaseQuickAdapter<SortOption, QuickViewHolder> {

        SortAdapter(List<SortOption> list) {}

        @Override
        protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable SortOption sortOption) {
            // The selected row gets the selected text state and is the only row whose direction
            // icon is visible.
            if (sortOption == null) {
                return;
            }
            holder.setText(R.id.tv_sort_way, sortOption.getName());
            holder.setImageResource(R.id.iv_sort, sortOption.getIconResId());
            holder.setSelected(R.id.tv_sort_way, sortOption.isSelected());
            holder.setVisible(R.id.iv_sort, sortOption.isSelected());
        }

        @NonNull
        @Override
        protected QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            return new QuickViewHolder(R.layout.item_sort_option, parent);
        }
    }
}
