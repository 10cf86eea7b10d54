/*
 * Adds even gutters between the cells of a RecyclerView grid and around its outer edge. The layout
 * manager must be a GridLayoutManager and each item must carry its LayoutParams, because both are
 * cast without a check.
 */
package com.valmevan.lestorage.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int leftRight;
    private int topBottom;

    public SpacesItemDecoration(int leftRight, int topBottom) {
        this.leftRight = leftRight;
        this.topBottom = topBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        int pos = parent.getChildAdapterPosition(view);

        int spanCount = layoutManager.getSpanCount();
        int orientation = layoutManager.getOrientation();

        // Only items in the first span group get a leading gap, while every item gets a trailing
        // one, so each gap between rows is topBottom wide rather than doubled.
        if (orientation == GridLayoutManager.VERTICAL) {
            //竖直滚动

            if (layoutManager.getSpanSizeLookup().getSpanGroupIndex(pos, spanCount) == 0) {
                //添加首行top
                outRect.top = topBottom;
            }

            //添加底部
            outRect.bottom = topBottom;

            // Cells that share a row split leftRight*(spanCount+1) between them, so each gutter
            // comes out leftRight wide. E.g. spanCount 3 and leftRight 30: span index 0 gets left
            // 30 and right 10, index 1 gets 20 and 20, index 2 gets 10 and 30, which gives 30 at
            // both edges and 10+20 between cells.
            if (lp.getSpanSize() == spanCount) {
                //占满一行，则左右无需切分
                outRect.left = leftRight;
                outRect.right = leftRight;
            } else {
                //左右切分
                outRect.left = (int) (leftRight * ((float) (spanCount - lp.getSpanIndex()) / spanCount));
                outRect.right = (int) ((float) leftRight * (spanCount + 1) / spanCount - outRect.left);
            }
        } else {
            //水平滚动

            if (layoutManager.getSpanSizeLookup().getSpanGroupIndex(pos, spanCount) == 0) {
                //添加首行left
                outRect.left = leftRight;
            }

            //添加右部
            outRect.right = leftRight;

            // Same scheme with the axes swapped, so leftRight separates the span groups and
            // topBottom is split across the spans.
            if (lp.getSpanSize() == spanCount) {
                //占满一列，则上下无需切分
                outRect.top = topBottom;
                outRect.bottom = topBottom;
            } else {
                //上下切分
                outRect.top = (int) (topBottom * ((float) (spanCount - lp.getSpanIndex()) / spanCount));
                outRect.bottom = (int) ((float) topBottom * (spanCount + 1) / spanCount - outRect.top);
            }
        }
    }

}
