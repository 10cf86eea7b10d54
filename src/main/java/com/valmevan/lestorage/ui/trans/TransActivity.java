/*
 * Hosts the transfer screens in a ViewPager2 with a sliding tab bar: upload and download pages,
 * then an Other page when the isSafebox extra is true, or Backup and Other pages when it is false.
 * The title bar's more button appears only on the upload and download tabs. It opens a task
 * dialog, and doManageTask applies the chosen action to that tab's manager from FusionService and
 * to the transfer history table. The safebox flag picks the box managers and is passed to each
 * history call that takes it.
 */
package com.valmevan.lestorage.ui.trans;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.MyFragmentStateAdapter;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.DownloadManager;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.model.transfer.UploadManager;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.dialog.TaskManageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransActivity extends BaseActivity {

    /**
     * doManageTask reads action codes 0 to 5 in this order: pause, resume, clear all, retry
     * failed, clear failed, clear completed.
     */
    private static final int[] TRANS_CONTROL_TITLE = new int[]{R.string.pause_transfer_tasks,
            R.string.continue_transfer_tasks,
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks,
            R.string.clear_completed_tasks};

    private SlidingTabLayout mTabLayout;
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private ViewPager2 viewPager;
    private FusionService fusionService;
    /**
     * Read once from the launching intent and false when absent; it fixes the page set and which
     * managers and history rows the actions touch.
     */
    private boolean isSafebox = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        isSafebox = getIntent().getBooleanExtra("isSafebox",false);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume; while it is null doManageTask does nothing.
        fusionService = MyApplication.getService();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.trans_title);
        mTitleLayout.setOnClickBack(this);
        // The more button starts visible because the pager opens on the upload tab.
        mTitleLayout.setTransImg(R.drawable.icon_title_more);
        mTitleLayout.setTransImgVisibility(View.VISIBLE);
        mTitleLayout.setTransImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlTaskDialog();
            }
        });
        initTabLayout();
    }

    private void initTabLayout() {
        String titleArr[];
        // Pages 0 and 1 are always upload and download, which doManageTask relies on when it
        // branches on position; titleArr must list titles in the same order as fragmentList.
        fragmentList.add(UploadTransFmt.newInstance(isSafebox));
        fragmentList.add(DownloadTransFmt.newInstance(isSafebox));
        if(isSafebox){
            titleArr = new String[]{getString(R.string.file_manage_upload),getString(R.string.file_manage_download),
                    getString(R.string.trans_other)};
            fragmentList.add(OtherTransFmt.newInstance());
        }else {
            fragmentList.add(BackupTransFmt.newInstance());
            fragmentList.add(OtherTransFmt.newInstance());
            titleArr = new String[]{getString(R.string.file_manage_upload),getString(R.string.file_manage_download),
                    getString(R.string.file_manage_backup),getString(R.string.trans_other)};
        }

        viewPager = $(R.id.view_pager);
        MyFragmentStateAdapter pagerAdapter = new MyFragmentStateAdapter(TransActivity.this, fragmentList);
        viewPager.setAdapter(pagerAdapter);

        mTabLayout = $(R.id.tab_layout);
        mTabLayout.setViewPager(viewPager, titleArr);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The dialog builds actions only for positions 0 and 1, so the button is hidden on
                // every other tab.
                if (position == 0 || position == 1){
                    mTitleLayout.setTransImgVisibility(View.VISIBLE);
                }else {
                    mTitleLayout.setTransImgVisibility(View.GONE);
                }
            }
            @Override
            public void onTabReselect(int position) {
            }
        });
    }

    private void showControlTaskDialog() {
        // The tab is captured when the dialog opens, so an action applies to that tab even if the
        // pager moves before the user picks one; other tabs get an empty list.
        final int mCurPosition = mTabLayout.getCurrentTab();
        ArrayList<String> listRes = new ArrayList<>();
        if (mCurPosition == 0 || mCurPosition == 1) {
            for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
                listRes.add(getString(TRANS_CONTROL_TITLE[i]));
            }
        }

        TaskManageDialog taskManageDialog = new TaskManageDialog(this, listRes);
        taskManageDialog.setOnItemClickListener(new TaskManageDialog.OnActionListener() {
            @Override
            public void onClick(int action) {
                doManageTask(mCurPosition, action);
            }
        });
        taskManageDialog.show();
    }

    private void doManageTask(int position, int action) {
        if(fusionService == null){
            return;
        }
        // uid and sn limit every history call to the user and device that LoginManage reports.
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        // History calls pass 2 for upload records and 1 for download records.
        if (position == 0) { // upload task
            UploadManager uploadManager = isSafebox ? fusionService.getUploadBoxManager() : fusionService.getUploadManager();
            if (action == 0) uploadManager.pause();
            else if (action == 1) uploadManager.resume();
            else if (action == 2) {
                uploadManager.clearUpload();
                // For upload, the history rows are cleared 1000 ms later on the main thread rather
                // than right after clearUpload; the download clear below leaves history untouched.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TransferHistoryDao.clear(uid, sn, 2, false, isSafebox);
                    }
                }, 1000);
            } else if (action == 3) { // retry failed tasks
                // Each failed row is removed from history before its transfer is queued again with
                // the same source and target; with no failed rows nothing happens.
                List<TransferHistory> histories = TransferHistoryDao.all(uid, sn, 2, TransferState.FAILED.getName(), isSafebox);
                for (TransferHistory history : histories) {
                    TransferHistoryDao.remove(uid, sn, history.getSrcPath(), history.getToPath());
                    uploadManager.enqueue(new UploadElement(new File(history.getSrcPath()), history.getToPath()));
                }
            } else if (action == 4) {
                // Removes only history rows in the failed state; action 5 does the same for
                // completed rows.
                TransferHistoryDao.clear(uid, sn, 2, TransferState.FAILED.getName(), isSafebox);
            } else if (action == 5) {
                TransferHistoryDao.clear(uid, sn, 2, TransferState.COMPLETE.getName(), isSafebox);
            }
        } else if (position == 1) { // download task
            DownloadManager downloadManager = isSafebox ? fusionService.getDownloadBoxManager() : fusionService.getDownloadManager();
            if (action == 0) downloadManager.pause();
            else if (action == 1) downloadManager.resume();
            else if (action == 2) downloadManager.clearDownload();
            else if (action == 3) {
                List<TransferHistory> histories = TransferHistoryDao.all(uid, sn, 1, TransferState.FAILED.getName(), isSafebox);
                for (TransferHistory history : histories) {
                    TransferHistoryDao.remove(uid, sn, history.getSrcPath(), history.getToPath());
                    // Download retries rebuild the device file from the stored path, name and
                    // size.
                    downloadManager.enqueue(new DownloadElement(new OneOSFile(history.getSrcPath(), history.getName(), history.getSize()), history.getToPath()));
                }
            } else if (action == 4) {
                TransferHistoryDao.clear(uid, sn, 1, TransferState.FAILED.getName(), isSafebox);
            } else if (action == 5) {
                TransferHistoryDao.clear(uid, sn, 1, TransferState.COMPLETE.getName(), isSafebox);
            }
        }

    }
}
