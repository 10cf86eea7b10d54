/*
 * Tests the search screen reached from a folder: the search intent carries that folder and its
 * file type, an empty keyword is refused, and results arrive in pages. A renamed result drops out
 * of the list, and the file is renamed on disk.
 */
package com.valmevan.lestorage.ui.file;

import static com.valmevan.lestorage.ui.file.FileScreens.act;
import static com.valmevan.lestorage.ui.file.FileScreens.enter;
import static com.valmevan.lestorage.ui.file.FileScreens.list;
import static com.valmevan.lestorage.ui.file.FileScreens.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;

/** Searching a folder by name, page after page, and acting on a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends WithStandIns {
    @Test
    public void searchPagesAndRenameAResult() throws Exception {
        // Indexes 0 to 29 go to a and 30 to 54 to b, named log00 to log54, so 55 files match
        // within the logs folder.
        for (int i = 0; i < 55; i++) {
            put(folder, String.format("public/disk1/logs/%s/log%02d.txt", i < 30 ? "a" : "b", i), 1);
        }
        put(folder, "public/disk1/logs/readme.md", 1);
        // readme.md does not match the keyword, and log99 lies outside logs, so neither may show
        // up.
        put(folder, "public/disk1/other/log99.txt", 1);
        FileListActivity logs = FileScreens.open("logs");
        logs.findViewById(R.id.img_search).performClick();
        Intent asked = AppStart.settle(logs.getApplication());
        assertEquals("public/disk1/logs/", asked.getStringExtra("filePath"));
        assertEquals(OneOSFileType.PUBLIC, asked.getSerializableExtra("mFileType"));
        // The screen is built from the intent the search icon asked to start, so it opens on the
        // same folder and type.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked).setup().get();
        RecyclerView results = list(search);
        EditText keyword = search.findViewById(R.id.search_edit);
        shadowOf(search).setCurrentFocus(keyword); // the user's tap into the field (Robolectric's own record of it)

        // no keyword, no search
        search.findViewById(R.id.tv_search).performClick();
        assertEquals(search.getString(R.string.hint_search_file), ShadowToast.getTextOfLatestToast());

        // Uppercase LOG still finds the lowercase log names, so the match ignores case.
        keyword.setText("LOG");
        search.findViewById(R.id.tv_search).performClick();
        // The first page stops at 50 of the 55 matches, and one load-more brings the last five.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(results).size() == 50));
        ((RefreshLayout) search.findViewById(R.id.refresh_layout)).autoLoadMore();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(results).size() == 55));
        // All 55 names are distinct and start with log, so no page repeated a row and neither
        // readme.md nor log99 slipped in.
        assertEquals(55, Ui.fileNames(results).stream().distinct().filter(n -> n.startsWith("log")).count());

        act(results, "log07.txt", R.string.file_manage_rename);
        enter("old07.txt");
        // After the rename the search runs again: old07 no longer matches, so 54 remain and the
        // first page shows 50 without log07.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(results).size() == 50 && !Ui.fileNames(results).contains("log07.txt")));
        // log07 came from folder a because 7 is below 30, and it is renamed in place there.
        assertTrue(new File(folder, "public/disk1/logs/a/old07.txt").isFile());
        assertFalse(new File(folder, "public/disk1/logs/a/log07.txt").exists());
    }
}
