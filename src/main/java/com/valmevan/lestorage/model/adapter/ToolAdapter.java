/*
 * Lists tools with a name and icon looked up from each tool's type, plus a corner badge used while
 * editing which tools are chosen. The displayed items live in the base adapter's own list.
 * toolInfos is the caller's list of chosen tools and is used only for badge decisions. The two
 * setters store flags without refreshing, so the caller must trigger a rebind.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.ModuleTypeInfo;
import com.valmevan.lestorage.model.device.bean.ToolInfo;

import java.util.ArrayList;

/*
工具箱适配器
*/
public class ToolAdapter extends BaseQuickAdapter<ToolInfo, QuickViewHolder> {

    private boolean isSelectMode = false;
    private boolean isAllView = false;
    /**
     * Chosen tools, matched against displayed items with equals through contains; it may differ
     * from the items being shown.
     */
    private ArrayList<ToolInfo> toolInfos;

    public ToolAdapter(ArrayList<ToolInfo> toolInfos) {
        this.toolInfos = toolInfos;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }

    public void setAllView(boolean allView) {
        isAllView = allView;
    }


    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, ToolInfo item) {
        holder.setText(R.id.tv_name, ModuleTypeInfo.getToolName(item.getType()));
        holder.setImageResource(R.id.img_icon, ModuleTypeInfo.getToolIcon(item.getType()));
        ImageView imgTopRight = holder.getView(R.id.img_top_right);
        if (isSelectMode && toolInfos != null) {
            boolean containInTools = toolInfos.contains(item);
            // All-tools view: the badge shows only on tools not yet chosen, and only while fewer
            // than 4 are chosen. Example: with 3 chosen, an unchosen tool shows the badge; with 4
            // chosen, none do.
            if (isAllView) {
                if (containInTools || toolInfos.size() == 4) {
                    imgTopRight.setVisibility(View.GONE);
                } else {
                    imgTopRight.setVisibility(View.VISIBLE);
                }
            } else {
                // Chosen-tools view: once a single tool remains, its badge is hidden. With two or
                // more, every row shows one.
                if (toolInfos.size() == 1) {
                    imgTopRight.setVisibility(View.GONE);
                } else {
                    imgTopRight.setVisibility(View.VISIBLE);
                }
            }
            // The selected state marks chosen tools so the badge drawable can differ between
            // chosen and unchosen.
            imgTopRight.setSelected(containInTools);
        } else {
            // Outside select mode, or with a null chosen list, the badge is always hidden.
            imgTopRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_view_tool, parent);
    }
}
