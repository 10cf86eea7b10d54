/*
 * Shows the users returned by the server, one row per UserRespData, with nickname, role line and
 * round avatar. The role format string depends on whether the admin flag equals 1. The row whose
 * uid matches the logged-in user from LoginManage gets a suffix on its nickname.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.bean.UserRespData;

import java.util.ArrayList;

public class UserListAdapter extends BaseQuickAdapter<UserRespData, QuickViewHolder> {

    public UserListAdapter(Context context, ArrayList<UserRespData> datas) {
        super(datas);

    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, UserRespData userRespData) {
        UserRespData userInfoData = userRespData;
        String roleFormat;
        // Only the exact value 1 picks the admin format; every other value uses the plain role
        // format. The chosen format is later filled with the username.
        if (userInfoData.getAdmin() == 1) {
            roleFormat = getContext().getString(R.string.user_format_admin_role);
        } else {
            roleFormat = getContext().getString(R.string.user_format_role);
        }
        String nickName = userInfoData.getUser().getNickname();
        // Compares the uid from LoginManage's user info with this row's uid, so the suffix marks
        // the signed-in account.
        if (LoginManage.getInstance().getUserInfo().getUid().equals(userInfoData.getUid())) {
            nickName += " (我)";
        }
        holder.setText(R.id.tv_nickname, nickName);

        holder.setText(R.id.tv_username, String.format(roleFormat, userInfoData.getUser().getUsername()));

        ImageView avatar = (ImageView) holder.getView(R.id.iv_user_avatar);
        // The avatar is cropped to a circle. DiskCacheStrategy.DATA caches the downloaded source
        // data rather than the transformed bitmap. If the load fails, the default avatar is shown.
        Glide.with(getContext()).load(userInfoData.getUser().getAvatar()).
                apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .error(R.drawable.icon_avatar_default).into(avatar);

    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, @NonNull ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_user_info, parent);
    }

}
