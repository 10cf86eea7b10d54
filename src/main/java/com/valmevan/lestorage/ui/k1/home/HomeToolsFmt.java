/*
 * Home-screen card that shows the tool entries held by LoginManage in a non-scrolling four-column
 * grid, with a link to ToolActivity. onCreateView builds the grid and the adapter over toolList.
 * Each onResume refills toolList from LoginManage and redraws it. Tapping a cell opens that tool
 * by its type through ToolUtils. newInstance hands out one shared fragment unless a host already
 * holds it.
 */
package com.valmevan.lestorage.ui.k1.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.ToolAdapter;
import com.valmevan.lestorage.model.device.bean.ToolInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.tool.ToolActivity;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.ToolUtils;

import java.util.ArrayList;

public class HomeToolsFmt extends BaseFragment {
    /**
     * Shared by every newInstance call while no host holds it.
     */
    private static HomeToolsFmt instance = null;
    private final String TAG = HomeToolsFmt.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private ToolAdapter toolAdapter;

    private final ArrayList<ToolInfo> toolList = new ArrayList<>();

    /**
     * Number of grid columns; the decoration also uses it to find the first-row cells.
     */
    private int spanCount = 4;

    /**
     * Returns the same fragment on every call after the first, or a new one while a host still
     * holds it (a new main screen built before the old one is destroyed).
     */
    public static HomeToolsFmt newInstance() {
        if (instance == null || instance.isAdded()) {
            instance = new HomeToolsFmt();
        }

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_card_tools, container, false);

        // initView must run first, because initAdapter sets the adapter on the RecyclerView that
        // initView looks up.
        initView(view);
        initAdapter();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so changes stored in LoginManage show when the user comes back;
        // onCreateView has already created toolAdapter by then.
        initData();
    }

    private void initView(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        // Scrolling is turned off in both directions, so the grid never scrolls on its own.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, spanCount) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Cells from the second row on get a 10dp top gap: with 4 columns, positions 0 to
                // 3 get 0 and position 4 onward get 10dp.
                outRect.top = ScreenUtils.dpToPx(parent.getChildPosition(view) > spanCount - 1 ? 10 : 0);
            }
        });

        LinearLayout layout_tools_all = $(view, R.id.layout_tools_all);
        layout_tools_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, ToolActivity.class));
            }
        });
    }

    private void initAdapter() {
        toolAdapter = new ToolAdapter(toolList);
        // The adapter is given toolList itself, so refilling that list in initData and notifying
        // is enough to redraw the grid.
        toolAdapter.submitList(toolList);
        toolAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<ToolInfo>() {
            @Override
            public void onClick(BaseQuickAdapter<ToolInfo, ?> adapter, View view, int position) {
                // The item is read from toolList by position; this matches the adapter because
                // both use the same list.
                ToolInfo item = toolList.get(position);
                ToolUtils.openApp(mActivity, item.getType());
            }
        });

        mRecyclerView.setAdapter(toolAdapter);
    }

    private void initData() {
        ArrayList<ToolInfo> tools = LoginManage.getInstance().getToolList();
        // If LoginManage returns null, the tools already shown are kept, though the adapter is
        // still notified.
        if (tools != null) {
            toolList.clear();
            toolList.addAll(tools);
        }

        toolAdapter.notifyDataSetChanged();
    }
}
