/*
 * Fetches the attributes of one device file and shows them in a dialog. manage sends the file's
 * path to getAttr on an IO thread and handles the reply on the main thread. A successful payload
 * goes to showAttrInfoDialog, and a non-zero code or a thrown error becomes a toast. The
 * subscription is added to the activity's compositeDisposable, so it is disposed together with the
 * activity's other subscriptions.
 */
package com.valmevan.lestorage.model.device.fileManager;

import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileAttrResp;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.dialog.FileAttrDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class FileAttrManager {
    private static final String TAG = "FileAttrManager";
    private OnManageCallback callback;
    private BaseActivity mActivity;


    public FileAttrManager(BaseActivity activity, OnManageCallback callback) {
        this.mActivity = activity;
        this.callback = callback;
    }

    public void manage(OneOSFile item) {
        Map<String, Object> map = new HashMap<>();
        map.put("path", item.getPath());
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The request runs on Schedulers.io() and the reply is observed on the Android main
        // thread, because both the dialog and the toast touch the UI.
        mActivity.compositeDisposable.add(deviceAPI.getAttr(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<FileAttrResp>>() {
                    @Override
                    public void accept(BaseResponse<FileAttrResp> resp) throws Throwable {
                        // Only code 0 counts as success. For any other code, HttpErrorNo turns the
                        // code and the server message into the toast text.
                        if (resp.getCode() == 0) {
                            showAttrInfoDialog(resp.getData());
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    }
                }));
    }

    /**
     * Builds a FileAttrDialog on the activity and shows it at once. It is reached only from the
     * main-thread consumer above.
     */
    private void showAttrInfoDialog(FileAttrResp data) {
        FileAttrDialog dialog = new FileAttrDialog(mActivity, data);
        dialog.show();
    }
}
