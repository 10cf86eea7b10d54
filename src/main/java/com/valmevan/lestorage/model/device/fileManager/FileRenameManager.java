/*
 * Renames one device file or folder to a name the user edits. manage works out the old extension,
 * opens an input dialog prefilled with the old name and validates the entry. For a file whose
 * extension changes, compared ignoring case, it asks again through showRenameTypeDialog; otherwise
 * it calls rename directly. rename sends the path and new name, shows loading while the request
 * runs, and reports RENAME to the callback. An unchanged name sends no request at all.
 */
package com.valmevan.lestorage.model.device.fileManager;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 重命名管理
 */
public class FileRenameManager {
    private static final String TAG = "FileRenameManager";
    private BaseActivity mActivity;
    private OnManageCallback callback;

    public FileRenameManager(BaseActivity mActivity, OnManageCallback callback) {
        this.mActivity = mActivity;
        this.callback = callback;
    }

    /**
     * 重命名文件或文件夹
     */
    public void manage(OneOSFile oneOSFile) {
        final String oldName = oneOSFile.getName();
        final String oldType;
        // The old extension is everything from the last dot, dot included: "report.PDF" gives
        // ".PDF", "a.tar.gz" gives ".gz", and "README" or any folder gives "".
        if (!oneOSFile.isDirectory() && oldName.lastIndexOf(".") >= 0) {
            oldType = oldName.substring(oldName.lastIndexOf("."));
        } else {
            oldType = "";
        }
        new LenovoDialog.Builder(mActivity)
                .title(R.string.tip_rename_file)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .input(mActivity.getResources().getString(R.string.hint_rename_file), oldName, false,
                        oneOSFile.isDirectory(), new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // The same checks as folder creation: the name is trimmed and must
                                // not be empty, start with a dot, or contain / | \ : * ? " < >.
                                // Each failure toasts and returns before the dialog is dismissed.
                                String name = input.toString().trim();
                                if (name.length() == 0) {
                                    ToastHelper.showToast("文件名禁止全部都是空格!");
                                    return;
                                }
                                if (name.charAt(0) == '.') {
                                    ToastHelper.showToast("文件名禁止以.字符开头!");
                                    return;
                                }
                                char[] chars = name.toCharArray();
                                for (char c : chars) {
                                    if ("/|\\:*?\"<>".contains(String.valueOf(c))) {
                                        ToastHelper.showToast("文件名不能包含特殊字符|\\/:*?\"<>");
                                        return;
                                    }
                                }
                                // Reached only when the name passed every check, and everything
                                // below runs after the dialog has closed.
                                dialog.dismiss();

                                // 如果是文件, 对比文件重命名前后的类型是否一致
                                if (!oneOSFile.isDirectory()) {
                                    // The new extension is found the same way as oldType. If the
                                    // old name is "report.PDF" and the new one "report.pdf",
                                    // ".PDF" equalsIgnoreCase ".pdf", so there is no warning and,
                                    // because the names differ, rename runs. A new name
                                    // "report.txt" gives ".txt" and opens the type dialog instead.
                                    final String type = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : "";
                                    if (!oldType.equalsIgnoreCase(type)) {
                                        // 文件类型不一致, 提示用户风险
                                        showRenameTypeDialog(oneOSFile, name);
                                    } else {
                                        // The same type and an identical name, for example when
                                        // the user confirms without editing, sends nothing and
                                        // calls no callback.
                                        if (!oldName.equals(name)) {
                                            rename(oneOSFile.getPath(), name);
                                        }
                                    }
                                } else {
                                    // Folders skip the extension check and are renamed whenever
                                    // the name changed.
                                    if (!oldName.equals(name)) {
                                        rename(oneOSFile.getPath(), name);
                                    }
                                }
                            }
                        }).show();
    }

    /**
     * The request carries the item's current path and the bare new name, not a new full path.
     */
    private void rename(String path, String newName) {
        Log.d(TAG, "rename: " + path + " to " + newName);
        mActivity.showLoading(R.string.renaming_file);
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("name", newName);
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        mActivity.compositeDisposable.add(deviceRetrofit.rename(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mActivity.dismissLoading();
                })
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse resp) throws Throwable {
                        // On success, the callback runs and then a success toast appears. On a
                        // non-zero code, the mapped error goes only to the callback and no toast
                        // is shown here, whereas a thrown error below is both toasted and
                        // reported.
                        if (resp.getCode() == 0) {
                            //重命名成功
                            callback.onComplete(FileManageAction.RENAME, true, "");
                            ToastHelper.showToast(R.string.rename_file_success);
                        } else {
                            String error = HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg());
                            callback.onComplete(FileManageAction.RENAME, false, error);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        // The callback gets the raw exception message rather than the mapped toast
                        // text.
                        callback.onComplete(FileManageAction.RENAME, false, throwable.getMessage());
                    }
                }));
    }

    /**
     * A second confirmation for a file whose extension would change. Cancelling drops the rename
     * entirely, and the callback is not called.
     */
    private void showRenameTypeDialog(OneOSFile oneOSFile, String newName) {
        new LenovoDialog.Builder(mActivity).title("确认更改文件类型？").content("更改文件类型后，可能导致文件不可用。")
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // A differing extension already implies a differing name, so this check
                        // passes for every name that reaches this dialog.
                        if (!oneOSFile.getName().equals(newName)) {
                            rename(oneOSFile.getPath(), newName);
                        }
                    }
                })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
