/*
 * Shows chat audio items as rows that display only the name of each item's file, using the
 * item_chat_audio_info layout. The context passed to the constructor is not kept.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.ChatAudioItem;

import java.util.ArrayList;

public class ChatAudioListAdapter extends BaseQuickAdapter<ChatAudioItem, QuickViewHolder> {

    public ChatAudioListAdapter(Context context, ArrayList<ChatAudioItem> data) {
        super(data);
    }


    @Override
    protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, ChatAudioItem audioItem) {
        TextView tvFileName = quickViewHolder.getView(R.id.tv_filename);
        // Only the file name is shown, not its path, so two files with the same name in different
        // folders look identical.
        tvFileName.setText(audioItem.getFile().getName());
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_chat_audio_info, viewGroup);
    }
}
