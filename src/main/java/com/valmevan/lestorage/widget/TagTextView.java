/*
 * Provides a compact, padded tag label that switches between a normal and a selected look. A click
 * forwards to the onClickListener field when it is set and then flips the private isSelected flag.
 * setSelected sets the same flag directly. Both paths end in updateAppearance, which picks the
 * background and text color from the flag.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.utils.ScreenUtils;

public class TagTextView extends TextView {

    private OnClickListener onClickListener;

    private boolean isSelected = false;

    public TagTextView(Context context) {
        super(context);

        init();
    }

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setPadding(ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(5), ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(5));

        setGravity(Gravity.CENTER);

        // The starting look is the normal background with black text, but after any selection
        // change the unselected text takes the text_deputy color instead.
        setBackgroundResource(R.drawable.tag_background_normal);
        setTextColor(Color.BLACK);
        // The size is in scaled pixels, TextView's default unit.
        setTextSize(11);

        // The toggling lives in this handler, so a caller's own setOnClickListener on this view
        // replaces it and stops the toggling.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                toggleSelection();
            }
        });
    }

    /**
     * Overridden without calling super, so only the private flag and the styling change and View's
     * own selected state is left as it was.
     */
    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        updateAppearance();
    }

    private void toggleSelection() {
        isSelected = !isSelected;
        updateAppearance();
    }

    private void updateAppearance() {
        if (isSelected) {
            setBackgroundResource(R.drawable.tag_background_selected);
            setTextColor(getContext().getResources().getColor(R.color.main_color));
        } else {
            setBackgroundResource(R.drawable.tag_background_normal);
            setTextColor(getContext().getResources().getColor(R.color.text_deputy));
        }
    }

}
