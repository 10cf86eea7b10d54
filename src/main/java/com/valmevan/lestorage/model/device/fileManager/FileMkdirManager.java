/*
 * Creates a folder inside a device directory from a name the user types. manage opens an input
 * dialog showing the current path and validates the name. Only a valid name reaches mkdir, after
 * which the dialog is dismissed. mkdir sends the joined path to the device and shows a loading
 * indicator while the request runs. It reports MKDIR with a success flag and error text to the
 * callback, and every callback use is null-checked, so a null callback is allowed.
 */
package com.valmevan.lestorage.model.device.fileManager;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建目录
 */
public class FileMkdirManager {
    private static final String TAG = "FileMkdirManager";
    private BaseActivity mActivity;
    private OnManageCallback callback;

    public FileMkdirManager(BaseActivity mActivity, OnManageCallback callback) {
        this.mActivity = mActivity;
        this.callback = callback;
    }

    /**
     * 创建文件夹
     */
    public void manage(String currentPath) {

        // The dialog content shows the target directory formatted by FileUtils.formatPath, so the
        // user sees where the folder will be created.
        new LenovoDialog.Builder(mActivity).title(R.string.file_manage_mkdir).positive(R.string.confirm)
                .negative(R.string.cancel).content(FileUtils.formatPath(currentPath)).contentGravity(DialogGravity.LEFT)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .input(mActivity.getResources().getString(R.string.hint_new_folder), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // Trimmed first, so "  docs  " becomes "docs", and a name made only of
                        // spaces becomes empty and is rejected just below.
                        String name = input.toString().trim(); // 输入的文件名字
                        if (name.length() == 0) {
                            ToastHelper.showToast("文件名禁止全部都是空格!");
                            return;
                        }
                        // A leading dot is refused, as in ".cache". A dot elsewhere, as in "v1.2",
                        // passes.
                        if (name.charAt(0) == '.') {
                            ToastHelper.showToast("文件名禁止以.字符开头!");
                            return;
                        }
                        char[] chars = name.toCharArray();
                        for (char c : chars) {
                            // Each character is checked against / | \ : * ? " < >, and the first
                            // hit rejects the name; for example, "a:b" fails on ':'. Every
                            // rejection returns before dialog.dismiss(), so an invalid name never
                            // reaches mkdir.
                            if ("/|\\:*?\"<>".contains(String.valueOf(c))) {
                                ToastHelper.showToast("文件名不能包含特殊字符|\\/:*?\"<>");
                                return;
                            }
                        }
                        Log.d(TAG, "MkDir: " + currentPath + ", Name: " + name);
                        // mkdir only starts the asynchronous request, so the dismiss that follows
                        // is not held up by the network.
                        mkdir(currentPath, name);
                        dialog.dismiss();
                    }
                }).show();
    }

    private void mkdir(String currentPath, String name) {
        mActivity.showLoading(R.string.creating_folder);
        Map<String, Object> map = new HashMap<>();
        // No separator is inserted, so a currentPath of "/docs/" and a name "new" give
        // "/docs/new".
        map.put("path", currentPath + name);
        // overwrite is sent as 1 on every folder creation.
        map.put("overwrite", 1);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        mActivity.compositeDisposable.add(deviceAPI.mkdir(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mActivity.dismissLoading();
                })
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse resp) throws Throwable {
                        // On success, the callback runs before the success toast. On a non-zero
                        // code, the mapped message is both toasted and handed to the callback.
                        if (resp.getCode() == 0) {
                            if (callback != null) {
                                callback.onComplete(FileManageAction.MKDIR, true, "");
                            }
                            ToastHelper.showToast(R.string.create_folder_success);
                        } else {
                            String error = HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg());
                            ToastHelper.showToast(error);
                            if (callback != null) {
                                callback.onComplete(FileManageAction.MKDIR, false, error);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        if (callback != null) {
                            // The callback gets the raw exception message, while the toast shows
                            // the text mapped by HttpErrorNo.
                            callback.onComplete(FileManageAction.MKDIR, false, throwable.getMessage());
                        }
                    }
                }));
    }
}
