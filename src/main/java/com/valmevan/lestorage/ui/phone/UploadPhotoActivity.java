/*
 * Lets the user pick a phone photo folder, select photos from it, choose a destination folder on
 * the device, and pass the selection to FileUploadManager. On resume, when no folders are loaded
 * yet, MediaStoreHelper fills directories. Tapping a folder stores its cover path, and a pool
 * thread collects the files of every directory whose cover path contains that string; the main
 * handler then swaps them into mFileList. mSelectedList is shared with LocalFileAdapter and is
 * changed by taps, long presses, drag ranges and select-all, and each change is followed by
 * updateSelectAndManagePanel to keep the toggle label and count in step. The destination comes
 * from the launching intent or from SelectDirActivity's result through changeDirPath.
 */
package com.valmevan.lestorage.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.adapter.LocalFileAdapter;
import com.valmevan.lestorage.model.adapter.PhotoDirAdapter;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.fileManager.FileUploadManager;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.model.phone.media.MediaDirectory;
import com.valmevan.lestorage.model.phone.media.MediaStoreHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.SelectDirActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.widget.DragTouchListener;
import com.valmevan.lestorage.widget.SpacesItemDecoration;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 照片备份，选择文件夹，选择备份位置
public class UploadPhotoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UploadPhotoActivity";

    /**
     * Request code that onActivityResult checks to recognise the result coming back from
     * SelectDirActivity.
     */
    private final int REQUEST_CODE_SET_PATH = 1;

    /**
     * The adapter is handed this same list instance, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<>();   //file list
    /**
     * Also shared with the adapter; membership is tested and removed with contains and remove, so
     * it relies on LocalFile equality.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();   //selected file list
    /**
     * Filled by getPhotoDir and shared with PhotoDirAdapter; while it is empty, every onResume
     * reloads it.
     */
    private List<MediaDirectory> directories = new ArrayList<>();

    private TextView mDirNameTv;
    private Button mUploadPathBtn;
    private TextView mSelectTv;
    private ImageView mArrowIv;
    private Button mUploadBtn;
    private RecyclerView mRecyclerView;
    private RecyclerView mDirListView;
    private PhotoDirAdapter mPhotoDirAdapter;  //photo dir adapter;
    private LocalFileAdapter mFileAdapter;
    private RelativeLayout mUploadLayout;

    private LocalFileType mFileType = LocalFileType.PICTURE;
    //设备上的备份文件夹
    private String uploadPath = "public/";
    //设备上 备份文件夹的 目录，不带public/
    private String showPath;

    /**
     * Written only by updateSelectAndManagePanel and read by the select-all toggle in onClick.
     */
    private boolean isSelectAll = false;
    /**
     * Replaced by the tapped folder's cover path, then used by updateDirFiles as a substring
     * filter.
     */
    private String mSelectedDirPath = "/storage/emulated/0/DCIM/Camera/";

    /**
     * Created at the end of initAdapter, after the click listeners that use it are registered;
     * they only read it when a click happens, by which time it is set.
     */
    private DragTouchListener touchListener;

    /**
     * Runs the folder file collection off the UI thread; onDestroy shuts it down so it takes no
     * new tasks.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Posts results from worker threads and the MediaStore callback back to the UI thread, where
     * the adapters and views are touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file);
        initViews();
        initPhotoView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only while the folder list is empty, so returning from SelectDirActivity keeps the
        // loaded folders; a phone with no photo folders reloads on every resume.
        if (EmptyUtils.isEmpty(directories)) {
            getPhotoDir();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_upload:
                // With nothing selected, a toast is shown and no upload manager is created.
                if (mSelectedList.size() == 0) {
                    ToastHelper.showToast(getString(R.string.tip_select_file));
                    break;
                }
                // The callback ignores isSuccess and msg and closes the screen in either case.
                FileUploadManager manager = new FileUploadManager(this, new FileUploadManager.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String msg) {
                        finish();
                    }
                });
                // uploadPath is the full device path, and showPath is its formatted form from
                // changeDirPath.
                manager.manage(uploadPath, showPath, this.mSelectedList);
                break;
            // The title or folder name goes back to the folder list, and showUploadLayout(false)
            // also resets the title text.
            case R.id.layout_title_name:
            case R.id.txt_dir_name:
                showUploadLayout(false);
                break;
            case R.id.txt_cancel:
                this.finish();
                break;
            case R.id.btn_upload_path:
                startActivityForResult(new Intent(this, SelectDirActivity.class).putExtra("action", FileManageAction.UPLOAD), REQUEST_CODE_SET_PATH);
                break;
            // The toggle follows isSelectAll from the last panel update; for example, with 12
            // files and none selected, all 12 are copied in and the label turns to cancel all.
            case R.id.txt_select:
                if (isSelectAll) {
                    mSelectedList.clear();
                } else {
                    mSelectedList.clear();
                    mSelectedList.addAll(mFileList);
                }
                mFileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result changes the destination; a cancelled pick keeps the previous path.
        if (requestCode == REQUEST_CODE_SET_PATH && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            uploadPath = path;
            changeDirPath(uploadPath);
        }
    }

    private void initViews() {
        final Intent intent = getIntent();
        if (intent != null) {
            // The fileType extra replaces the default PICTURE type.
            mFileType = (LocalFileType) intent.getSerializableExtra("fileType");
            //设备上需要备份的文件夹 路径，一般为/，则放在默认文件夹
            String dirPath = intent.getStringExtra("dirPath");
            // A missing or empty dirPath keeps the "public/" default.
            if (!EmptyUtils.isEmpty(dirPath)) {
                uploadPath = dirPath;

                //特例处理：路径为根目录时，放到默认的图片文件夹
                if (uploadPath.equals("/") && mFileType == LocalFileType.PICTURE) {
                    // For example, "/" for pictures becomes "/" plus the localized picture folder
                    // name plus "/".
                    uploadPath = "/" + getString(R.string.file_type_pic) + "/";
                }
            }
        }

        //初始化adapter
        initAdapter();

        mDirNameTv = $(R.id.txt_dir_name, this);
        TextView cancelBt = $(R.id.txt_cancel, this);
        mSelectTv = $(R.id.txt_select, this);
        mUploadBtn = $(R.id.btn_upload, this);
        RelativeLayout layout_title = $(R.id.layout_title_name, this);

        mUploadPathBtn = $(R.id.btn_upload_path, this);
        mUploadLayout = $(R.id.layout_upload_btn);
        // Shown here, but initPhotoView later hides it again through showUploadLayout(false), so
        // the screen opens on the folder list.
        mUploadLayout.setVisibility(View.VISIBLE);

        //右箭头
        mArrowIv = $(R.id.iv_right_arrow, View.VISIBLE);
        //设置文件夹
        TextView titleNameTv = $(R.id.txt_title, View.GONE);

        // mUploadPathBtn must already be found here, because changeDirPath writes the destination
        // onto it.
        changeDirPath(uploadPath);
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mFileAdapter = new LocalFileAdapter(this, mFileList, mSelectedList, false);
        // Four-column grid with 5dp spacing on both axes.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(5), ScreenUtils.dpToPx(5)));
        mRecyclerView.setAdapter(mFileAdapter);
        mFileAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap enters select mode, then toggles according to the checkbox view's selected
                // state, which the adapter draws from list membership.
                mFileAdapter.setSelectMode(true);
                LocalFile ld = mFileList.get(position);
                ImageView ib = $(view, R.id.img_select);
                boolean select = ib.isSelected();
                if (select) {
                    mSelectedList.remove(ld);
                } else {
                    mSelectedList.add(ld);
                }
                mFileAdapter.notifyItemChanged(position);
                updateSelectAndManagePanel();
            }
        });
        //item的子控件也能单独设置,适用于一些功能按钮，如：复选
        mFileAdapter.addOnItemChildClickListener(R.id.img_select, new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Unlike a plain tap, this toggle tests membership in mSelectedList directly
                // instead of reading the view.
                if (view.getId() == R.id.img_select) {
                    //要在选择的list中添加，或者移除
                    LocalFile ld = mFileList.get(position);
                    if (mSelectedList.contains(ld)) {
                        mSelectedList.remove(ld);
                    } else {
                        mSelectedList.add(ld);
                    }

                    //变成多选状态
                    mFileAdapter.setSelectMode(true);
                    // Stores this item as the anchor, so a drag that follows selects from here.
                    touchListener.setStartSelectPosition(position);
                    mFileAdapter.notifyItemChanged(position);

                    updateSelectAndManagePanel();

                }
            }
        });
        // A long press toggles like a tap and also sets the drag anchor; returning true consumes
        // the event.
        mFileAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onLongClick(BaseQuickAdapter adapter, View view, int position) {
                //变成多选状态
                //要在选择的list中添加，或者移除
                mFileAdapter.setSelectMode(true);
                LocalFile ld = mFileList.get(position);
                ImageView ib = $(view, R.id.img_select);
                boolean select = ib.isSelected();
                if (select) {
                    mSelectedList.remove(ld);
                } else {
                    mSelectedList.add(ld);
                }
                //开始滑动位置
                touchListener.setStartSelectPosition(position);

                mFileAdapter.notifyItemChanged(position);
                updateSelectAndManagePanel();
                return true;
            }
        });

        // The touch listener reports start and end positions while dragging, and each report goes
        // to selectRangeChange.
        touchListener = new DragTouchListener();
        mRecyclerView.addOnItemTouchListener(touchListener);
        touchListener.setSelectListener(new DragTouchListener.onSelectListener() {
            @Override
            public void onSelectChange(int startPosition, int endPosition) {
                selectRangeChange(startPosition, endPosition);
            }
        });

    }

    /**
     * 从startPosition到endPosition范围内，全部反选
     */
    private void selectRangeChange(int startPosition, int endPosition) {

        // Drops the whole range if either end is out of bounds; for example, with 10 files a range
        // of 3..10 is ignored. If start is greater than end, the loop below does not run.
        if (startPosition < 0 || endPosition >= mFileList.size()) {
            return;
        }
        // Inverts each item in the range; for example, with {2} selected, the range 1..3 gives
        // {1,3}.
        for (int i = startPosition; i <= endPosition; i++) {
            LocalFile ld = mFileList.get(i);
            if (mSelectedList.contains(ld)) {
                mSelectedList.remove(ld);
            } else {
                mSelectedList.add(ld);
            }
        }
        updateSelectAndManagePanel();
        // A full refresh, because several positions may have changed.
        mFileAdapter.notifyDataSetChanged();
    }


    private void initPhotoView() {
        mPhotoDirAdapter = new PhotoDirAdapter(this, directories, false);
        mDirListView = $(R.id.listview_photo_dir, View.VISIBLE);
        mDirListView.setLayoutManager(new LinearLayoutManager(this));

        mDirListView.setAdapter(mPhotoDirAdapter);

        mPhotoDirAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // The cover path stands for the folder and is matched later in updateDirFiles.
                final MediaDirectory directory = directories.get(position);
                mSelectedDirPath = directory.getCoverPath();

                //跟新当前文件夹文件列表
                updateDirFiles();
                showUploadLayout(true);

                // Runs right away, before the new list is in place. It runs again once
                // loading finishes.
                notifyRefreshComplete();

                String dirName = directory.getName();
                mDirNameTv.setText(dirName);
            }
        });

        // The screen starts with the folder list showing.
        showUploadLayout(false);
    }

    /**
     * Switches between two states: the file grid with the upload bar and select toggle, or the
     * folder list with the title reset to the app name.
     */
    private void showUploadLayout(Boolean show) {
        if (show) {
            mUploadLayout.setVisibility(View.VISIBLE);
            mSelectTv.setClickable(true);
            mSelectTv.setVisibility(View.VISIBLE);

            mDirListView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mArrowIv.setVisibility(View.VISIBLE);
        } else {
            mUploadLayout.setVisibility(View.GONE);
            mSelectTv.setClickable(false);
            // INVISIBLE keeps its layout space, and turning off clicks means taps on the hidden
            // toggle do nothing.
            mSelectTv.setVisibility(View.INVISIBLE);

            mDirListView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

            mArrowIv.setVisibility(View.GONE);
            mDirNameTv.setText(R.string.app_name_show);
        }
    }

    public void changeDirPath(String dirPath) {
        Log.d(TAG, "changeDirPath: dirPath: " + dirPath);

        // Called with uploadPath itself from initViews, so this line also keeps the two in step
        // when called from onActivityResult.
        uploadPath = dirPath;
        //去除public文件夹
        showPath = FileUtils.formatPath(dirPath);
        Log.d(TAG, "changeDirPath: showPath: " + showPath);

        mUploadPathBtn.setText(getResources().getString(R.string.upload_to) + showPath);
    }

    private void notifyRefreshComplete() {
        // Clears the selection on every list refresh, so selections never carry over from one
        // folder to another.
        mSelectedList.clear();
        mRecyclerView.setVisibility(View.VISIBLE);
        mFileAdapter.setSelectMode(true);
        mFileAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel();
    }

    private void updateSelectAndManagePanel() {
        // The size check stops an empty folder with an empty selection from showing cancel all.
        if (mFileList.size() > 0 && mSelectedList.size() == mFileList.size()) {
            mSelectTv.setText(R.string.cancel_all);
            isSelectAll = true;
        } else {
            mSelectTv.setText(R.string.select_all);
            isSelectAll = false;
        }

        //显示已选数量
        mUploadBtn.setText(String.format(getString(R.string.upload_format_selected), mSelectedList.size()));
    }


    /**
     * 设置多选模式
     *
     * @param open true 多选模式, false 普通模式
     * @return 本方法是否生效
     */
    private boolean setMultiModel(boolean open, int position) {
        // Returns false when the adapter is already in the requested mode; opening the mode also
        // selects the file at position.
        if (mFileAdapter.isSelectMode == open) {
            return false;
        }
        if (open) {
            updateSelectAndManagePanel();
            mFileAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));

            mFileAdapter.notifyDataSetChanged();
            return true;
        }

        mFileAdapter.setSelectMode(false);
        mFileAdapter.notifyDataSetChanged();
        return true;
    }

    private void getPhotoDir() {
        // The loading dialog is dismissed in the result callback.
        showLoading(R.string.loading, true);

        Bundle args = new Bundle();
        args.putInt("backupType", 1);
        MediaStoreHelper.getMediaDirs(UploadPhotoActivity.this, args, new MediaStoreHelper.PhotosResultCallback() {
            @Override
            public void onResultCallback(List<MediaDirectory> photoDirs) {
                // Once the activity is finishing, the results are dropped.
                if (!UploadPhotoActivity.this.isFinishing()) {
                    dismissLoading();
                    // The shared list is replaced before the post; the adapter is told about the
                    // change inside it, on the UI thread.
                    directories.clear();
                    directories.addAll(photoDirs);

                    mainHandler.post(() -> {
                        mPhotoDirAdapter.notifyDataSetChanged();

                        // Clears any grid left from an earlier load, so old files are not shown
                        // next to the new folder list.
                        mFileList.clear();
                        mFileAdapter.notifyDataSetChanged();

                        if(EmptyUtils.isEmpty(directories)) {
                            mDirListView.setVisibility(View.GONE);
                        } else {
                            mDirListView.setVisibility(View.VISIBLE);
                        }
                        mRecyclerView.setVisibility(View.GONE);
                    });
                }
            }
        });

    }

    /**
     * 更新当前文件夹的文件列表
     */
    private void updateDirFiles() {
        //在子线程中加载数据，避免阻塞主线程
        executorService.execute(() -> {
            //清空文件列表
            final ArrayList<LocalFile> files = new ArrayList<>();
            // Runs on a pool thread and reads directories and mSelectedDirPath as they stand when
            // the task starts.
            for (MediaDirectory directory : directories) {
                //通过封面图，获取到所在的文件夹
                if (directory.getCoverPath().contains(mSelectedDirPath)) {
                    // Any directory whose cover path contains the chosen cover path contributes
                    // its files, and usually only the tapped directory matches.
                    files.addAll(directory.getFiles());
                }
            }
            // Files are gathered into a local list and swapped in on the main thread, so the
            // adapter's list only changes there.
            mainHandler.post(() -> {
                mFileList.clear();
                mFileList.addAll(files);
                UploadPhotoActivity.this.notifyRefreshComplete();
            });
        });
    }

}
