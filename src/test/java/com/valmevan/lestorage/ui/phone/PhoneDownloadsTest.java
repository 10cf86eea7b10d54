/*
 * Seeds the download folder named in LoginManage's user settings with a file and a subfolder,
 * opens the downloads list from the home tile and checks it through the RecyclerView's adapter
 * items. names reads each LocalFile's name from the BaseQuickAdapter. row scrolls to a name's
 * position and waits until its view holder is bound, so the row can be clicked. Opening the folder
 * starts a second LocalFileActivity, and the file is then deleted from the first list by
 * long-press, popup and confirm dialog.
 */
package com.valmevan.lestorage.ui.phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home "Phone downloads" tile lists the download folder; a folder opens; a selected file is deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDownloadsTest extends WithStandIns {
    @Test
    public void browseAndDeleteDownloads() throws Exception {
        MainActivity main = Ui.openDevice();
        File downloads = new File(LoginManage.getInstance().getUserSettings().getDownloadPath());
        // The bytes only make the files non-empty, and their contents are never read.
        Files.write(new File(downloads, "report.pdf").toPath(), new byte[]{1, 2, 3});
        File folder = new File(downloads, "music");
        folder.mkdirs();
        Files.write(new File(folder, "song.mp3").toPath(), new byte[]{4});

        main.findViewById(R.id.layout_tool_download).performClick();
        LocalFileActivity list = Ui.next(LocalFileActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> names(rows).contains("report.pdf") && names(rows).contains("music")));

        // Tapping the folder row opens a new list for it, where song.mp3 is expected.
        row(rows, "music").performClick();
        LocalFileActivity sub = Ui.next(LocalFileActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(sub, "song.mp3")));

        // Deleting takes a long-press, the popup's delete item and then the dialog's confirm. The
        // file must be gone from disk before the list is checked again.
        row(rows, "report.pdf").performLongClick();
        assertTrue(Ui.tapText(Ui.popup(), list.getString(R.string.file_manage_delete)));
        assertTrue(Ui.tapText(Ui.dialog(), list.getString(R.string.tip_sure_delete)));
        assertFalse(new File(downloads, "report.pdf").exists());
        assertTrue(Ui.waitFor(() -> !names(rows).contains("report.pdf") && names(rows).contains("music")));
    }

    private static List<String> names(RecyclerView rows) {
        List<String> names = new ArrayList<>();
        // The adapter's items include rows that are not laid out, so a name is found even when it
        // is off screen.
        for (Object file : ((BaseQuickAdapter<?, ?>) rows.getAdapter()).getItems()) {
            names.add(((LocalFile) file).getName());
        }
        return names;
    }

    /** The row of the listed file, scrolled into view (the folder may hold other downloads). */
    private static View row(RecyclerView rows, String name) throws InterruptedException {
        // A missing name gives -1. The assert fails on it before the wait, by short-circuit, so no
        // view holder is asked for at position -1.
        int at = names(rows).indexOf(name);
        rows.scrollToPosition(at);
        assertTrue(name + " listed", at >= 0 && Ui.waitFor(() -> rows.findViewHolderForAdapterPosition(at) != null));
        return rows.findViewHolderForAdapterPosition(at).itemView;
    }
}
