/*
 * Lists the phone's media folders for one backup type, taken from the "backupType" extra, and lets
 * the user switch backup on or off for each folder. On create, the paths already stored as
 * BackupFile rows for the current user id and device serial number fill mBackupPathList.
 * MediaStoreHelper then delivers the folder list asynchronously into directories, and both lists
 * are passed to the PhotoDirAdapter. Toggling a row updates mBackupPathList first, then writes or
 * deletes the database row and tells the FusionService to start or stop that folder; if the
 * database step fails, the list change is reverted. A loading dialog is shown on each toggle and
 * dismissed one second later.
 */
package com.valmevan.lestorage.ui.tool.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.PhotoDirAdapter;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.backup.file.BackupPriority;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.phone.media.MediaDirectory;
import com.valmevan.lestorage.model.phone.media.MediaStoreHelper;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.TitleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectBackupDirActivity extends BaseActivity {
    private static final String TAG = "SelectPhotoDirActivity";

    private PhotoDirAdapter mAdapter;
    /**
     * Folders returned by MediaStoreHelper. The instance given to the adapter is kept and refilled
     * in place on each result rather than replaced.
     */
    private List<MediaDirectory> directories = new ArrayList<>();
    private RecyclerView dirListView;
    /**
     * Folder paths that currently have backup on, kept in step with the BackupFile rows. It is
     * filled from the database in getMediaDir and changed on each toggle, and that change is
     * undone when the database step fails.
     */
    private ArrayList<String> mBackupPathList = new ArrayList<>();
    /**
     * One of the BackupType constants, defaulting to ALBUM when the extra is absent. It picks the
     * title, which rows and media folders are loaded, and the server type name cleared on delete.
     */
    private int backupType;
    private FusionService mBackupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_select_dir);
        // Fetched once here and used by addBackupFile and deleteBackupFile to start and stop
        // folder backups.
        mBackupService = MyApplication.getService();
        Intent intent = getIntent();
        if (intent != null) {
            backupType = intent.getIntExtra("backupType", BackupType.ALBUM);
        }
        // Views must exist before getMediaDir, because its callback updates mAdapter and
        // dirListView.
        initViews();
        getMediaDir();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        initTitleLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTvLeftVisibility(View.GONE);
        mTitleLayout.setOnClickBack(this);
        // Only the video, album and document types set a title here.
        if (backupType == BackupType.VIDEO) {
            mTitleLayout.setTitle(R.string.backup_select_video_dir);
        } else if (backupType == BackupType.ALBUM) {
            mTitleLayout.setTitle(R.string.backup_select_photo_dir);
        } else if (backupType == BackupType.DOC) {
            mTitleLayout.setTitle(R.string.backup_select_doc_dir);
        }
    }

    private void initAdapter() {
        mAdapter = new PhotoDirAdapter(this, directories, mBackupPathList, true);
        dirListView = $(R.id.listview_photo_dir);
        dirListView.setLayoutManager(new LinearLayoutManager(this));
        dirListView.setAdapter(mAdapter);
        // Handles taps on a row's switch; the switch's checked state decides whether backup is
        // enabled or disabled for that folder.
        mAdapter.addOnItemChildClickListener(R.id.btn_state, new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.btn_state) {
                    SwitchButton btnState = (SwitchButton) view;
                    // The folder path is the cover file's path up to its last slash, so
                    // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera. The cover path must
                    // contain a slash, otherwise substring(0, -1) throws.
                    String dir = directories.get(position).getCoverPath();
                    dir = dir.substring(0, dir.lastIndexOf("/"));
                    Log.d(TAG, "mPhotoClickListener onClick: " + dir);
                    // The path list is changed before the database call so that addBackupFile and
                    // deleteBackupFile can undo the change on failure.
                    if (btnState.isChecked()) {
                        showLoadingUI(true);
                        mBackupPathList.add(dir);
                        addBackupFile(dir);
                    } else if (!btnState.isChecked()) {
                        showLoadingUI(false);
                        mBackupPathList.remove(dir);
                        deleteBackupFile(dir);
                    }
                }
            }
        });
    }

    private void getMediaDir() {
        // Cleared first so that a repeat call does not duplicate paths.
        mBackupPathList.clear();
        ArrayList<String> dirPaths = new ArrayList<>();
        // Requires a logged-in user and a selected device; every BackupFile query in this class is
        // scoped by this uid and serial number.
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        // Album rows are loaded as the default. For the other types that list is cleared and
        // replaced by the matching query, so mBackupPathList ends up holding only paths of the
        // current type.
        List<BackupFile> backupFiles = BackupFileDao.all(uid, sn, BackupType.ALBUM);
        if (backupType == BackupType.VIDEO) {
            backupFiles.clear();
            backupFiles = BackupFileDao.all(uid, sn, BackupType.VIDEO);
        } else if (backupType == BackupType.AUDIO) {
            backupFiles.clear();
            backupFiles = BackupFileDao.all(uid, sn, BackupType.AUDIO);
        } else if (backupType == BackupType.DOC) {
            backupFiles.clear();
            backupFiles = BackupFileDao.all(uid, sn, BackupType.DOC);
        }
        for (BackupFile backupFile : backupFiles) {
            mBackupPathList.add(backupFile.getPath());
        }
        Collections.sort(dirPaths);
        // The dialog stays open until the MediaStoreHelper callback dismisses it.
        showLoading(R.string.loading, true);
        Bundle bundle = new Bundle();
        // The type is passed on in a Bundle under the same "backupType" key.
        bundle.putInt("backupType", backupType);
        MediaStoreHelper.getMediaDirs(this, bundle, new MediaStoreHelper.PhotosResultCallback() {
            @Override
            public void onResultCallback(List<MediaDirectory> dirs) {
                dismissLoading();
                directories.clear();
                directories.addAll(dirs);
                mAdapter.notifyDataSetChanged();
                Log.d(TAG, "onResultCallback: dirs is " + dirs.toString());
                // When no folders are found, the list view is hidden.
                if (EmptyUtils.isEmpty(directories)) {
                    dirListView.setVisibility(View.GONE);
                } else {
                    dirListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posted to the UI thread. The dialog text says whether the folder is being turned on (true)
     * or off (false), and refreshListDelayed closes it.
     */
    private void showLoadingUI(boolean open) {
        runOnUiThread(() -> {
            if (open) {
                showLoading(R.string.tip_opening_plugin);
            } else {
                showLoading(R.string.tip_closing_plugin);
            }
        });
    }

    /**
     * Inserts a BackupFile row for the folder with a null id and MID priority. A positive returned
     * id counts as success and registers the folder with the backup service. Any other id is a
     * failure: the path added by the click handler is removed again and the adapter is redrawn
     * from the reverted list.
     */
    private void addBackupFile(String dir) {
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        BackupFile backupFile = new BackupFile(null, uid, sn, dir, true,
                backupType, BackupPriority.MID, 0L, 0L);
        long id = BackupFileDao.insertBackupFile(backupFile);
        if (id > 0) {
            Log.d(TAG, backupType + ", add BackupFile success");
            backupFile.setId(id);
            mBackupService.addBackupDir(backupType, dir);
        } else {
            Log.d(TAG, "addBackupFile video failed path is " + dir);
            mBackupPathList.remove(dir);
            mAdapter.notifyDataSetChanged();
        }
        // Runs on success and failure alike, closing the dialog that showLoadingUI opened.
        refreshListDelayed();
    }

    /**
     * Each branch deletes the folder's row for the current type; a non-null result is the deleted
     * row, which is handed to the service to stop its backup. The folder's transfer history is
     * then cleared under the matching server type (VIDEO, PICTURE for ALBUM, AUDIO or DOC). A null
     * result counts as failure: the path removed by the click handler is added back and the list
     * is redrawn. Any other type value changes nothing but still closes the dialog.
     */
    private void deleteBackupFile(String path) {
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        if (backupType == BackupType.VIDEO) {
            BackupFile backupFile = BackupFileDao.deleteBackupFile(uid, sn, path, BackupType.VIDEO);
            if (backupFile != null) {
                mBackupService.stopBackup(backupType, backupFile);
                TransferHistoryDao.deleteBackup(uid, sn, path, OneOSFileType.getServerTypeName(OneOSFileType.VIDEO));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
                mBackupPathList.add(path);
                mAdapter.notifyDataSetChanged();
            }
        } else if (backupType == BackupType.ALBUM) {
            BackupFile backupFile = BackupFileDao.deleteBackupFile(uid, sn, path, backupType);
            if (backupFile != null) {
                mBackupService.stopBackup(backupType, backupFile);
                TransferHistoryDao.deleteBackup(uid, sn, path, OneOSFileType.getServerTypeName(OneOSFileType.PICTURE));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
                mBackupPathList.add(path);
                mAdapter.notifyDataSetChanged();
            }
        } else if (backupType == BackupType.AUDIO) {
            BackupFile backupFile = BackupFileDao.deleteBackupFile(uid, sn, path, BackupType.AUDIO);
            if (backupFile != null) {
                mBackupService.stopBackup(backupType, backupFile);
                TransferHistoryDao.deleteBackup(uid, sn, path, OneOSFileType.getServerTypeName(OneOSFileType.AUDIO));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
                mBackupPathList.add(path);
                mAdapter.notifyDataSetChanged();
            }
        } else if (backupType == BackupType.DOC) {
            BackupFile backupFile = BackupFileDao.deleteBackupFile(uid, sn, path, BackupType.DOC);
            if (backupFile != null) {
                mBackupService.stopBackup(backupType, backupFile);
                TransferHistoryDao.deleteBackup(uid, sn, path, OneOSFileType.getServerTypeName(OneOSFileType.DOC));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
                mBackupPathList.add(path);
                mAdapter.notifyDataSetChanged();
            }
        }
        refreshListDelayed();
    }

    /**
     * Only closes the loading dialog, one second (1 * 1000 ms) after the toggle, whatever the
     * outcome. The Handler is bound to the calling thread, which here is the UI thread of the
     * click handler.
     */
    private void refreshListDelayed() {
        // 延迟关闭loading
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismissLoading();
            }
        }, 1 * 1000);
    }
}
