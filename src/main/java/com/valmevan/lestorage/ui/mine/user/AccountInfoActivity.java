/*
 * Shows the signed-in user's account page and routes its rows to the screens for nickname,
 * password, account deletion, logout and avatar change. The nickname and account are shown at once
 * from the locally held user info, then refreshed from the server each time the page resumes. An
 * avatar change starts with a choice dialog and a permission check, then runs either a camera
 * capture into tempFile or a gallery pick. Both results come back through onActivityResult and go
 * to ModifyAvatarActivity as a Uri for cropping.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.RespDataUser;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.dialog.TaskManageDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener{

    private CustomItemView nicknameView;
    private CustomItemView accountView;
    private ImageView headImg;
    /**
     * Request codes matched in onActivityResult to tell a camera result from a gallery result.
     */
    private static final int REQUEST_CAPTURE = 100; // 相机拍摄标志
    private static final int REQUEST_PICK = 101; // 相册选取标志

    /**
     * File the camera writes into. It is set in gotoCamera before the camera starts and read back
     * in onActivityResult. It is saved under "temp_file" so the capture can still be found if the
     * activity is recreated while the camera is in front.
     */
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        initView();
        // On a fresh start savedInstanceState is null, so tempFile stays unset until gotoCamera
        // runs.
        String tempPath = savedInstanceState == null ? null : savedInstanceState.getString("temp_file");
        if (tempPath != null) {
            tempFile = new File(tempPath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null) {
            outState.putString("temp_file", tempFile.getAbsolutePath());
        }
    }

    /**
     * Loading here rather than in onCreate refreshes the page each time it comes back to the
     * front, including after the nickname or avatar screens it opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 显示用户信息
        initData();
    }

    /**
     * Only rows bound with this as the second argument deliver clicks to onClick. The account row
     * is display-only, with its arrow hidden.
     */
    private void initView(){

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_account);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        nicknameView = $(R.id.layout_nickname, this);
        accountView = $(R.id.layout_account_number);
        accountView.setArrowVisible(View.GONE);

        $(R.id.layout_avatar, this);
        $(R.id.layout_modify_pwd, this);
        $(R.id.layout_logout, this);
        $(R.id.layout_delete, this);

        headImg = $(R.id.iv_avatar);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored, and a result other than RESULT_OK leaves the page
        // unchanged. The camera result is found through tempFile because the capture intent wrote
        // there, while a gallery pick carries its Uri in data.
        switch (requestCode){

            case REQUEST_CAPTURE:
                if (resultCode == RESULT_OK) {
                    gotoClipActivity(Uri.fromFile(tempFile));
                }
                break;
            case REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    gotoClipActivity(data.getData());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(!ClickUtils.isNormalClick()) return;

        if(v.getId() == R.id.layout_nickname){

            // Nickname and password changes are refused with a toast in native mode. The logout
            // path treats that mode as offline.
            if(LoginManage.getInstance().getUserInfo().isNativeMode()){
                ToastHelper.showToast(R.string.offline_not_perm);
            }
            else{
                startActivity(new Intent(this, ModifyNicknameActivity.class));

            }
        }
        else if(v.getId() == R.id.layout_modify_pwd){

            if(LoginManage.getInstance().getUserInfo().isNativeMode()){
                ToastHelper.showToast(R.string.offline_not_perm);
            }
            else {
                startActivity(new Intent(this, ModifyPwdActivity.class));

            }
        }
        else if(v.getId() == R.id.layout_logout){
            doLoginOut();
        }
        else if(v.getId() == R.id.layout_delete){
            startActivity(new Intent(this, UserLogoffActivity.class));
        }
        else if (v.getId() == R.id.layout_avatar){
            showAvatarDialog();
        }
    }

    /**
     * Returns early when nobody is logged in. On code 0 the server's username replaces the account
     * text, and Glide loads the avatar URL into headImg, circle-cropped and with its source data
     * cached on disk. Other codes and errors leave the cached values showing; errors are only
     * printed.
     */
    private void initData(){
        if(!LoginManage.getInstance().isLogin()) return;
        UserInfo userInfo = LoginManage.getInstance().getUserInfo();

        // 显示用户信息
        nicknameView.setInfo(userInfo.getNickname());
        accountView.setInfo(userInfo.getAccount());

        Map<String, Object> map = new HashMap<>();
        map.put("uid", LoginManage.getInstance().getUserInfo().getUid());
        ServiceApi serverApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serverApi.getUserInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        RespDataUser response = baseResponse.getData();
                        accountView.setInfo(response.getUsername());
                        Glide.with(this)
                                .load(response.getAvatar())
                                .apply(RequestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.DATA))
                                .into(headImg);
                    }
                }, e -> e.printStackTrace()));
    }

    /**
     * In native mode it goes straight to gotoStartActivity without contacting the server.
     * Otherwise doFinally runs gotoStartActivity whether the logout call succeeds or fails, and
     * the empty consumer discards both the result and the error.
     */
    private void doLoginOut(){
        showLoading(R.string.user_logout_loading);
        // 脱机模式直接返回
        if(LoginManage.getInstance().getUserInfo().isNativeMode()){
            gotoStartActivity();
            return;
        }
        ServiceApi serverApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serverApi.logout()
                .doFinally(this::gotoStartActivity)
                .subscribe((baseResponse, t) -> {

                }));
    }

    /**
     * Index 0 is the camera entry and any other index is the gallery entry, in the order they are
     * added to taskList. If CAMERA, or MANAGE_EXTERNAL_STORAGE for the gallery, is not yet
     * granted, only a permission dialog is shown and nothing is opened.
     */
    private void showAvatarDialog(){
        ArrayList<String> taskList = new ArrayList<>();
        taskList.add(getString(R.string.user_avatar_from_camera));
        taskList.add(getString(R.string.user_avatar_from_phone));
        TaskManageDialog taskDialog = new TaskManageDialog(this, taskList);
        taskDialog.setOnItemClickListener(new TaskManageDialog.OnActionListener() {
            @Override
            public void onClick(int index) {
                if(index == 0){
                    if(!XXPermissions.isGranted(AccountInfoActivity.this, Permission.CAMERA)){
                        PermissionUtils.showCameraDenyDialog(AccountInfoActivity.this);
                    }
                    else{
                        gotoCamera();
                    }
                }
                else{
                    if(!XXPermissions.isGranted(AccountInfoActivity.this,
                            Permission.MANAGE_EXTERNAL_STORAGE)){
                        PermissionUtils.showStoragePermissionRequestDialog(AccountInfoActivity.this);
                    }
                    else{
                        gotoPhoto();
                    }
                }
            }
        });
        taskDialog.show();
    }

    private void gotoPhoto(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "请选择图片"), REQUEST_PICK);
    }

    // 拍照选取图片
    private void gotoCamera() {
        if(!LoginManage.getInstance().isLogin()){
            return;
        }

        // The download path is joined directly to the name, so a path ending in a separator and a
        // time of 12345 ms give "<path>cropped_12345.jpg".
        String fileName = LoginManage.getInstance().getUserSettings().getDownloadPath() + "cropped_"
                + System.currentTimeMillis() + ".jpg";
        tempFile = new File(fileName);
        // The camera app writes through a content Uri for the authority "<package>.fileprovider".
        // FileProvider throws unless that provider declares a path covering this file.
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * A null Uri, such as a pick result without data, is ignored.
     */
    public void gotoClipActivity(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ModifyAvatarActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }
}
