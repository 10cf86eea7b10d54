/*
 * Lists redundant files found on the device under the paths passed in the intent, one page at a
 * time, and lets the user delete chosen files or start a cleanup that the device runs by rule.
 * onResume, pull-to-refresh and a change of file type reload from offset 0, which replaces the
 * list and clears the selection; load-more appends the next page after the offset the last
 * response reported. mSelectedList is one list shared by the tap handler, the adapter, the bottom
 * button and FileDeleteManager. A device cleanup runs in order: style dialog, description dialog,
 * cleanRedundant request, then a once-a-second redundantTask poll until the task reports an end
 * state or an error.
 */
package com.valmevan.lestorage.ui.tool.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.RedunGroupAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileAttrResp;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.RedundantItem;
import com.valmevan.lestorage.model.device.bean.RedundantRespData;
import com.valmevan.lestorage.model.device.bean.RedundantTaskResp;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.dialog.FileAttrDialog;
import com.valmevan.lestorage.widget.dialog.FileTypeSelectDialog;
import com.valmevan.lestorage.widget.dialog.RedunClearDescDialog;
import com.valmevan.lestorage.widget.dialog.RedunStyleDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RedundantActivity extends BaseActivity {
    private final static String TAG = "RedundantActivity";

    /**
     * Set from the last successful list response; load-more sends a request only while this is
     * true.
     */
    private boolean hasMore = false;
    /**
     * The offset the server reported in the last successful response, not the offset that was
     * requested.
     */
    private int mOffset = 0;
    /**
     * Page size sent with every list request, and also the step added to mOffset for the next
     * page.
     */
    private int count = 20;
    /**
     * Type filter: "all" sends no type key, "doc" expands to five extensions, and any other value
     * is sent as a one-entry list.
     */
    private String ftype = "all";
    /**
     * Index last picked in the style dialog; it is preselected the next time and mapped to a clean
     * pattern in showDescDialog.
     */
    private int mSelectedType = 0;

    private RefreshLayout refreshLayout;
    private RedunGroupAdapter mAdapter;
    /**
     * The adapter holds this same instance, so it is cleared and filled in place and never
     * reassigned.
     */
    private ArrayList<RedundantItem> mRedundantList = new ArrayList<>();
    /**
     * Files checked for deletion; the adapter reads the same instance to draw the checkmarks.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * Kept apart from compositeDisposable so the poll can be stopped on its own when the task
     * ends, fails or errors, or when the activity is destroyed.
     */
    private Disposable statusCheckDisposable;
    private Button mDeleteAllBtn, mDeleteSelectedBtn;
    /**
     * Comes from the "paths" extra and is sent as "path" with both the list and the clean
     * requests; it stays null when the extra is absent.
     */
    private String[] paths;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redun_list);
        initViews();
        initAdapter();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page each time the screen becomes visible, so returning to it resets
        // both the list and the selection.
        getRedundantList(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the interval timer would keep firing status requests after the screen is
        // gone.
        stopStatusCheck();
    }

    private void initViews() {
        String title = getString(R.string.redundant_private);
        Intent intent = getIntent();
        // The intent is read before the title is set so that a "title" extra replaces the default
        // private-area title.
        if (intent != null) {
            paths = intent.getStringArrayExtra("paths");
            String extraTitle = intent.getStringExtra("title");
            if (extraTitle != null) {
                title = extraTitle;
            }
        }

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(title);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setTvRight(R.string.redundant_select);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        mTitleLayout.setTvRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileTypeView();
            }
        });

        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(layout -> {
            getRedundantList(0);
        });
        refreshLayout.setOnLoadMoreListener(layout -> {
            // With no more pages, only the load-more animation is ended and no request is sent.
            if (hasMore) {
                // For example, if the last response reported offset 20, the next request asks for
                // offset 40.
                getRedundantList(mOffset + count);
            } else {
                layout.finishLoadMore();
            }
        });

        mDeleteAllBtn = $(R.id.btn_delete_all);
        mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the device-side cleanup of the whole scope, beginning with the style
                // picker.
                showClearTypeDialog();
            }
        });

        mDeleteSelectedBtn = $(R.id.btn_delete_selected);
        mDeleteSelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes only the files currently checked in mSelectedList.
                deleteFile();
            }
        });
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RedunGroupAdapter(this, mRedundantList, mSelectedList);
        mRecyclerView.setAdapter(mAdapter);

        // 空视图
        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_filelist_empty, null);
        TextView textView = emptyView.findViewById(R.id.tv_empty);
        textView.setText(R.string.redundant_empty);
        // The empty view appears whenever mRedundantList has no items.
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateView(emptyView);

        mAdapter.setOnItemClickListener(new RedunGroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int groupPosition, OneOSFile onefile) {
                // Only group 0 rows toggle selection; contains and remove depend on how OneOSFile
                // defines equality. The full redraw keeps the checkmarks in step with the list.
                if (groupPosition == 0) {
                    if (mSelectedList.contains(onefile)) {
                        mSelectedList.remove(onefile);
                    } else {
                        mSelectedList.add(onefile);
                    }
                    updateBottomView();
                    mAdapter.notifyDataSetChanged();
                } else if (groupPosition == 1) {
                    Log.d(TAG, "1 onItemClick: " + onefile.getPath());
                    getFileAttr(onefile.getPath());
                } else if (groupPosition == 2) {
                    Log.d(TAG, "2 onItemClick: " + onefile.getPath());
                    getFileAttr(onefile.getPath());
                }
            }
        });
    }

    private void getRedundantList(int offset) {
        // The loading indicator is hidden in doFinally, whether the request succeeds or fails.
        showLoading(R.string.loading);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);

        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("count", count);
        params.put("path", paths);
        ArrayList<String> typeList = new ArrayList<>();
        // With "all" the type key is left out entirely, so the request carries no type filter.
        if (!ftype.equalsIgnoreCase("all")) {
            if (ftype.equalsIgnoreCase("doc")) {
                typeList.add("doc");
                typeList.add("xls");
                typeList.add("ppt");
                typeList.add("pdf");
                typeList.add("txt");
            } else {
                typeList.add(ftype);
            }
            params.put("type", typeList);
        }
        Single<BaseResponse<RedundantRespData>> single = deviceAPI.redundantList(params);
        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismissLoading();
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        mOffset = baseResponse.data.getOffset();
                        hasMore = baseResponse.data.isHasMore();
                        // A first-page load replaces the list and drops the selection, since
                        // checked files may no longer be listed; the bottom button goes back to a
                        // count of 0.
                        if (offset == 0) {
                            mSelectedList.clear();
                            mRedundantList.clear();
                            updateBottomView();
                        }
                        mRedundantList.addAll(baseResponse.data.getList());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // On a non-zero code the current list is left as it was and only a toast
                        // is shown.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * Writes the number of checked files into the delete button, for example "3" for three files;
     * an empty or missing list shows 0.
     */
    private void updateBottomView() {
        if (EmptyUtils.isEmpty(mSelectedList)) {
            mDeleteSelectedBtn.setText(String.format(getString(R.string.redundant_delete_select_format), 0));
        } else {
            mDeleteSelectedBtn.setText(String.format(getString(R.string.redundant_delete_select_format), mSelectedList.size()));
        }
    }

    private void showClearTypeDialog() {
        // The current mSelectedType is passed in so the last choice is preselected; a pick is
        // stored and then opens the description dialog.
        new RedunStyleDialog(this, mSelectedType,
                new RedunStyleDialog.onItemOnClickListener() {
                    @Override
                    public void onSelected(int type) {
                        mSelectedType = type;
                        Log.d(TAG, "clean: type " + mSelectedType);
                        showDescDialog(type);
                    }
                }).showPopupBottom();
    }

    private void showFileTypeView() {
        new FileTypeSelectDialog(this,  ftype, null,new FileTypeSelectDialog.OnTypeClickListener() {
            @Override
            public void onItemClick(View v, String type) {
                // Any new type reloads from offset 0, which also clears the selection.
                ftype = type;
                getRedundantList(0);//根据类型刷新数据
            }
        }).showPopupBottom();
    }

    private void showDescDialog(int type) {
        RedunClearDescDialog descDialog = new RedunClearDescDialog(this, type);
        descDialog.setOnCleanListener(new RedunClearDescDialog.OnCleanListener() {
            @Override
            public void clean(int checkType) {
                // The selection is dropped before a device cleanup because the list will change
                // once the cleanup is done.
                mSelectedList.clear();
                updateBottomView();
                // This default is kept for any mSelectedType outside 0 to 5; values 0 to 5 map in
                // order to name long/short, path long/short and time old/new.
                String pattern = "clean_name_long";
                if (mSelectedType == 0) {
                    pattern = "clean_name_long";
                } else if (mSelectedType == 1) {
                    pattern = "clean_name_short";
                } else if (mSelectedType == 2) {
                    pattern = "clean_path_long";
                } else if (mSelectedType == 3) {
                    pattern = "clean_path_short";
                } else if (mSelectedType == 4) {
                    pattern = "clean_time_old";
                } else if (mSelectedType == 5) {
                    pattern = "clean_time_new";
                }
                deleteByDevice(pattern);
            }
        });
        descDialog.showPopupBottom();
    }

    private void deleteFile() {
        // Only a successful result is handled here: it shows a toast and reloads from offset 0,
        // which also clears the selection.
        FileDeleteManager manager = new FileDeleteManager(this, new OnManageCallback() {
            @Override
            public void onComplete(FileManageAction action, boolean success, String errorMsg) {
                if (success) {
                    ToastHelper.showToast(R.string.delete_file_success);
                    getRedundantList(0);
                }
            }
        });
        manager.manage(FileManageAction.DELETE, mSelectedList);
    }

    /**
     * 设备端删除
     */
    private void deleteByDevice(String type) {
        // The loading indicator stays up through the whole cleanup. It is dismissed on a request
        // failure, on a response without a task id, or when the poll ends.
        showLoading(R.string.redundant_clearing);
        Map<String, Object> params = new HashMap<>();
        params.put("pattern", type);
        params.put("path", paths);

        Log.d(TAG, "deleteByDevice, pattern is " + type);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.cleanRedundant(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        // The data is read as a raw Map; polling starts only when it carries an
                        // "id" entry, and otherwise the loading indicator is simply hidden.
                        Map result = (Map) baseResponse.getData();
                        if (result != null && result.containsKey("id")) {
                            startStatusCheck((String) result.get("id"));
                        } else {
                            dismissLoading();
                        }
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );
    }

    private void startStatusCheck(String id) {
        // The interval first emits after one second and then every second, and each tick sends a
        // new status request for this task id.
        statusCheckDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    checkStatus(id);
                });
    }

    private void stopStatusCheck() {
        // The null check covers the case where no cleanup was started; the isDisposed check skips
        // a poll that has already ended.
        if (statusCheckDisposable != null && !statusCheckDisposable.isDisposed()) {
            statusCheckDisposable.dispose();
        }
    }

    private void checkStatus(String id) {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.redundantTask(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    // A response that arrives after polling has ended is ignored.
                    if (statusCheckDisposable != null && statusCheckDisposable.isDisposed()) {
                        return;
                    }
                    if (baseResponse.getCode() == 0) {
                        RedundantTaskResp resp = baseResponse.getData();
                        // State 8 stops the poll and shows the success dialog with the total and
                        // length; -1 stops it with a failure toast. Any other state, or a non-zero
                        // response code, leaves the poll running for the next tick.
                        if (resp.getState() == 8) {
                            dismissLoading();
                            stopStatusCheck();
                            showCleanSuccessDialog(resp.getTotal(), resp.getLength());
                        } else if (resp.getState() == -1) {
                            dismissLoading();
                            ToastHelper.showToast(R.string.redundant_clear_failed);
                            stopStatusCheck();
                        }
                    }
                }, throwable -> {
                    // A failed status request ends the poll instead of trying again on the next
                    // tick.
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    stopStatusCheck();
                })
        );
    }

    private void showCleanSuccessDialog(long total, long size) {

        // Shows the number of files cleaned and their size formatted by Utils.formatSize; the
        // button only closes the dialog.
        new LenovoDialog.Builder(this)
                .title(R.string.redundant_clear_success)
                .content(String.format(getString(R.string.redundant_clear_success_format), total, Utils.formatSize(size)))
                .neutral(R.string.know)
                .contentGravity(DialogGravity.LEFT)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
        // The list is reloaded right away, without waiting for the dialog to close.
        getRedundantList(0);
    }

    /**
     * Asks the device for the attributes of one path and shows them in a dialog on success; on
     * failure only a toast appears.
     */
    private void getFileAttr(String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getAttr(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        FileAttrResp resp = baseResponse.getData();
                        Log.d(TAG, "getFileAttr: fileAttr info " + resp.toString());
                        showAttrInfoDialog(resp);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );
    }

    private void showAttrInfoDialog(FileAttrResp fileAttr) {
        FileAttrDialog dialog = new FileAttrDialog(this, fileAttr);
        dialog.setOnItemClickListener(new FileAttrDialog.OnActionListener() {
            @Override
            public void onClick(int act) {

            }
        });
        dialog.show();
    }
}
