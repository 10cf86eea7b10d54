/*
 * Robolectric tests of the recent-transfers views, fed by transfers recorded straight on the
 * StandIns device rather than made in the app. The transferred helper writes real files under
 * folder and logs them as one entry for the logged-in user. The home card, the recent list and an
 * entry's detail screen then read the same records, and a deleted file can be checked on disk. The
 * first test walks one flow in order: list, open, delete a file, delete an entry, clear all. The
 * second checks paging across a pause and resume.
 */
package com.valmevan.lestorage.ui.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/** The device's recent transfers on the home card and the recent list: open an entry and delete one of its
 * files, delete an entry, clear them all. */
@RunWith(RobolectricTestRunner.class)
public class RecentTest extends WithStandIns {
    /** A file another client put on the device with this action, as the device records it. */
    private static void transferred(String action, String dir, String... names) throws IOException {
        // Files go under folder at the same relative path the entry records, so a later delete can
        // be checked with File.exists.
        new File(folder, dir).mkdirs();
        for (String name : names) {
            Files.write(new File(folder, dir + name).toPath(), name.getBytes());
        }
        // All names given in one call become one entry, credited to the logged-in user's uid. Two
        // names make the entry the home card shows as "notes.txt (2 files)".
        standIns.device.happened(LoginManage.getInstance().getUserInfo().getUid(), action,
                Arrays.asList(names), dir, true);
    }

    @Test
    public void recentListOpenDeleteClear() throws Exception {
        DeviceListActivity devices = Ui.login();
        transferred("upload", "public/disk1/docs/", "notes.txt", "plan.txt");
        transferred("copy", "public/disk1/work/", "report.pdf");
        assertTrue(Ui.waitFor(() -> Ui.shows(devices, StandIns.DEVICE_NAME)));
        ((RecyclerView) devices.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        MainActivity main = Ui.next(MainActivity.class);
        assertTrue("home card lists the recents", Ui.waitFor(() -> Ui.shows(main, "report.pdf") && Ui.shows(main, "notes.txt (2 files)")));

        main.findViewById(R.id.fmt_home_recent).findViewById(R.id.layout_tools_all).performClick();
        RecentListActivity list = Ui.next(RecentListActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "report.pdf")));
        // The entry recorded with action "copy" must have a header ending in "  Android Copy", the
        // two leading spaces included.
        assertTrue(((TextView) row(list, "report.pdf").findViewById(R.id.tv_header)).getText().toString().endsWith("  Android Copy"));

        row(list, "notes.txt (2 files)").performClick();
        RecentInfoActivity info = Ui.next(RecentInfoActivity.class);
        assertTrue("the entry's files", Ui.waitFor(() -> Ui.shows(info, "notes.txt") && Ui.shows(info, "plan.txt")));
        row(info, "plan.txt").performLongClick();
        // A long press opens a popup menu; delete is chosen there and then confirmed in the
        // dialog. The file must then be gone from the entry and from the device folder.
        assertTrue(Ui.tapText(Ui.popup(), info.getString(R.string.file_manage_delete)));
        assertTrue(Ui.tapText(Ui.dialog(), info.getString(R.string.sure_delete_file)));
        assertTrue(Ui.waitFor(() -> !Ui.shows(info, "plan.txt") && Ui.shows(info, "notes.txt")));
        assertFalse(new File(folder, "public/disk1/docs/plan.txt").exists());

        // The list screen is still held in list, so its rows can be used again after the detail
        // screen.
        row(list, "report.pdf").performLongClick();
        assertTrue(Ui.tapText(Ui.popup(), list.getString(R.string.file_manage_delete_record)));
        assertTrue(Ui.tapText(Ui.dialog(), list.getString(R.string.confirm)));
        assertTrue(Ui.waitFor(() -> !Ui.shows(list, "report.pdf") && Ui.shows(list, "notes.txt")));

        RefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        assertTrue(Ui.waitFor(() -> refresh.getState() == RefreshState.None)); // the reload has settled
        list.findViewById(R.id.tv_right).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), list.getString(R.string.confirm)));
        // Clearing every entry leaves only the empty-list text.
        assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.txt_empty_recent))));
    }

    /** Coming back to the list reloads its first page instead of appending the last page again. */
    @Test
    public void resumeReloadsWithoutRepeats() throws Exception {
        Ui.openDevice();
        // 25 entries, each one file in its own folder, exceed the first page: the list first shows
        // 20, and loading more brings it to 25.
        for (int i = 0; i < 25; i++) {
            transferred("upload", "public/disk1/d" + i + "/", "f" + i + ".txt");
        }
        ActivityController<RecentListActivity> screen = Robolectric.buildActivity(RecentListActivity.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> rows.getAdapter().getItemCount() == 20));
        RefreshLayout refresh = screen.get().findViewById(R.id.refresh_layout);
        // Load more is started only after the first load has settled, and autoLoadMore must report
        // that it started.
        assertTrue(Ui.waitFor(() -> refresh.getState() == RefreshState.None) && refresh.autoLoadMore());
        assertTrue(Ui.waitFor(() -> rows.getAdapter().getItemCount() == 25));
        // Pause and resume reload the list. It must go back to the first 20 rather than reach 30
        // with the last five entries appended again.
        screen.pause().resume();
        // A condition that is never true makes waitFor run to its limit, so any late reload has
        // landed before the count is read.
        Ui.waitFor(() -> false);
        assertEquals(20, rows.getAdapter().getItemCount());
    }

    /**
     * Only rows currently attached to the RecyclerView are searched, so the row must be on screen.
     * A missing row fails the test and names its text.
     */
    private static View row(Activity list, String text) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Ui.shows(rows.getChildAt(i), text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
