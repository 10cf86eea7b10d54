/*
 * A reusable title bar that inflates one layout into itself and offers setters for the text,
 * icons, visibility and click handlers of its child views. It can show three kinds of header by
 * toggling visibility: a normal navigation bar, a multi-select bar and a two-tab switch title. The
 * multi-select bar keeps the total and selected counts in fields written by updateSelectCount(int,
 * int) and read by the select-all tap, so callers must push fresh counts before the user taps.
 * Cancel, select and switch events go to listener fields that may be null, and each use of them
 * checks for null first.
 */
package com.valmevan.lestorage.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.valmevan.lestorage.R;

/**
 * All child views are looked up once during construction, so any setter can be called as soon as
 * the view exists.
 */
public class TitleLayout extends RelativeLayout {

    private Context context;
    private LinearLayout layoutBack;
    private ImageView imgBack, imgSearch, imgSetting, imgTrans;
    private TextView tvLeft, tvTitle, tvSubtitle, tvRight;
    private RelativeLayout layoutTitle, layoutSelect;
    private TextView tvSelectCancel, tvSelectCount, tvSelectAll;
    private ImageView imgTitleRight;


    private LinearLayout layoutDefaultTitle, layoutSwitchTitle;
    private TextView tvSwitchLeft, tvSwitchRight, tvLine;

    /**
     * Cached counts from the last updateSelectCount(int, int); both start at 0, so a select-all
     * tap before any update compares 0 with 0 and asks the listener to clear the selection.
     */
    private int totalCount = 0;
    private int selectCount = 0;


    /**
     * onCancel comes from the cancel text and from the back area until another back handler is
     * set; onSelect carries true to select all or false to clear.
     */
    public interface OnSelectListener {
        void onCancel();

        void onSelect(boolean isChecked);
    }

    private OnSelectListener onSelectListener;


    public TitleLayout(Context context) {
        this(context, null);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Kept for init and for the setters that load strings and colours from resources.
        this.context = context;
        init();
    }


    /**
     * Order matters: inflating with this view as the parent adds the layout's views as children,
     * findViewById only finds them afterwards, and the listeners need the bound views.
     */
    private void init() {
        LayoutInflater.from(context).inflate(R.layout.layout_title, this);
        bindViews();
        setListener();
    }

    private void bindViews() {
        layoutBack = findViewById(R.id.layout_back);
        imgBack = findViewById(R.id.img_back);
        imgSearch = findViewById(R.id.img_search);
        imgSetting = findViewById(R.id.img_setting);
        imgTrans = findViewById(R.id.img_trans);

        tvLeft = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvRight = findViewById(R.id.tv_right);

        layoutTitle = findViewById(R.id.layout_nav_title);
        layoutSelect = findViewById(R.id.layout_select);
        tvSelectCancel = findViewById(R.id.tv_select_cancel);
        tvSelectCount = findViewById(R.id.tv_select_count);
        tvSelectAll = findViewById(R.id.tv_select_all);

        imgTitleRight = findViewById(R.id.iv_title_right);

        layoutDefaultTitle = findViewById(R.id.layout_default_title);
        layoutSwitchTitle = findViewById(R.id.layout_switch_title);
        tvSwitchLeft = findViewById(R.id.tv_switch_left);
        tvSwitchRight = findViewById(R.id.tv_switch_right);
        tvLine = findViewById(R.id.tv_line);

    }

    private void setListener() {
        // Cancel and back both report through the same onCancel callback.
        tvSelectCancel.setOnClickListener(view -> {
            if (onSelectListener != null) {
                onSelectListener.onCancel();
            }
        });

        tvSelectAll.setOnClickListener(view -> {
            // Asks to select all when not everything is selected, otherwise to clear: 3 of 10
            // gives true, 10 of 10 gives false. The cached counts stay as they are until
            // updateSelectCount(int, int) is called again.
            handleSelectAction(totalCount != selectCount);
        });

        // A view holds one click listener, so setOnClickBack or setOnBackListener replaces this
        // default handler.
        layoutBack.setOnClickListener(view -> {
            if (onSelectListener != null) {
                onSelectListener.onCancel();
            }
        });
    }

    private void handleSelectAction(boolean isChecked) {
        if (onSelectListener != null) {
            onSelectListener.onSelect(isChecked);
        }
    }

    /**
     * 设置背景颜色
     */
    public void setNavBackground(int color) {
        layoutTitle.setBackgroundColor(color);
    }

    /**
     * 设置标题
     */
    public void setTitle(int title) {
        setTitle(context.getString(title));
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 设置多选标题 几项选中
     *
     * @param count 选中个数
     */
    public void setTitleCount(int count) {
        // The title_select_count format string receives the count, and the right text is enabled
        // or dimmed to match.
        tvTitle.setText(String.format(context.getString(R.string.title_select_count), count));
        updateTvRight(count);
    }

    /**
     * 根据是否选中设置右边按钮是否可用
     */
    public void updateTvRight(int selectCount) {
        // Zero or negative counts make the right text unclickable and half transparent; any
        // positive count restores full opacity.
        tvRight.setClickable(selectCount > 0);
        tvRight.setAlpha(selectCount > 0 ? 1 : 0.5f);
    }

    /**
     * 设置副标题
     */
    public void setSubtitle(int subtitle) {
        setSubtitle(context.getString(subtitle));

    }

    public void setSubtitle(String subtitle) {
        // Setting text also shows the subtitle; hide it again with setSubtitleVisibility.
        tvSubtitle.setText(subtitle);
        tvSubtitle.setVisibility(VISIBLE);
    }

    /**
     * 设置副标题颜色
     */
    public void setSubtitleColor(int color) {
        tvSubtitle.setTextColor(color);
    }

    /**
     * 设置右边文本
     */
    public void setTvRight(String text) {
        tvRight.setText(text);
    }

    public void setTvRight(int textRes) {
        tvRight.setText(context.getString(textRes));
    }

    public void setTvRightVisibility(int visibility) {
        tvRight.setVisibility(visibility);
    }

    public void setSubtitleVisibility(int visibility) {
        tvSubtitle.setVisibility(visibility);
    }

    /**
     * 设置返回
     */
    public void setImgBackVisibility(int visibility) {
        imgBack.setVisibility(visibility);
    }

    public void setImgBack(int imgRes) {
        imgBack.setImageResource(imgRes);
    }

    /**
     * showBackImg and showTvLeft are opposites: each shows one of the back icon and the left text
     * and hides the other.
     */
    public void showBackImg() {
        imgBack.setVisibility(View.VISIBLE);
        tvLeft.setVisibility(View.GONE);
    }

    public void showTvLeft() {
        imgBack.setVisibility(View.GONE);
        tvLeft.setVisibility(View.VISIBLE);
    }

    public void setTvLeft(String text) {
        tvLeft.setText(text);
    }

    public void setTvLeft(int textRes) {
        tvLeft.setText(context.getString(textRes));
    }

    public void setTvLeftVisibility(int visibility) {
        tvLeft.setVisibility(visibility);
    }

    public void setOnClickBack(final Activity activity) {
        // A null activity leaves the current back handler in place; otherwise a tap finishes the
        // activity and onCancel is no longer sent from the back area.
        if (activity != null) {
            layoutBack.setOnClickListener(view -> activity.finish());
        }
    }

    public void setOnBackListener(OnClickListener clickListener) {
        // Replaces whatever handler the back area had, including the default onCancel one.
        layoutBack.setOnClickListener(clickListener);
    }

    public void setTvRightIsClick(boolean isClick) {
        tvRight.setClickable(isClick);
        tvRight.setAlpha(isClick ? 1 : 0.5f);
    }

    public void setTvRightClickListener(OnClickListener clickListener) {
        // Setting a click listener makes the view clickable again, so call setTvRightIsClick or
        // updateTvRight afterwards to keep it disabled.
        tvRight.setOnClickListener(clickListener);
    }

    /**
     * 设置设置按钮
     */
    public void setSettingImg(int imgRes) {
        imgSetting.setImageResource(imgRes);
    }

    public void setSettingImgVisibility(int visibility) {
        imgSetting.setVisibility(visibility);
    }

    public void setSettingImgClickListener(OnClickListener clickListener) {
        imgSetting.setOnClickListener(clickListener);
    }

    /**
     * 设置导航按钮
     */
    public void setTransImg(int imgRes) {
        imgTrans.setImageResource(imgRes);
    }

    public void setTransImgVisibility(int visibility) {
        imgTrans.setVisibility(visibility);
    }

    public void setTransImgClickListener(OnClickListener clickListener) {
        imgTrans.setOnClickListener(clickListener);
    }

    /**
     * 设置搜索
     */
    public void setSearchImg(int imgRes) {
        imgSearch.setImageResource(imgRes);
    }

    public void setSearchImgVisibility(int visibility) {
        imgSearch.setVisibility(visibility);
    }

    public void setSearchImgClickListener(OnClickListener clickListener) {
        imgSearch.setOnClickListener(clickListener);
    }


    /**
     * 设置右箭头图标显示状态
     */
    public void setImgTitleRightVisible(int visibility) {
        imgTitleRight.setVisibility(visibility);
    }

    public void setImgTitleRightRes(int imgRes) {
        imgTitleRight.setImageResource(imgRes);
    }

    public void setArrButtonClickListener(OnClickListener listener) {
        imgTitleRight.setOnClickListener(listener);
    }

    /**
     * 设置下划线
     */
    public void setTvLineVisibility(int visibility) {
        tvLine.setVisibility(visibility);
    }

    /*---------------------------------多选模式相关 开始-------------------------------------*/

    /**
     * 切换 导航标题和 多选标题
     */
    public void showSelectLayout(boolean isSelectMode) {
        // Exactly one of the navigation bar and the select bar is visible; setNavBackground
        // colours only the navigation bar.
        layoutTitle.setVisibility(isSelectMode ? GONE : VISIBLE);
        layoutSelect.setVisibility(isSelectMode ? VISIBLE : GONE);
    }


    /**
     * 设置选中数量
     */
    public void updateSelectCount(int selectCount) {
        // Only the count text changes here; the cached counts are untouched, so the select-all
        // label and tap still use the last values passed to updateSelectCount(int, int).
        tvSelectCount.setText(String.format(context.getString(R.string.title_select_count), selectCount));

    }

    /**
     * 设置是否有项目被选中 和总数量
     * 全选
     * <p>
     * 取消全选
     */
    public void updateSelectCount(int totalCount, int selectCount) {

        this.totalCount = totalCount;
        this.selectCount = selectCount;

        // 3 of 10 shows the select-all label and 10 of 10 the cancel-all label; an empty list, 0
        // of 0, also shows cancel-all.
        if (totalCount != selectCount) {
            tvSelectAll.setText(R.string.select_all);
        } else {
            tvSelectAll.setText(R.string.cancel_all);
        }

        // A negative count is shown as 0, though the cached field keeps the negative value.
        if (selectCount <= 0) {
            tvSelectCount.setText(String.format(getResources().getString(R.string.title_select_count), 0));
        } else {
            tvSelectCount.setText(String.format(getResources().getString(R.string.title_select_count), selectCount));
        }
    }


    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /*---------------------------------多选模式相关  结束-------------------------------------*/

    /*---------------------------------切换View模式相关 开始-------------------------------------*/


    public interface OnSwitchListener {
        void onSwitch(boolean isRightView);
    }

    private OnSwitchListener onSwitchListener;

    /**
     * 显示左右切换标题
     */
    public void showSwitchTitle(String leftTitle, String rightTitle) {

        // Each call registers the tab listeners again; no tab is highlighted here, so until the
        // first tap the tabs look as the inflated layout gives them.
        tvSwitchLeft.setText(leftTitle);
        tvSwitchRight.setText(rightTitle);

        layoutDefaultTitle.setVisibility(GONE);
        layoutSwitchTitle.setVisibility(VISIBLE);

        tvSwitchRight.setOnClickListener(view -> {
            updateSwitchState(true);
        });

        tvSwitchLeft.setOnClickListener(view -> {
            updateSwitchState(false);
        });
    }

    /**
     * 更新切换状态
     */
    private void updateSwitchState(boolean isRight) {

        // The tapped tab gets the selected background and the other a transparent one; the text
        // colours then swap between black for the chosen tab and text_deputy for the other.
        if (isRight) {
            tvSwitchRight.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.background_title_selected, context.getTheme()));
            tvSwitchLeft.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            tvSwitchLeft.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.background_title_selected, context.getTheme()));
            tvSwitchRight.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }
        tvSwitchLeft.setTextColor(ContextCompat.getColor(context, isRight ? R.color.text_deputy : R.color.black));
        tvSwitchRight.setTextColor(ContextCompat.getColor(context, isRight ? R.color.black : R.color.text_deputy));

        // The callback fires on every tap, even when the tab that is already chosen is tapped
        // again.
        if (onSwitchListener != null) {
            onSwitchListener.onSwitch(isRight);
        }
    }


    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    /*---------------------------------切换View模式相关 结束-------------------------------------*/


}
