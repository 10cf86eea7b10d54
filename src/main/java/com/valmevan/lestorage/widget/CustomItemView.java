/*
 * Builds one menu row from the item_mine_menu layout, with an icon, a title, an info text and a
 * right-hand arrow. Values given as XML attributes are applied once during construction. The
 * public setters let code change the icon, title, info text and arrow visibility afterwards.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmevan.lestorage.R;

public class CustomItemView extends LinearLayout {

    private ImageView ivIcon;
    private ImageView ivArrow;
    private TextView tvTitle;
    private TextView tvInfo;

    private int titleColor;

    public CustomItemView(Context context) {
        this(context, null);
    }

    public CustomItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CustomItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root attaches the row's children directly to this
        // LinearLayout, so the findViewById calls below can resolve them.
        inflate(context, R.layout.item_mine_menu, this);

        ivIcon = findViewById(R.id.iv_icon);
        ivArrow = findViewById(R.id.iv_right);
        tvTitle = findViewById(R.id.tv_title);
        tvInfo = findViewById(R.id.tv_info);

        if (attrs != null) {
            // Attributes are read by position 0 to 4, so these indices must follow the attribute
            // order declared in the MineMenuItemView styleable. Absent attributes fall back to 0,
            // null, true and black.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MineMenuItemView);
            int iconId = attributes.getResourceId(0, 0);
            String info = attributes.getString(1);
            String title = attributes.getString(2);
            titleColor = attributes.getColor(4, Color.BLACK);
            boolean arrowVisible = attributes.getBoolean(3, true);

            if (iconId != 0) {
                ivIcon.setImageResource(iconId);
                ivIcon.setVisibility(VISIBLE);
            }

            if (!arrowVisible) {
                ivArrow.setVisibility(GONE);
            }

            // The title color is applied only when a title attribute is present.
            if (null != title) {
                tvTitle.setText(title);
                tvTitle.setTextColor(titleColor);
            }

            if (null != info) {
                tvInfo.setText(info);
            }

            // Returns the TypedArray to the system's pool, so it must not be read after this.
            attributes.recycle();
        }
    }

    public void setIcon(int iconId) {
        ivIcon.setImageResource(iconId);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setInfo(String info) {
        tvInfo.setText(info);
    }

    public String getInfo() {
        return tvInfo.getText().toString();
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setArrowVisible(int visible) {
        ivArrow.setVisibility(visible);
    }
}
