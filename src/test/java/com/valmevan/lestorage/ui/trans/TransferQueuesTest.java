/*
 * Tests the transfer list's queues: uploads and downloads paused and resumed from the title menu
 * or one row at a time, a download resuming from a partial file, the safe box's own queue, the
 * device's copy and move tasks in the Other tab, and failure, clearing and retry. Each test opens
 * the transfer screen after login, queues work through the app's service or FileDownloadManager,
 * and then reads the tabs' adapters and the files on both sides. The title menu is often opened
 * before tasks are queued, so that pause can be tapped straight after. The helpers find a tab's
 * fragment view, its adapter items and rows scrolled into view; paused and waiting read the states
 * of the upload entries.
 */
package com.valmevan.lestorage.ui.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.fileManager.FileDownloadManager;
import com.valmevan.lestorage.model.transfer.TransferElement;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The transfer list's queues, paused and resumed in bulk from the title menu and one task at a time. */
@RunWith(RobolectricTestRunner.class)
public class TransferQueuesTest extends WithStandIns {
    /**
     * 1024 * 1024 = 1,048,576 bytes (1 MiB) for every generated file.
     */
    private static final int SIZE = 1024 * 1024;

    private static TransActivity openTransfers() throws InterruptedException {
        MainActivity main = Ui.openDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the service restores saved transfers 3 s after login
        main.findViewById(R.id.iv_home_trans).performClick();
        return Ui.next(TransActivity.class);
    }

    /** Files of SIZE bytes (each its own content) in the folder. */
    private static List<File> files(File dir, int n) throws IOException {
        // File i is filled with byte i, so f0.bin holds only 0s and f3.bin only 3s, and no two
        // files share their content.
        dir.mkdirs();
        List<File> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] bytes = new byte[SIZE];
            Arrays.fill(bytes, (byte) i);
            File file = new File(dir, "f" + i + ".bin");
            Files.write(file.toPath(), bytes);
            list.add(file);
        }
        return list;
    }

    private static View tab(TransActivity trans, Class<? extends Fragment> type) {
        // The view of the first fragment of that type; null until the tab's fragment exists, which
        // callers wait on.
        for (Fragment f : trans.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** The tab's list as its adapter holds it (transfers, or the device's tasks). */
    private static List<?> items(View tab) {
        // Reads the adapter's items directly, so hidden entries and ones not yet drawn count too.
        return ((BaseQuickAdapter<?, ?>) ((RecyclerView) tab.findViewById(R.id.recycler_view)).getAdapter()).getItems();
    }

    private static long paused(View tab) {
        // Counts the entries in the PAUSE state.
        return items(tab).stream().filter(e -> ((TransferElement) e).getState() == TransferState.PAUSE).count();
    }

    /** A paused upload whose file has not reached the device (one may have arrived just as the queue was paused). */
    private static TransferElement waiting(View tab, File up) {
        for (Object e : items(tab)) {
            TransferElement element = (TransferElement) e;
            // An entry counts as waiting only if it is paused and its file is not yet on the
            // device; if none remains the test fails with an AssertionError.
            if (element.getState() == TransferState.PAUSE && !new File(up, element.getSrcName()).exists()) {
                return element;
            }
        }
        throw new AssertionError("no paused upload left");
    }

    /** The row of the list's item at, scrolled into view. */
    private static View row(View tab, int at) throws InterruptedException {
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        // RecyclerView only binds rows near the screen, so the item is scrolled to and its holder
        // waited for before its view is used.
        list.scrollToPosition(at);
        assertTrue(Ui.waitFor(() -> list.findViewHolderForAdapterPosition(at) != null));
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    @Test
    public void uploadsPausedResumedDeleted() throws Exception {
        TransActivity trans = openTransfers();
        List<File> files = files(new File(Environment.getExternalStorageDirectory(), "up"), 8);
        // The menu is opened before the eight uploads are queued, so pause can be tapped right
        // after them.
        trans.findViewById(R.id.img_trans).performClick();
        View menu = Ui.dialog();
        FusionService service = MyApplication.getService();
        for (File file : files) {
            service.addUploadTask(file, "public/disk1/up/", 2);
        }
        assertTrue(Ui.tapText(menu, trans.getString(R.string.pause_transfer_tasks)));
        View tab = tab(trans, UploadTransFmt.class);
        // At least 3 of the 8 must be paused; some may already be sending or done.
        assertTrue(Ui.waitFor(() -> paused(tab) >= 3));
        // The condition is never true, so this only spends the wait, letting uploads already under
        // way settle before the count below.
        Ui.waitFor(() -> false);
        File up = new File(folder, "public/disk1/up");
        int before = up.exists() ? up.list().length : 0;

        TransferElement resumed = waiting(tab, up);
        // Tapping one paused row's status icon resumes that upload only.
        row(tab, items(tab).indexOf(resumed)).findViewById(R.id.icon_status).performClick();
        assertTrue("resumed alone", Ui.waitFor(() -> new File(up, resumed.getSrcName()).length() == SIZE));
        // Exactly one more file on the device: the other paused uploads stayed paused.
        assertEquals(before + 1, up.list().length);

        TransferElement deleted = waiting(tab, up);
        // A long press asks to delete the entry; after confirming it leaves the list.
        row(tab, items(tab).indexOf(deleted)).performLongClick();
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.confirm)));
        assertTrue(Ui.waitFor(() -> !items(tab).contains(deleted)));

        trans.findViewById(R.id.img_trans).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.continue_transfer_tasks)));
        // 8 queued less 1 deleted gives 7 files; the wait is tried twice to allow for the larger
        // remaining queue.
        boolean sent = Ui.waitFor(() -> up.list().length == 7) || Ui.waitFor(() -> up.list().length == 7);
        assertTrue(Arrays.toString(up.list()), sent);
        // The deleted upload was never sent.
        assertFalse(new File(up, deleted.getSrcName()).exists());
        // Nothing remains in progress once all are sent.
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_processing), 0))));

        trans.findViewById(R.id.img_trans).performClick();
        // Clearing the completed uploads leaves the completed count at 0.
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.clear_completed_tasks)));
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_completed), 0))));
    }

    @Test
    public void downloadsPausedAndResumed() throws Exception {
        TransActivity trans = openTransfers();
        List<File> files = files(new File(folder, "public/disk1/down"), 6);
        ArrayList<OneOSFile> chosen = new ArrayList<>();
        for (File file : files) {
            // Each entry names the device path, the file name and its size in bytes.
            chosen.add(new OneOSFile("public/disk1/down/" + file.getName(), file.getName(), file.length()));
        }
        assertTrue(Ui.tapText(trans.findViewById(R.id.tab_layout), trans.getString(R.string.file_manage_download)));
        trans.findViewById(R.id.img_trans).performClick(); // earlier downloads' records go first
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.clear_completed_tasks)));
        // The download tab's fragment may not exist yet right after the switch, hence the null
        // check.
        assertTrue(Ui.waitFor(() -> tab(trans, DownloadTransFmt.class) != null && Ui.shows(tab(trans, DownloadTransFmt.class),
                String.format(trans.getString(R.string.trans_fmt_completed), 0))));
        trans.findViewById(R.id.img_trans).performClick();
        View menu = Ui.dialog();
        new FileDownloadManager(trans, null).manage(chosen);
        assertTrue(Ui.tapText(menu, trans.getString(R.string.pause_transfer_tasks)));
        View tab = tab(trans, DownloadTransFmt.class);
        // At least 3 of the 6 downloads are paused.
        assertTrue(Ui.waitFor(() -> paused(tab) >= 3));
        File downloads = new File(LoginManage.getInstance().getUserSettings().getDownloadPath());
        Ui.waitFor(() -> false);
        long done = files.stream().filter(f -> new File(downloads, f.getName()).exists()).count();
        // With at least 3 of 6 paused, at most 3 can have finished.
        assertTrue("paused ones wait", done <= 3);

        trans.findViewById(R.id.img_trans).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.continue_transfer_tasks)));
        // After continuing, all 6 downloads complete.
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_completed), 6))));
        // The pattern also matches renamed copies such as "f2(1).bin", so a file downloaded twice
        // would push the count above 6.
        assertEquals("no file twice", 6, downloads.list((dir, name) -> name.matches("f\\d.*\\.bin")).length);
        for (File file : files) {
            assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(downloads, file.getName()).toPath())));
        }
    }

    /** A download that left half its file behind (paused, then the app closed) picks up from there: the whole file, and its record says so. */
    @Test
    public void downloadResumesFromPartialFile() throws Exception {
        TransActivity trans = openTransfers();
        byte[] bytes = new byte[SIZE];
        // A fixed seed gives the same random bytes on every run.
        new Random(7).nextBytes(bytes);
        File file = new File(folder, "public/disk1/half/resumed.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        File downloads = new File(LoginManage.getInstance().getUserSettings().getDownloadPath());
        downloads.mkdirs();
        // ".resumed.bin.tmp" holds the first SIZE / 2 = 524,288 bytes, as a paused download would
        // have left it.
        Files.write(new File(downloads, "." + file.getName() + ".tmp").toPath(), Arrays.copyOf(bytes, SIZE / 2));
        assertTrue(Ui.tapText(trans.findViewById(R.id.tab_layout), trans.getString(R.string.file_manage_download)));
        trans.findViewById(R.id.img_trans).performClick();
        // Clearing earlier records first makes this download the only completed one and row 0.
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.clear_completed_tasks)));
        assertTrue(Ui.waitFor(() -> tab(trans, DownloadTransFmt.class) != null && Ui.shows(tab(trans, DownloadTransFmt.class),
                String.format(trans.getString(R.string.trans_fmt_completed), 0))));
        View tab = tab(trans, DownloadTransFmt.class);

        new FileDownloadManager(trans, null).manage(new ArrayList<>(Arrays.asList(
                new OneOSFile("public/disk1/half/" + file.getName(), file.getName(), SIZE))));
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_completed), 1))));
        // The resumed file matches the source byte for byte, so the second half joined the first
        // correctly.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(downloads, file.getName()).toPath())));
        TextView size = row(tab, 0).findViewById(R.id.tv_progress);
        // The record shows the full size, 1,048,576 bytes as "1.00 MB", not just the half that was
        // fetched.
        assertEquals("1.00 MB", size.getText().toString());
    }

    /** In the safe box's transfer list (as its file list opens it) the title menu drives the safe box's own queue. */
    @Test
    public void safeboxMenuPausesSafeboxQueue() throws Exception {
        Ui.openDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Built as the safe box's file list opens it, with isSafebox set.
        TransActivity trans = Robolectric.buildActivity(TransActivity.class, new Intent().putExtra("isSafebox", true)).setup().get();
        List<File> files = files(new File(Environment.getExternalStorageDirectory(), "box"), 8);
        trans.findViewById(R.id.img_trans).performClick();
        View menu = Ui.dialog();
        for (File file : files) {
            MyApplication.getService().addUploadTask(file, "safebox/up/", 2);
        }
        assertTrue(Ui.tapText(menu, trans.getString(R.string.pause_transfer_tasks)));
        assertTrue(Ui.waitFor(() -> paused(tab(trans, UploadTransFmt.class)) >= 3));
        Ui.waitFor(() -> false);
        // Safe box uploads land under safebox/<uid>/up.
        File box = new File(folder, "safebox/" + LoginManage.getInstance().getUserInfo().getUid() + "/up");
        // The pause reached the safe box queue: fewer than all 8 files arrived.
        assertTrue(!box.exists() || box.list().length < 8);
    }

    /** The Other tab lists the device's own copy and move tasks; a long press cancels a running copy and deletes
     * a finished task. */
    @Test
    public void deviceCopyMoveTasks() throws Exception {
        TransActivity trans = openTransfers();
        // Each file holds its own name as text; a.txt and b.txt already exist in dst.
        for (String name : new String[]{"src/a.txt", "src/b.txt", "src/c.txt", "dst/a.txt", "dst/b.txt"}) {
            File file = new File(folder, "public/disk1/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "public/disk1/src/big.bin"), "rw")) {
            // 100 << 20 = 104,857,600 bytes.
            big.setLength(100 << 20); // 5 s to copy at the device's pace
        }
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // Records a finished copy of two files and a move; the copy (true) lists as finished and
        // the move (false) as the one failure.
        standIns.device.happened(uid, "copy", Arrays.asList("public/disk1/src/a.txt", "public/disk1/src/b.txt"), "public/disk1/dst/", true);
        standIns.device.happened(uid, "move", Arrays.asList("public/disk1/src/c.txt"), "public/", false);
        // A copy started through the device API, still running when the tab loads.
        assertEquals(0, RetrofitManager.getDeviceRetrofit(DeviceAPI.class).copy(Map.of("path",
                Arrays.asList("public/disk1/src/big.bin"), "to_dir", "public/disk1/dst/")).blockingGet().getCode());
        assertTrue(Ui.tapText(trans.findViewById(R.id.tab_layout), trans.getString(R.string.trans_other)));
        // A two-file copy is labelled by its first name in curly quotes followed by the more-files
        // text.
        String copied = "\u201ca.txt\u201d" + trans.getString(R.string.txt_more_file_name);
        assertTrue(Ui.waitFor(() -> {
            View tab = tab(trans, OtherTransFmt.class);
            return tab != null && Ui.shows(tab, copied) && Ui.shows(tab, "c.txt") && Ui.shows(tab, "big.bin")
                    && Ui.shows(tab, trans.getString(R.string.trans_copy_start))
                    && Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_failed), 1));
        }));
        View tab = tab(trans, OtherTransFmt.class);
        row(tab, 0).performLongClick(); // the running copy lists first
        assertTrue(Ui.shows(Ui.dialog(), trans.getString(R.string.tip_cancel_transfer_task)));
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.confirm)));
        // The finished copy and the cancelled one now both count as completed.
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_completed), 2))));
        TextView cancelled = row(tab, 1).findViewById(R.id.tv_path); // after the finished copy
        String copyCancelled = trans.getString(R.string.file_manage_copy) + trans.getString(R.string.txt_cancel);
        assertTrue(cancelled.getText().toString(), cancelled.getText().toString().startsWith(copyCancelled));
        // Cancelling removes the partly copied big.bin from the destination.
        assertTrue(Ui.waitFor(() -> !new File(folder, "public/disk1/dst/big.bin").exists()));

        row(tab, 0).performLongClick(); // the finished copy lists before the cancelled one and the failed move
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.confirm)));
        // Deleting the finished copy leaves only the cancelled copy as completed.
        assertTrue(Ui.waitFor(() -> !Ui.shows(tab, copied)
                && Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_completed), 1))));

        // two tabs picked one right after the other: the second fetch goes out before the first reply lands
        tab.findViewById(R.id.tag_completed).performClick();
        // Lets the first tab's fetch go out before the second tab is picked.
        shadowOf(Looper.getMainLooper()).idle();
        tab.findViewById(R.id.tag_failed).performClick();
        // 20 rounds of 50 ms give both replies about a second to land.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the failed move is listed, once: the earlier reply for the completed tab must not
        // add to it.
        assertEquals("the failed move once", 1, items(tab).size());
        assertTrue(Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_failed), 1)));
    }

    /** A folder upload whose file goes missing while it is sent fails, instead of staying in progress for ever. */
    @Test
    public void folderUploadEndsWhenItsFileFails() throws Exception {
        TransActivity trans = openTransfers();
        // 100 << 20 bytes, large enough to be mid-send when it is deleted.
        File big = new File(Environment.getExternalStorageDirectory(), "vanishing/big.bin");
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(100 << 20);
        }
        // The whole folder is queued as one upload, listed under the folder's name.
        MyApplication.getService().addUploadTask(big.getParentFile(), "public/disk1/", 2);
        View tab = tab(trans, UploadTransFmt.class);
        BooleanSupplier listed = () -> items(tab).stream().anyMatch(e -> ((TransferElement) e).getSrcName().equals("vanishing"));
        BooleanSupplier sending = () -> items(tab).stream().anyMatch(e -> ((TransferElement) e).getSrcName().equals("vanishing")
                && ((TransferElement) e).getSpeed() > 0); // its file's first chunks are on the device
        assertTrue(Ui.waitFor(sending));
        // Removes the file while its upload is in progress.
        assertTrue(big.delete());
        for (int i = 0; i < 30; i++) { // the chunk is tried again 10 times, 2 s apart
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The failed folder upload leaves the list shown in the tab instead of staying in
        // progress.
        assertTrue(Ui.waitFor(() -> !listed.getAsBoolean()));
        assertTrue(big.getParentFile().delete()); // so that no later login restores its record
    }

    /** Clearing the queue while it sends leaves no unfinished record behind for the next login to restore. */
    @Test
    public void clearedUploadsStayCleared() throws Exception {
        TransActivity trans = openTransfers();
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        for (File file : files(new File(Environment.getExternalStorageDirectory(), "cleared"), 8)) {
            MyApplication.getService().addUploadTask(file, "public/disk1/cleared/", 2);
        }
        // Waits until the queued uploads have unfinished records in the database.
        assertTrue(Ui.waitFor(() -> !TransferHistoryDao.all(uid, sn, 2, false, false).isEmpty()));
        trans.findViewById(R.id.img_trans).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.clear_transfer_tasks)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the records go a second later
        // No unfinished upload records remain for this user and device.
        assertEquals(0, TransferHistoryDao.all(uid, sn, 2, false, false).size());
    }

    /** An upload whose phone file is missing fails; once the file is back, the menu's retry sends it. */
    @Test
    public void failedUploadRetried() throws Exception {
        TransActivity trans = openTransfers();
        // The file does not exist yet, so the upload fails.
        File file = new File(Environment.getExternalStorageDirectory(), "later/notes.txt");
        MyApplication.getService().addUploadTask(file, "public/disk1/later/", 2);
        View tab = tab(trans, UploadTransFmt.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_failed), 1))));

        file.getParentFile().mkdirs();
        // Recreates the file with new content before the retry.
        Files.write(file.toPath(), "back".getBytes());
        trans.findViewById(R.id.img_trans).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), trans.getString(R.string.retry_failed_tasks)));
        // The retry clears the failed count, and the file then arrives with the new content.
        assertTrue(Ui.waitFor(() -> Ui.shows(tab, String.format(trans.getString(R.string.trans_fmt_failed), 0))));
        File sent = new File(folder, "public/disk1/later/notes.txt");
        assertTrue(Ui.waitFor(sent::exists));
        assertEquals("back", new String(Files.readAllBytes(sent.toPath())));
    }
}
