/*
 * Tests moving files between the device and the phone: a device file downloaded to the phone's
 * download path and opened in a viewer, a phone file uploaded into a chosen device folder, and a
 * download refused without all-files access. Each test writes its device files under `folder`,
 * opens the file screens through FileScreens, and then waits on the bytes arriving where the copy
 * belongs, because the transfers finish in the background. Each run then checks the transfer list,
 * or for the refusal the permission dialog.
 */
package com.valmevan.lestorage.ui.file;

import static com.valmevan.lestorage.ui.file.FileScreens.act;
import static com.valmevan.lestorage.ui.file.FileScreens.list;
import static com.valmevan.lestorage.ui.file.FileScreens.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.ui.phone.UploadFileActivity;
import com.valmevan.lestorage.ui.trans.TransActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Device files down to the phone (to keep, or to open), phone files up into a folder. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends WithStandIns {
    /** The user's answer to the all-files access request. */
    private static void allFilesAccess(boolean granted) {
        // Robolectric's AppOpsManager shadow holds the answer for this app's uid and package; a
        // refusal is recorded as MODE_ERRORED rather than left unset.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so for example bytes(70_000) gives the same
        // 70,000 bytes on every run and a failure can be repeated.
        new Random(size).nextBytes(data);
        return data;
    }

    /** The title bar's transfer icon, then the tab with that title: whether it lists the file. */
    private static boolean transfersShow(FileListActivity screen, int tab, String name) throws InterruptedException {
        screen.findViewById(R.id.img_trans).performClick();
        TransActivity transfers = Ui.next(TransActivity.class);
        assertTrue(Ui.tapText(transfers.findViewById(R.id.tab_layout), screen.getString(tab)));
        return Ui.waitFor(() -> Ui.shows(transfers, name));
    }

    @Test
    public void downloadThenOpenDocument() throws Exception {
        byte[] pdf = bytes(70_000);
        // put only writes zero bytes, but it creates the docs folder; the random content is
        // written over the empty file on the next line.
        FileScreens.put(folder, "public/disk1/docs/report.pdf", 0);
        Files.write(new File(folder, "public/disk1/docs/report.pdf").toPath(), pdf);
        allFilesAccess(true);
        FileListActivity docs = FileScreens.open("docs");
        // the settings outlive the storage folder Robolectric gave earlier tests: downloads go to this test's
        UserSettings settings = LoginManage.getInstance().getUserSettings();
        String before = settings.getDownloadPath();
        settings.setDownloadPath(Environment.getExternalStorageDirectory() + "/Download");
        try {
            // The path is restored in the finally block, so a failed download still leaves the
            // setting as later tests expect it.
            download(docs, pdf);
        } finally {
            settings.setDownloadPath(before);
        }
    }

    private static void download(FileListActivity docs, byte[] pdf) throws Exception {
        RecyclerView rows = list(docs);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("report.pdf")));

        act(rows, "report.pdf", R.string.file_manage_download);
        // The toast only says the task was queued; the file itself is written later, hence the
        // wait on its length before the contents are compared.
        assertEquals(docs.getString(R.string.download_task_add_success), ShadowToast.getTextOfLatestToast());
        File saved = new File(LoginManage.getInstance().getUserSettings().getDownloadPath(), "report.pdf");
        assertTrue(Ui.waitFor(() -> saved.length() == pdf.length));
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertTrue(transfersShow(docs, R.string.file_manage_download, "report.pdf"));

        // a tap on the document fetches it whole, then hands it to a viewer app
        Ui.fileRow(rows, "report.pdf").performClick();
        Intent[] open = new Intent[1];
        // The lambda cannot assign a local, so the one-element array carries out the intent that
        // getNextStartedActivity handed over on the poll where it was not null.
        assertTrue(Ui.waitFor(() -> (open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("application/pdf", open[0].getType());
        // The viewer gets a content URI under the app's package name plus ".fileprovider", not a
        // path to the file.
        assertTrue(open[0].getData().toString().startsWith("content://" + docs.getPackageName() + ".fileprovider/"));
        // Opening keeps its own copy in a Files folder under the download path, apart from the
        // download checked above.
        File opened = new File(LoginManage.getInstance().getUserSettings().getDownloadPath() + "/Files", "report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void uploadIntoChosenFolder() throws Exception {
        byte[] notes = bytes(3_000_000); // two chunks
        // The phone's file is put at the root of external storage, where the upload picker lists
        // it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), notes);
        new File(folder, "public/disk1/inbox").mkdirs();
        allFilesAccess(true);
        FileListActivity work = FileScreens.open();
        // The same 600 ms pause comes before each tap on a freshly opened screen here, as the
        // timeline filter helper does to get past the app's double-tap guard.
        Thread.sleep(600);
        work.findViewById(R.id.iv_add).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), work.getString(R.string.upload_type_file)));
        UploadFileActivity upload = Ui.next(UploadFileActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(upload, "notes.txt")));
        assertTrue(Ui.tapText(upload.findViewById(R.id.recycler_view), "notes.txt"));

        // the upload button's folder: SelectDirActivity in its UPLOAD mode
        Thread.sleep(600);
        upload.findViewById(R.id.btn_upload_path).performClick();
        SelectDirActivity target = Ui.next(SelectDirActivity.class);
        // pick walks down from the files tab title through disk1 to inbox, waits for the title to
        // read inbox and then confirms.
        pick(target, work.getString(R.string.main_tab_file), "disk1", "inbox");
        assertTrue(target.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the picker's
        // result code and intent are passed on to the upload screen here.
        shadowOf(upload).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        assertTrue(((TextView) upload.findViewById(R.id.btn_upload_path)).getText().toString().contains("inbox"));

        Thread.sleep(600);
        upload.findViewById(R.id.btn_upload).performClick();
        File sent = new File(folder, "public/disk1/inbox/notes.txt");
        // 3,000,000 bytes must all arrive; equal length alone could be zeros, so the bytes are
        // compared next.
        assertTrue(Ui.waitFor(() -> sent.length() == notes.length));
        assertArrayEquals(notes, Files.readAllBytes(sent.toPath()));
        assertTrue(transfersShow(work, R.string.file_manage_upload, "notes.txt"));
    }

    @Test
    public void downloadNeedsAllFilesAccess() throws Exception {
        FileScreens.put(folder, "public/disk1/docs2/a.txt", 3);
        allFilesAccess(false);
        FileListActivity docs = FileScreens.open("docs2");
        assertTrue(Ui.waitFor(() -> Ui.fileNames(list(docs)).contains("a.txt")));
        act(list(docs), "a.txt", R.string.file_manage_download);
        // With access refused the download action shows the storage permission dialog and no
        // success toast, so the task is never queued.
        assertTrue(Ui.shows(Ui.dialog(), docs.getString(R.string.permission_storage_content)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // One second gives a wrongly started download time to write before its absence is checked.
        Thread.sleep(1000);
        assertFalse(new File(LoginManage.getInstance().getUserSettings().getDownloadPath(), "a.txt").exists());
    }
}
