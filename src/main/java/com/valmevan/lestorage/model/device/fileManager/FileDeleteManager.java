/*
 * Deletes a selection of device files once the user confirms. manage rejects an empty selection
 * with a toast, remembers the requested action, copies the list and opens a confirmation dialog
 * whose positive button calls delete. delete sends every path in one request with a shift flag and
 * shows a loading indicator until the request ends. It reports the outcome to the callback under
 * the same action, so a DELETE_SHIFT request is reported as DELETE_SHIFT.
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
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileDeleteManager {
    private static final String TAG = "FileDeleteManager";
    private BaseActivity mActivity;
    /**
     * Set on each manage call and read later by delete and its consumers, so it holds whichever
     * action the most recent manage call stored.
     */
    private FileManageAction action;
    private OnManageCallback callback;

    public FileDeleteManager(BaseActivity mActivity, OnManageCallback callback) {
        this.mActivity = mActivity;
        this.callback = callback;
    }

    public void manage(FileManageAction action, ArrayList<OneOSFile> selectedList) {
        if (EmptyUtils.isEmpty(selectedList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        this.action = action;
        // DELETE_SHIFT gets its own dialog title, and every other action uses the ordinary delete
        // prompt.
        int tipResId = (action == FileManageAction.DELETE_SHIFT) ? R.string.title_shift_delete : R.string.tip_delete_file_sure;
        // The copy means changes the caller makes to its selection while the dialog is open do not
        // alter what gets deleted.
        ArrayList<OneOSFile> finalSelectedList = new ArrayList<>(selectedList);
        new LenovoDialog.Builder(mActivity).title(tipResId).contentGravity(DialogGravity.LEFT)
                .positive(R.string.sure_delete_file).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        delete(finalSelectedList);
                    }
                })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 删除文件或文件夹
     */
    private void delete(ArrayList<OneOSFile> selectedList) {
        mActivity.showLoading(R.string.delete_start);

        Map<String, Object> map = new HashMap<>();
        // All selected files go into a single request as one path array, so success or failure is
        // reported once for the whole batch.
        map.put("path", FileUtils.genPathArray(selectedList));
        // Sent as 1 only for DELETE_SHIFT and 0 otherwise, matching the title chosen in manage.
        map.put("shift", (action == FileManageAction.DELETE_SHIFT) ? 1 : 0);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        mActivity.compositeDisposable.add(deviceAPI.delete(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mActivity.dismissLoading();
                })
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse resp) throws Throwable {
                        // Success shows no toast here; only the callback learns of it, with an
                        // empty message. On failure, the same mapped error text is both toasted
                        // and passed to the callback.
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
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        // The callback receives the raw exception message, not the mapped text
                        // shown in the toast.
                        callback.onComplete(action, false, throwable.getMessage());
                    }
                }));
    }
}
