/*
 * Removes selected pictures from a person or scene group on the device after the user confirms.
 * The constructor fixes the group id and whether the group is a person. manage copies the
 * selection, stores the action and shows a confirmation dialog. On confirmation, removePersonPic
 * sends the group id and the files' ids in one request to the person or scene endpoint. It keeps a
 * loading indicator up until the request ends and reports the stored action and outcome to the
 * callback.
 */
package com.valmevan.lestorage.model.device.fileManager;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileRemoveManager {
    private static final String TAG = "FileRemoveManager";
    private BaseActivity mActivity;
    /**
     * Stored by manage and read by the consumers once the request replies, so the callback reports
     * the action of the most recent manage call.
     */
    private FileManageAction action;
    private OnManageCallback callback;
    /**
     * isPerson and cid are fixed per instance, so every removal this manager makes targets the
     * same group and endpoint kind.
     */
    private boolean isPerson;
    private String cid;

    public FileRemoveManager(BaseActivity mActivity, boolean isPerson, String cid, OnManageCallback callback) {
        this.mActivity = mActivity;
        this.callback = callback;
        this.isPerson = isPerson;
        this.cid = cid;
    }

    public void manage(FileManageAction action, ArrayList<OneOSFile> selectedList) {
        if (EmptyUtils.isEmpty(selectedList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        this.action = action;
        // Copied so that edits to the caller's selection while the dialog is open do not change
        // which pictures are removed.
        ArrayList<OneOSFile> finalSelectedList = new ArrayList<>(selectedList);
        new LenovoDialog.Builder(mActivity).title(R.string.tips).content(R.string.smart_person_remove_pic)
                .contentGravity(DialogGravity.LEFT).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        removePersonPic(finalSelectedList);
                    }
                })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void removePersonPic(ArrayList<OneOSFile> selectedList) {
        mActivity.showLoading(R.string.remove_start);
        Map<String, Object> map = new HashMap<>();
        map.put("cid", cid);
        // Pictures are identified by their ids here, built by FileUtils.genFidArray from the whole
        // selection, not by paths.
        map.put("fids", FileUtils.genFidArray(selectedList));
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // isPerson picks the endpoint. Both endpoints take the same map of cid and fids and share
        // the consumers below, and the raw Single lets either result be subscribed with the
        // BaseResponse consumer.
        Single single = isPerson ? deviceAPI.removePersonImages(map) : deviceAPI.removeSceneImages(map);
        mActivity.compositeDisposable.add(single
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mActivity.dismissLoading();
                })
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse resp) throws Throwable {
                        // Code 0 means every listed picture was accepted for removal; any other
                        // code is mapped by HttpErrorNo, toasted, and passed to the callback.
                        if (resp.getCode() == 0) {
                            callback.onComplete(action, true, "");
                        } else {
                            String error = HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg());
                            ToastHelper.showToast(error);
                            callback.onComplete(action, false, error);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // The toast shows the mapped text, while the callback receives the raw
                        // exception message.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        if (callback != null) {
                            callback.onComplete(action, false, throwable.getMessage());
                        }
                    }
                }));
    }
}
