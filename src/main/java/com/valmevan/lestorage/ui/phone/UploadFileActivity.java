/*
 * Lets the user pick local files and upload them to a chosen remote directory. For the PRIVATE
 * type it browses external storage folder by folder, and for any other type it loads one list from
 * MediaStoreHelper. mFileList holds the rows shown and mSelectedList holds the picked rows; the
 * adapter is built over both. Every change to either list is followed by an adapter notify and
 * updateSelectAndManagePanel. Upload hands the selection, uploadPath and showPath to
 * FileUploadManager, and the screen closes when it reports completion.
 */
package com.valmevan.lestorage.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.adapter.LocalFileAdapter;
import com.valmevan.lestorage.model.comparator.FileNameAscComparator;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.fileManager.FileUploadManager;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.model.phone.media.MediaStoreHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.SelectDirActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 上传文件界面（相册、视频等文件都通过这个界面上传）
 *
 */
public class UploadFileActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "UploadFileActivity";

    /**
     * Request code for SelectDirActivity, checked in onActivityResult so that only that result
     * changes the upload path.
     */
    private final int REQUEST_CODE_SET_PATH = 1;
    private RecyclerView mRecyclerView;
    private Button mUploadBtn;
    private Button mUploadPathBtn;  //上传位置显示
    private TextView mSelectTv;
    private TextView mDirNameTv;
    private LocalFileAdapter mFileDBAdapter;

    /**
     * Rows currently shown; cleared and refilled in place on every reload, never replaced, because
     * the adapter was constructed with this list.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Files picked for upload; emptied by notifyRefreshComplete, so picks do not carry over when
     * the folder or media list reloads.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();

    private boolean isListShown = true;
    /**
     * Overwritten in initViews by the "fileType" intent extra; decides between folder browsing and
     * the media store query.
     */
    public LocalFileType mFileType = LocalFileType.PRIVATE;
    /**
     * Kept when the intent carries no "dirPath"; otherwise replaced in initViews or by the
     * directory picker through changeDirPath.
     */
    private String uploadPath = "public/";
    private String showPath;
    /**
     * Set only by updateSelectAndManagePanel and read by the select-all toggle to decide between
     * clearing and filling the selection.
     */
    private boolean isSelectAll = false;

    // 当前目录文件
    private File curDir = null;
    // 根目录
    private File rootDir = null;
    /**
     * Bound to the same txt_dir_name view as mDirNameTv; updateTitle writes the current folder
     * name through it.
     */
    private TextView mTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loading, because loading ends in notifyRefreshComplete, which
        // uses the adapter and the buttons it creates.
        setContentView(R.layout.activity_upload_file);
        initViews();
        getSortFileList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        boolean isHandle = false;

        // Only folder browsing has a hierarchy; media lists fall straight through to the default
        // back action.
        if (mFileType == LocalFileType.PRIVATE) {
            isHandle = tryBackToParentDir();
        }

        if (isHandle) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // 防止快速点击
        if (!ClickUtils.isNormalClick()) {
            return;
        }
        if (v.getId() == R.id.txt_cancel) {
            finish();
        } else if (v.getId() == R.id.txt_select) {
            // Toggle: when every row is already selected, the selection is cleared. Otherwise it
            // is rebuilt from all rows, folders included, so no row appears twice.
            if (isSelectAll) {
                mSelectedList.clear();
            } else {
                mSelectedList.clear();
                if (mFileType == LocalFileType.PRIVATE) {
                    for (LocalFile localFile : mFileList) {
                        mSelectedList.add(localFile);
                    }
                } else {
                    mSelectedList.addAll(mFileList);
                }
            }
            // A full refresh is needed because every row's selection state may have changed.
            mFileDBAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel();
        } else if (v.getId() == R.id.btn_upload) {
            // 上传
            if (mSelectedList.size() == 0) {
                //提示没有选中文件
                ToastHelper.showToast(getString(R.string.tip_select_file));
                return;
            }
            new FileUploadManager(this, new FileUploadManager.OnManageCallback() {
                @Override
                public void onComplete(boolean wasNetErr, String msg) {
                    // Closes the screen on completion whether or not wasNetErr is set.
                    finish();
                }
            }).manage(uploadPath, showPath, mSelectedList);

        } else if (v.getId() == R.id.btn_upload_path) {
            startActivityForResult(new Intent(this, SelectDirActivity.class).putExtra("action", FileManageAction.UPLOAD), REQUEST_CODE_SET_PATH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SET_PATH && resultCode == RESULT_OK) {
            // The picked remote directory replaces uploadPath and refreshes the "upload to" label.
            String path = data.getStringExtra("path");
            uploadPath = path;
            changeDirPath(uploadPath);
        }
    }

    // 初始化界面控件
    private void initViews() {

        Intent i = getIntent();
        if (i != null) {
            // May leave mFileType null when the extra is absent, since the field default is
            // replaced unconditionally.
            mFileType = (LocalFileType) i.getSerializableExtra("fileType");
            String p = i.getStringExtra("dirPath");
            // 上传某种文件类型，目录
            if (!EmptyUtils.isEmpty(p)) {
                uploadPath = p;
                // A root path "/" for DOC, VIDEO or AUDIO is turned into a folder named by that
                // type's string resource, e.g. "/" + video name + "/". Other types keep "/".
                if (p.equals("/")) {
                    if (mFileType == LocalFileType.DOC) {
                        uploadPath = "/" + (getString(R.string.file_type_doc)) + "/";
                    } else if (mFileType == LocalFileType.VIDEO) {
                        uploadPath = "/" + (getString(R.string.file_type_video)) + "/";
                    } else if (mFileType == LocalFileType.AUDIO) {
                        uploadPath = "/" + (getString(R.string.file_type_music)) + "/";
                    }
                }
            }
        }

        initEmptyLayout();
        initAdapter();
        mDirNameTv = $(R.id.txt_dir_name);
        TextView mCancelTv = $(R.id.txt_cancel, this);
        mSelectTv = $(R.id.txt_select, this);
        mUploadBtn = $(R.id.btn_upload, this);
        mUploadPathBtn = $(R.id.btn_upload_path, this);
        // Must follow the lookup of mUploadPathBtn, because changeDirPath writes the label into
        // that button.
        changeDirPath(uploadPath);

        mTitleTv = $(R.id.txt_dir_name);
        TextView titleTv = $(R.id.txt_title);
        titleTv.setText(getString(R.string.upload_select_file));

    }

    private void initEmptyLayout() {

    }

    private void initAdapter() {

        mRecyclerView = $(R.id.recycler_view);
        mFileDBAdapter = new LocalFileAdapter(this, mFileList, mSelectedList, isListShown);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mFileDBAdapter);
        mFileDBAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // Any tap switches the adapter into select mode before the row is handled.
                mFileDBAdapter.setSelectMode(true);
                LocalFile localFile = mFileList.get(position);
                // 是文件夹则进入该目录
                if (localFile.isDirectory()) {
                    curDir = localFile.getFile();
                    updateTitle(localFile.getName());
                    getFileList(curDir);
                } else {
                    ImageView selectImg = $(view, R.id.img_select);
                    // The row icon's selected state is taken as the file's current state, and the
                    // tap flips it by removing or adding the file.
                    if (selectImg.isSelected()) {
                        mSelectedList.remove(localFile);
                    } else {
                        mSelectedList.add(localFile);
                    }
                    // Rebinding only this row is enough for a single toggle; the panel is then
                    // updated for the new count.
                    mFileDBAdapter.notifyItemChanged(position);
                    updateSelectAndManagePanel();
                }
            }
        });

        // Tapping the check icon directly toggles selection the same way, but does not descend
        // into folders.
        mFileDBAdapter.addOnItemChildClickListener(R.id.img_select, new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                LocalFile localFile = mFileList.get(position);
                ImageView selectImg = $(view, R.id.img_select);
                if (selectImg.isSelected()) {
                    mSelectedList.remove(localFile);
                } else {
                    mSelectedList.add(localFile);
                }
                mFileDBAdapter.notifyItemChanged(position);
                updateSelectAndManagePanel();
            }
        });
    }

    public void changeDirPath(String path) {
        this.uploadPath = path;
        // showPath is the formatted form of the raw path. Both are passed to FileUploadManager,
        // and showPath is also shown after the upload_to text.
        showPath = FileUtils.formatPath(path);
        mUploadPathBtn.setText(getResources().getString(R.string.upload_to) + showPath);
    }

    private void updateTitle(String title) {
        mTitleTv.setText(title);
    }

    private void notifyRefreshComplete() {
        // Each reload starts with an empty selection, so selected items always belong to the list
        // on screen.
        mSelectedList.clear();

        mFileDBAdapter.setSelectMode(true);
        mFileDBAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel();
    }

    /**
     * 更新全选按钮和上传按钮的文字
     */
    private void updateSelectAndManagePanel() {

        //全选
        if (!(mFileList.size() <= 0) && mSelectedList.size() == mFileList.size()) {
            mSelectTv.setText(R.string.cancel_all);
            isSelectAll = true;
        } else {    // 没有全选
            mSelectTv.setText(R.string.select_all);
            isSelectAll = false;
        }

        // The upload button shows the count through a format string, e.g. 2 picks gives the
        // resource text with 2 filled in.
        mUploadBtn.setText(String.format(getString(R.string.upload_format_selected), mSelectedList.size()));
    }

    /**
     * 加载文件列表（私有目录直接读取，其它类型从媒体库查询）
     */
    private void getSortFileList() {

        if (mFileType == LocalFileType.PRIVATE) {
            // curDir is null on first load, so getFileList starts at the external storage root.
            getFileList(curDir);
        } else {
            Log.d(TAG, "getSortFileList: " + mFileType);
            // A loading dialog covers the media query; the callback replaces the rows, resets the
            // selection, then dismisses it.
            showLoading(R.string.loading, true);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fileType", mFileType);
            MediaStoreHelper.getFileList(this, bundle, new MediaStoreHelper.FilesResultCallback() {
                @Override
                public void onResultCallback(List<LocalFile> files) {
                    mFileList.clear();
                    mFileList.addAll(files);
                    notifyRefreshComplete();
                    dismissLoading();
                }
            });
        }
    }

    private void getFileList(File dir) {
        mFileList.clear();
        // A null directory means first entry: the storage root becomes both curDir and rootDir.
        // The recursive call then clears the list and fills it with the root's children.
        if (dir == null) {
            File f = Environment.getExternalStorageDirectory();
            Log.d(TAG, "getFileList: f is " + f.getAbsolutePath());
            mFileList.add(new LocalFile(f));
            curDir = f;
            rootDir = f;
            getFileList(f);
            notifyRefreshComplete();
        } else {
            Log.d(TAG, "getFileList: dir is " + dir.getAbsolutePath());
            // listFiles returns null when the directory cannot be read, which the null check below
            // turns into an empty listing.
            File[] lists = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isHidden()) { // 剔除隐藏文件
                        return false;
                    }
                    return true;
                }
            });
            // 对文件名排序
            if (lists != null) {
                for (File file : lists) {
                    LocalFile localFile = new LocalFile(file);
                    mFileList.add(localFile);
                }
            }
            // Rows are sorted with FileNameAscComparator after filling, so the order does not
            // depend on the order listFiles returns.
            Collections.sort(mFileList, new FileNameAscComparator());
            notifyRefreshComplete();
        }

    }

    // 返回父目录
    private void backToParentDir(File dir) {
        File parentDir = dir.getParentFile();
        String parentPath = parentDir.getAbsolutePath();
        curDir = parentDir;
        // Returning to the root shows the app name as the title instead of the storage folder's
        // own name.
        if (parentPath.equals(rootDir.getAbsolutePath())) {
            updateTitle(getString(R.string.app_name_show));
        } else {
            updateTitle(curDir.getName());
        }
        getFileList(curDir);
    }

    private boolean tryBackToParentDir() {
        if (mFileType == LocalFileType.PRIVATE) {
            // Going up is allowed only below rootDir. At the root or before any load it returns
            // false, so onBackPressed falls back to the default back action.
            if (curDir != null && !curDir.getAbsoluteFile().equals(rootDir.getAbsoluteFile())) {
                backToParentDir(curDir);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
