/*
 * Asks the user to confirm, then sends DeviceAPI.hiddenPerson with the cid and hidden flag fixed
 * at construction. manage stores the action and shows the dialog. Only the positive button leads
 * on to showPerson; cancel just dismisses. The request runs on the io scheduler and the result is
 * handled on the main thread. The loading indicator shown before the call is hidden in doFinally
 * on both success and error. The outcome goes to OnManageCallback together with the stored action.
 */
package com.valmevan.lestorage.model.device.fileManager;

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
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class PersonShowManager {

    private static final String TAG = PersonShowManager.class.getSimpleName();

    private BaseActivity mActivity;
    private OnManageCallback callback;
    private FileManageAction action;
    private String cid;
    private boolean hidden;

    public PersonShowManager(BaseActivity activity, boolean hidden, String cid, OnManageCallback callback) {
        this.mActivity = activity;
        this.callback = callback;
        this.hidden = hidden;
        this.cid = cid;
    }

    public void manage(FileManageAction action) {
        // Stored so the asynchronous result can be reported with the action that started it.
        this.action = action;
        new LenovoDialog.Builder(mActivity)
                .title(R.string.tips)
                .content(R.string.smart_person_remove_album)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .onPositive((LenovoDialog dialog1, DialogAction which) -> {
                    dialog1.dismiss();
                    showPerson();
                }).negative(R.string.cancel)
                .onNegative((LenovoDialog dialog12, DialogAction which) -> dialog12.dismiss())
                .show();
    }

    private void showPerson() {
        mActivity.showLoading(R.string.delete_start);
        Map<String, Object> options = new HashMap<>();
        options.put("cid", cid);
        // The server receives the flag as an integer: true becomes 1, false becomes 0.
        options.put("hidden", hidden ? 1 : 0);
        Single<BaseResponse<Object>> single = RetrofitManager.getDeviceRetrofit(DeviceAPI.class).hiddenPerson(options);
        // The subscription is handed to the activity's compositeDisposable rather than kept here.
        mActivity.compositeDisposable.add(
                single.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> mActivity.dismissLoading())
                        .subscribe(response -> {
                                    // Code 0 counts as success. Any other code is turned into a
                                    // message by HttpErrorNo, shown as a toast and passed to the
                                    // callback.
                                    if (response.getCode() == 0) {
                                        callback.onComplete(action, true, "");
                                    } else {
                                        String result = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                                        ToastHelper.showToast(result);
                                        callback.onComplete(action, false, result);
                                    }
                                },
                                (throwable) -> {
                                    // Transport or parsing errors are toasted with the mapped
                                    // message, while the callback gets the raw throwable message.
                                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                                    if (callback != null) {
                                        callback.onComplete(action, false, throwable.getMessage());
                                    }
                                }
                        )
        );
    }
}
