/*
 * Lists groups of redundant files, and each group row holds a nested vertical list driven by a
 * fresh RedundantItemAdapter over that group's files. The same selection list object is handed to
 * every child adapter, so all groups read one shared selection. Clicks inside the nested lists
 * reach one outer listener with a type code: 0 for the selection mark, 1 for the end icon and 2
 * for the row itself. A ConcatAdapter field records the child adapters, swapping out the one
 * previously attached to a recycled row.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.RedundantItem;

import java.util.ArrayList;
import java.util.List;

public class RedunGroupAdapter extends BaseQuickAdapter<RedundantItem, QuickViewHolder> {

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * The empty initial list is replaced by the constructor argument, which is kept by reference
     * and passed to each child adapter.
     */
    private ArrayList<OneOSFile> mSelectList = new ArrayList<>();

    private ConcatAdapter concatAdapter = new ConcatAdapter();

    public RedunGroupAdapter(Context context, List<RedundantItem> menus,
                             ArrayList<OneOSFile> selectList) {
        super(menus);
        mContext = context;
        mSelectList = selectList;
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int i, RedundantItem redundantItem) {

        // A new child adapter is built on every bind, including rebinds of recycled rows.
        RedundantItemAdapter adapter = new RedundantItemAdapter(mContext, redundantItem.getFiles(), mSelectList);
        RecyclerView previousView = holder.getView(R.id.recycler_view_files);
        // The adapter still attached to the recycled nested list is removed before the new one is
        // added, so the concat holds one child per bound row instead of growing with every rebind.
        if (previousView.getAdapter() != null) {
            concatAdapter.removeAdapter(previousView.getAdapter());
        }
        concatAdapter.addAdapter(adapter);
        adapter.addOnItemChildClickListener(R.id.img_select, new OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                if (mOnItemClickListener != null) {
                    // The position is relative to the child list, so getItem returns the file
                    // within this group.
                    mOnItemClickListener.onItemClick(0, adapter.getItem(position));
                }
            }
        });

        adapter.addOnItemChildClickListener(R.id.img_end, new OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(1, adapter.getItem(position));
                }
            }
        });

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
            @Override
            public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(2, adapter.getItem(position));
                }
            }
        });


        RecyclerView recyclerView = holder.getView(R.id.recycler_view_files);
        // The nested list gets a new vertical layout manager and the new child adapter on each
        // bind, replacing whatever the recycled view held.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_redun_group, viewGroup);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Receives the type code (0 select mark, 1 end icon, 2 row) and the clicked file.
     */
    public interface OnItemClickListener {
        void onItemClick(int type, OneOSFile oneOSFile);
    }
}
