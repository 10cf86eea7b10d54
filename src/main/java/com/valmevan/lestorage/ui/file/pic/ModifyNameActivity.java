/*
 * Lets the user rename a person record. The activity reads the person's cid, current name and
 * avatar path from the launching intent, shows the avatar as a round thumbnail and fills in the
 * name field. Tapping the title bar's right-hand action checks the typed text and sends it with
 * the cid to the device's rename call. On a zero response code it returns the new name to the
 * caller with RESULT_OK and closes; on any other code it shows an error toast and stays open.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.glide.EliCacheGlideUrl;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.ClearEditText;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

// 修改姓名
public class ModifyNameActivity extends BaseActivity {
    private ClearEditText editText;
    /**
     * These three fields come from the launching intent's extras and stay null if the extras are
     * absent. cid identifies the person in the rename request, and avatar is the path passed to
     * the thumbnail URL builder.
     */
    private String cid;
    private String name;
    private String avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_person_name);
        ImmersionBar.with(this)
                .statusBarColor(R.color.bg_f9f9f9)
                .init();
        // The extras are read before initView because initView and showAvatar rely on name and
        // avatar already being set.
        Intent intent = getIntent();
        if (intent != null) {
            cid = intent.getStringExtra("cid");
            name = intent.getStringExtra("name");
            avatar = intent.getStringExtra("avatar");
        }
        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.file_manage_rename);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvRight(R.string.complete);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        editText = $(R.id.edit_nickname);
        // The label shown for an unnamed person is not copied into the field, so the user starts
        // from an empty box instead of having to delete that text.
        if (!getString(R.string.unknown_person).equals(name)) {
            editText.setText(name);
        }
        mTitleLayout.setTvRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns the field's Editable into a plain String for checking and
                // for the request map.
                String newName = String.valueOf(editText.getText());
                modifyName(newName);
            }
        });
        showAvatar();
    }

    private void showAvatar() {
        ImageView imageView = $(R.id.iv_avatar);
        // The thumbnail URL combines the device address, the current login session and the avatar
        // path, so it depends on an active login.
        String url = DeviceURLs.getSmartThumbnailUrl(
                LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(),
                avatar);
        // An exception thrown while starting the Glide load is only printed and leaves the image
        // view as it was. A failed load later shows the gray error color, and
        // DiskCacheStrategy.ALL keeps both the fetched image and its circle-cropped result on
        // disk.
        try {
            Glide.with(this)
                    .load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions()
                            .bitmapTransform(new CircleCrop())
                            .placeholder(R.color.bg_gray)
                            .error(R.color.bg_gray)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void modifyName(String newName) {
        // Blank input is ignored without a toast.
        if (EmptyUtils.isEmpty(newName)) {
            return;
        }
        // Accepts 1 to 10 characters, each an ASCII letter, a digit or a CJK ideograph in U+4E00
        // to U+9FA5. For example, "Anna2" passes, "Anna Lee" fails on the space, and an 11-letter
        // name fails on length.
        if (!newName.matches("^[a-zA-Z0-9\u4E00-\u9FA5]{1,10}$")) {
            ToastHelper.showToast(R.string.smart_person_input_name_desc);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", newName);
        map.put("cid", cid);
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The request runs on the IO scheduler and its result comes back on the main thread, where
        // the toasts and finish run. The subscription goes into compositeDisposable, which belongs
        // to the base class.
        compositeDisposable.add(retrofit.renamePerson(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // Only code 0 counts as success; HttpErrorNo builds the message for any other
                    // code from that code and the server's text.
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.rename_file_success);
                        Intent intent = new Intent();
                        // The caller reads the accepted name from the "newName" extra.
                        intent.putExtra("newName", newName);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> {
                    // Network or parsing failures also only show a toast, leaving the typed text
                    // in place for another try.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

}
