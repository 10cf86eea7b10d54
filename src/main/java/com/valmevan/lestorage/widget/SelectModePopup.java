/*
 * Shows a full-width strip, 54 dp tall, at the top of a parent view during multi-selection,
 * holding a cancel button, a count label and a select-all toggle. The owner pushes counts in
 * through updateSelectCount, which stores them for the toggle's click handler and relabels both
 * the toggle and the count label. Clicks are reported to the OnSelectListener given to
 * setOnSelectListener. The popup is neither focusable nor closed by outside touches, so it goes
 * away only through its cancel button or a dismiss call from the caller.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.utils.ScreenUtils;

public class SelectModePopup extends PopupWindow {

    private Context mContext;

    private OnSelectListener onSelectListener;

    private TextView tvSelectCancel;

    private TextView tvSelectCount;

    private TextView tvSelectAll;

    private int totalCount = 0;
    private int selectCount = 0;

    public SelectModePopup(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_popup, null);
        setContentView(view);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtils.dpToPx(54));
        setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.transparent));
        setOutsideTouchable(false);
        setFocusable(false);

        tvSelectCancel = view.findViewById(R.id.tv_select_cancel);
        tvSelectCount = view.findViewById(R.id.tv_select_count);
        tvSelectAll = view.findViewById(R.id.tv_select_all);

        // The listener hears about the cancel before the popup closes, and the popup closes even
        // when no listener is set.
        tvSelectCancel.setOnClickListener(v -> {
            if (onSelectListener != null) {
                onSelectListener.onCancel();
            }
            dismiss();
        });

        // Asks for select-all whenever not every item is selected, e.g. 3 of 5, and for clearing
        // all when the counts match, e.g. 5 of 5 or 0 of 0; it reads the last values given to
        // updateSelectCount, both 0 before the first call.
        tvSelectAll.setOnClickListener(v -> handleSelectAction(totalCount != selectCount));
    }

    private void handleSelectAction(boolean isSelectAll) {
        if (onSelectListener != null) {
            onSelectListener.onSelect(isSelectAll);
        }
    }

    public void updateSelectCount(int total, int select) {
        totalCount = total;
        selectCount = select;

        if (totalCount != selectCount) {
            tvSelectAll.setText(R.string.select_all);
        } else {
            tvSelectAll.setText(R.string.cancel_all);
        }

        // A negative selection is shown as 0, while the stored selectCount keeps the raw value for
        // the toggle logic.
        if (select <= 0) {
            tvSelectCount.setText(String.format(mContext.getString(R.string.title_select_count), 0));
        } else {
            tvSelectCount.setText(String.format(mContext.getString(R.string.title_select_count), select));
        }
    }

    public interface OnSelectListener {
        void onCancel();

        void onSelect(boolean selectAll);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Pins the strip to the top edge of the window that parent belongs to, with no offset.
     */
    public void show(View parent) {
        showAtLocation(parent, Gravity.TOP, 0, 0);
    }
}
