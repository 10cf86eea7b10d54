/*
 * Walks the file screens of an opened device: the public and shared views of the file tab, paged
 * folders, type tabs, sorting, list and grid view, and opening a video and a picture. Files are
 * written into the shared folder with put before the screens load them. Each screen's rows are
 * read back as names through Ui.fileNames. Each folder tap starts a new FileListActivity, found
 * with Ui.next, and the test keeps using disk after it has opened many. The chosen sort order and
 * view type are checked in UserSettingDao for the logged-in uid.
 */
package com.valmevan.lestorage.ui.file;

import static com.valmevan.lestorage.ui.file.FileScreens.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.OneOSFileGridAdapter;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.ui.file.pic.PictureViewActivity;
import com.valmevan.lestorage.ui.media.Media3PlayerActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing public/ and share/, folders, type tabs, paging, sorting, list/grid, opening files. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowseTest extends WithStandIns {
    /**
     * Writes a file of the given size under the shared folder for the device to list.
     */
    private static void put(String path, int size) throws IOException {
        FileScreens.put(folder, path, size);
    }

    @Test
    public void browseFoldersTypesPagesAndOrder() throws Exception {
        put("share/shared.txt", 10);
        put("public/disk1/docs/b.pdf", 3000);
        put("public/disk1/docs/a.txt", 2000);
        put("public/disk1/docs/sub/c.jpg", 1000);
        // Makes 55 names, f00 to f54, with two digits so name order matches number order: one full
        // page of 50 and 5 more.
        for (int i = 0; i < 55; i++) {
            put(String.format("public/disk1/many/f%02d.txt", i), 1);
        }
        MainActivity main = Ui.openDevice();
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
        // The fragment is added after the tap, so the test waits for it before reading its view.
        assertTrue(Ui.waitFor(() -> FileScreens.fragment(main, FileFragment.class) != null));
        View files = FileScreens.fragment(main, FileFragment.class).getView();
        // public/ shows its drive; the title's switch shows share/
        assertTrue(Ui.waitFor(() -> Ui.shows(files, "disk1")));
        files.findViewById(R.id.tv_switch_right).performClick();
        assertTrue(Ui.waitFor(() -> Ui.shows(files, "shared.txt")));
        files.findViewById(R.id.tv_switch_left).performClick();
        assertTrue(Ui.waitFor(() -> Ui.shows(files, "disk1")));
        // The public side's rows are in the FileListFragment that MainActivity hosts.
        RecyclerView publicList = FileScreens.fragment(main, FileListFragment.class).getView().findViewById(R.id.recycler_view);
        Ui.fileRow(publicList, "disk1").performClick();
        FileListActivity disk = Ui.next(FileListActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(list(disk)).containsAll(Arrays.asList("docs", "many"))));

        // a folder of 55 files comes in pages of 50
        Ui.fileRow(list(disk), "many").performClick();
        FileListActivity many = Ui.next(FileListActivity.class);
        RecyclerView manyList = many.findViewById(R.id.recycler_view);
        // The first request brings only the first 50 names.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(manyList).size() == 50));
        ((RefreshLayout) many.findViewById(R.id.refresh_layout)).autoLoadMore();
        // autoLoadMore asks for the next page, which holds the last 5.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(manyList).size() == 55));
        // Index 54 is the last name, f54.txt, so the second page was added after the first.
        assertEquals("f54.txt", Ui.fileNames(manyList).get(54));

        // a type tab lists that type under the folder, sub-folders included
        Ui.fileRow(list(disk), "docs").performClick();
        FileListActivity docs = Ui.next(FileListActivity.class);
        RecyclerView docsList = docs.findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).containsAll(Arrays.asList("sub", "a.txt", "b.pdf"))));
        TabLayout tabs = docs.findViewById(R.id.tab_layout);
        // Tab 1 gives only c.jpg, which comes from sub/ one level down.
        tabs.getTabAt(1).select();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).equals(Arrays.asList("c.jpg"))));
        // Tab 4 gives the two documents and not the folder.
        tabs.getTabAt(4).select();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).size() == 2 && Ui.fileNames(docsList).containsAll(Arrays.asList("a.txt", "b.pdf"))));

        // by size, then by size the other way; the order is kept in the user's settings
        tabs.getTabAt(0).select();
        // The first size sort is ascending: the folder first, then a.txt at 2000 bytes before
        // b.pdf at 3000.
        sortBy(docs, R.string.file_sort_by_size);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).equals(Arrays.asList("sub", "a.txt", "b.pdf"))));
        // Choosing the same option again reverses the files, while the folder stays on top.
        sortBy(docs, R.string.file_sort_by_size);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).equals(Arrays.asList("sub", "b.pdf", "a.txt"))));
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // The stored value is the integer for SIZE_DESC, so it is the last choice that is kept.
        assertEquals(FileOrderType.getTypeInter(FileOrderType.SIZE_DESC), (int) UserSettingDao.getSettings(uid).getFileOrderType());
        // The pause keeps the view-type tap from being dropped as too soon after the sort taps.
        Thread.sleep(600);
        docs.findViewById(R.id.iv_view_type).performClick();
        assertTrue(docsList.getAdapter() instanceof OneOSFileGridAdapter);
        // The stored value 1 goes with the grid adapter checked above.
        assertEquals(1, (int) UserSettingDao.getSettings(uid).getFileViewerType());
        docs.findViewById(R.id.iv_view_type).performClick(); // too soon after the last tap: ignored
        assertTrue(docsList.getAdapter() instanceof OneOSFileGridAdapter);

        // a video opens the player with the file, a picture the viewer on it
        put("public/disk1/docs/clip.mp4", 500);
        // The clip was written after the folder loaded; it shows because selecting the video tab
        // asks the device again.
        tabs.getTabAt(2).select();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).equals(Arrays.asList("clip.mp4"))));
        Ui.fileRow(docsList, "clip.mp4").performClick();
        Intent player = shadowOf(docs).getNextStartedActivity();
        assertEquals(Media3PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets its file through a sticky EventBus event rather than the intent, so the
        // path is read from that event.
        assertEquals("public/disk1/docs/clip.mp4", EventBus.getDefault().getStickyEvent(EventFileMsg.class).getFile().getPath());
        tabs.getTabAt(1).select();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(docsList).equals(Arrays.asList("c.jpg"))));
        Ui.fileRow(docsList, "c.jpg").performClick();
        PictureViewActivity viewer = Ui.next(PictureViewActivity.class);
        // The viewer shows the file name and the counter 1/1, as c.jpg is the only picture listed.
        assertTrue(Ui.waitFor(() -> Ui.shows(viewer, "c.jpg") && Ui.shows(viewer, "1/1")));
    }

    private static void sortBy(FileListActivity screen, int option) throws InterruptedException {
        // Waits before tapping sort so the tap is not dropped as too soon after the previous one.
        Thread.sleep(600);
        screen.findViewById(R.id.tv_sort).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), screen.getString(option)));
    }
}
