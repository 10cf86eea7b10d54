/*
 * Robolectric tests of phone backup that check the StandIns device's folders, not just the app's
 * state. openDevice grants storage access and lets the backup service restore its tasks. media
 * writes phone files as plain files and documents writes them through MediaStore, and count reads
 * how many files reached a backup subfolder. Each test turns backup on, pauses it, checks that
 * nothing arrives while paused, continues, and waits for every file. Settings and backup file rows
 * stay in the app's database across tests, so backupOff clears them and stops the backup types
 * used.
 */
package com.valmevan.lestorage.ui.tool.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.ui.trans.BackupTransFmt;
import com.valmevan.lestorage.ui.trans.TransActivity;
import com.valmevan.lestorage.widget.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** Phone backup: files really land in the device's backup folders. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBackupTest extends WithStandIns {
    /** The app's database outlives a test in this host: backup is left off for the tests after. */
    @After
    public void backupOff() {
        // Clears for the logged-in uid and the device serial, so it relies on that login still
        // being held after the test.
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        BackupSettingDao.clear(uid, StandIns.SN);
        BackupFileDao.clearBackupFile(uid, StandIns.SN);
        // Types 1, 2 and 4 are the ones these tests count rows of through BackupFileDao.
        for (int type : new int[]{1, 2, 4}) {
            MyApplication.getService().stopBackup(type);
        }
    }

    private static MainActivity openDevice() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Both the storage permissions and the manage-external-storage app op are granted, so the
        // app is allowed to read the phone's files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity main = Ui.openDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the service restores its tasks 3 s after login
        return main;
    }

    /** Phone media files, n of the name pattern in the folder, size bytes each. */
    private static void media(String dir, String pattern, int n, int size) throws IOException {
        new File(dir).mkdirs();
        for (int i = 0; i < n; i++) {
            // File i is named from the pattern with i and filled with byte i. For example,
            // "IMG_07.jpg" at size 60 * 1024 holds 61440 bytes of value 7.
            Files.write(new File(dir, String.format(pattern, i)).toPath(), bytes(i, size));
        }
    }

    /** n documents saved through the MediaStore into the external storage folder, as an app saves them. */
    private static void documents(String folder, String pattern, int n, int size) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < n; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Files.FileColumns.DISPLAY_NAME, String.format(pattern, i));
            row.put(MediaStore.Files.FileColumns.RELATIVE_PATH, folder + "/");
            // Inserting the row gives the new item's URI, and the stream opened on that URI writes
            // the content. try-with-resources closes it after each file.
            try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), row))) {
                out.write(bytes(i, size));
            }
        }
    }

    private static byte[] bytes(int fill, int size) {
        byte[] bytes = new byte[size];
        // The byte cast keeps only fill's low eight bits.
        Arrays.fill(bytes, (byte) fill);
        return bytes;
    }

    private static int count(String dir) {
        // The phone's backup root on disk1 has a name that includes Build.MODEL; dir picks the
        // subfolder under it.
        String[] names = new File(folder, "public/disk1/来自" + android.os.Build.MODEL + "的手机备份/" + dir).list();
        // A folder not yet created lists as null and counts as 0.
        return names == null ? 0 : names.length;
    }

    /** Backup of the album and videos turned on from the home card, paused and continued there. */
    @Test
    public void homeCardTurnsOnPausesContinues() throws Exception {
        MainActivity main = openDevice();
        new File(Constants.BACKUP_PICTURE_SCREENSHOTS).mkdirs(); // a phone's usual folders
        // 40 images and 2 videos, 60 KiB each, all in the camera folder.
        media(Constants.BACKUP_CAMERA, "IMG_%02d.jpg", 40, 60 * 1024);
        media(Constants.BACKUP_CAMERA, "VID_%02d.mp4", 2, 60 * 1024);
        View card = main.findViewById(R.id.fmt_backup_status);
        TextView button = card.findViewById(R.id.tv_start_backup);
        assertTrue(Ui.waitFor(() -> Ui.shows(card, main.getString(R.string.open_now))));
        button.performClick();
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        BackupSettings settings = BackupSettingDao.getSettings(uid, StandIns.SN);
        assertTrue(settings.getAutoBackupAlbum() && settings.getAutoBackupVideo());
        // Turning both switches on records backup folder rows: three of type 1 and two of type 2
        // here.
        assertEquals(3, BackupFileDao.all(uid, StandIns.SN, 1).size());
        assertEquals(2, BackupFileDao.all(uid, StandIns.SN, 2).size());

        String pause = main.getString(R.string.backup_pause);
        // The progress text must read as the format with any done count and 42 in total, that is
        // 40 images plus 2 videos. The two placeholders are turned into regex parts.
        String progress = main.getString(R.string.backup_start_count_format).replace("%1$d", "\\d+").replace("%2$d", "42");
        TextView info = card.findViewById(R.id.tv_info);
        assertTrue(Ui.waitFor(() -> Ui.shows(card, pause) && info.getText().toString().matches(progress)));
        button.performClick();
        // Tapping while backup runs pauses it, and the button turns to continue at once.
        assertEquals(main.getString(R.string.backup_continue), button.getText().toString());
        Thread.sleep(1000); // uploads under way when paused end
        int paused = count("相册/Camera");
        Ui.waitFor(() -> false); // a while in which the paused backup sends nothing
        assertEquals(paused, count("相册/Camera"));
        // A count below 40 shows the pause came before the album finished.
        assertTrue(paused < 40);
        assertTrue(Ui.shows(card, main.getString(R.string.backup_continue)));

        button.performClick();
        assertEquals(pause, button.getText().toString());
        String complete = main.getString(R.string.backup_complete);
        // Two waits in a row give the backup twice the usual time to finish.
        assertTrue(Ui.waitFor(() -> Ui.shows(card, complete)) || Ui.waitFor(() -> Ui.shows(card, complete)));
        // Once resumed, every file must arrive: 40 images and 2 videos in their Camera subfolders.
        assertEquals(40, count("相册/Camera"));
        assertEquals(2, count("视频/Camera"));
    }

    /** The backup screen's switches, a documents folder chosen, its files backed up, paused and continued
     *  from the transfer list's Backup tab, then the folder left out again. */
    @Test
    public void backupScreenFoldersAndBackupTab() throws Exception {
        MainActivity main = openDevice();
        // 120 documents of 8 KiB each, saved into Documents through MediaStore.
        documents("Documents", "doc%03d.pdf", 120, 8 * 1024);
        main.findViewById(R.id.layout_tool_backup).performClick();
        BackupActivity backup = Ui.next(BackupActivity.class);
        String uid = LoginManage.getInstance().getUserInfo().getUid();

        // Each tap turns a switch off, mobile network use and background backup, as the saved
        // settings then show.
        Ui.tap(backup.findViewById(R.id.btn_wifi_backup));
        Ui.tap(backup.findViewById(R.id.btn_auto_backup_background));
        BackupSettings settings = BackupSettingDao.getSettings(uid, StandIns.SN);
        assertFalse("Wi-Fi only", settings.getMobileNetwork());
        assertFalse(settings.getBackgroundBackup());

        // Turning documents on saves the setting and opens the folder chooser.
        Ui.tap(backup.findViewById(R.id.btn_auto_backup_doc));
        assertTrue(BackupSettingDao.getSettings(uid, StandIns.SN).getAutoBackupDoc());
        SelectBackupDirActivity dirs = Ui.next(SelectBackupDirActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(dirs, "Documents")));
        // This folder's switch is kept so the folder can be left out again at the end.
        SwitchButton documents = row(dirs.findViewById(R.id.listview_photo_dir), "Documents").findViewById(R.id.btn_state);
        Ui.tap(documents);
        // Choosing the folder adds one row of type 4.
        assertEquals(1, BackupFileDao.all(uid, StandIns.SN, 4).size());

        String progress = backup.getString(R.string.backup_status_fmt).replace("%1$d", "\\d+").replace("%2$d", "\\d+");
        // Backup has started once the status text matches the format with any two counts.
        assertTrue(Ui.waitFor(() -> ((TextView) backup.findViewById(R.id.tv_backup_status)).getText().toString().matches(progress)));
        backup.findViewById(R.id.iv_go_trans).performClick();
        TransActivity trans = Ui.next(TransActivity.class);
        assertTrue(Ui.tapText(trans.findViewById(R.id.tab_layout), trans.getString(R.string.file_manage_backup)));
        assertTrue(Ui.waitFor(() -> backupRow(trans) != null));
        // The row's status icon pauses the documents backup; the second tap below continues it.
        backupRow(trans).findViewById(R.id.icon_status).performClick();
        Thread.sleep(1000);
        int paused = count("文档/Documents");
        Ui.waitFor(() -> false);
        assertEquals(paused, count("文档/Documents"));
        // A count below 120 shows the backup paused part way.
        assertTrue(paused < 120);
        backupRow(trans).findViewById(R.id.icon_status).performClick();
        // Two waits give all 120 documents twice the usual time to arrive.
        assertTrue(Ui.waitFor(() -> count("文档/Documents") == 120) || Ui.waitFor(() -> count("文档/Documents") == 120));

        // Turning the folder off again removes its type 4 row.
        Ui.tap(documents);
        assertTrue(BackupFileDao.all(uid, StandIns.SN, 4).isEmpty());
    }

    /**
     * Searches only the rows attached to the RecyclerView; a text not found fails the test.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** The Backup tab's documents row, or null while not shown. */
    private static View backupRow(TransActivity trans) {
        // Matches the row whose type label fits the documents status format with any counts. It
        // looks only in Backup tab fragments that have a view, and returns null while none is laid
        // out.
        String docs = trans.getString(R.string.backup_status_doc_fmt).replace("%1$d", "\\d+").replace("%2$d", "\\d+");
        for (Fragment f : trans.getSupportFragmentManager().getFragments()) {
            if (f instanceof BackupTransFmt && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recycler_view);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView type = list.getChildAt(i).findViewById(R.id.tv_backup_type);
                    if (type.getText().toString().matches(docs)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }
}
