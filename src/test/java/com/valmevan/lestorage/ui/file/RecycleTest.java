/*
 * Tests the recycle bin: three files are deleted from a device folder, then found on the public
 * tab of the bin, which is reached from the home page's full tool list. One file is restored, one
 * deleted for good, and the bin emptied. The bin's rows and the files on disk are checked after
 * each step.
 */
package com.valmevan.lestorage.ui.file;

import static com.valmevan.lestorage.ui.file.FileScreens.act;
import static com.valmevan.lestorage.ui.file.FileScreens.list;
import static com.valmevan.lestorage.ui.file.FileScreens.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.k1.home.HomeToolsFmt;
import com.valmevan.lestorage.ui.pssd.HomeFragment;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.ui.tool.ToolActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Deleted files in the recycle bin: restored, deleted for good, the bin emptied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // room for rows above the select-mode panels
public class RecycleTest extends WithStandIns {
    @Test
    public void restoreDeleteForGoodAndEmpty() throws Exception {
        for (String name : new String[]{"x.txt", "y.txt", "z.txt"}) {
            // Three 4-byte files, so the trash folder lists exactly three rows.
            put(folder, "public/disk1/trash/" + name, 4);
        }
        MainActivity main = Ui.openDevice();
        FileListActivity trash = FileScreens.open(main, "trash");
        RecyclerView rows = list(trash);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).size() == 3));
        // The long press starts select mode with x, and in that mode a plain tap on y adds it
        // instead of opening it.
        Ui.fileRow(rows, "x.txt").performLongClick();
        Ui.fileRow(rows, "y.txt").performClick();
        act(rows, "z.txt", R.string.file_manage_delete); // z joins the selection
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        // The confirmed delete takes all three selected rows from the folder, which the empty list
        // shows.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).isEmpty()));

        // home, all tools, the recycle bin; its public tab
        Fragment home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
        // The tools panel is a child of the home fragment, so it is looked up in that fragment's
        // own manager; get() fails the test if either fragment is absent.
        Fragment tools = home.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeToolsFmt).findFirst().get();
        tools.getView().findViewById(R.id.layout_tools_all).performClick();
        ToolActivity toolPage = Ui.next(ToolActivity.class);
        assertTrue(Ui.tapText(toolPage.getWindow().getDecorView(), toolPage.getString(R.string.tool_recycle)));
        RecycleActivity bin = Ui.next(RecycleActivity.class);
        RecyclerView binRows = list(bin);
        ((TabLayout) bin.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 is the public area's bin, which must hold the three deleted files.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(binRows).size() == 3));

        act(binRows, "x.txt", R.string.file_manage_recover);
        // Restoring x leaves y and z in that order, and x is back at its old path below.
        assertTrue(Ui.waitFor(() -> Ui.fileNames(binRows).equals(Arrays.asList("y.txt", "z.txt"))));
        assertEquals(bin.getString(R.string.tip_file_recover_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "public/disk1/trash/x.txt").isFile());

        act(binRows, "y.txt", R.string.file_manage_delete);
        // Deleting from the bin asks for confirmation again; y must leave only z.
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(binRows).equals(Arrays.asList("z.txt"))));

        bin.findViewById(R.id.img_trans).performClick(); // the title's more
        assertTrue(Ui.tapText(Ui.dialog(), bin.getString(R.string.recycle_clean)));
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(Ui.waitFor(() -> Ui.fileNames(binRows).isEmpty()));
        // The bin's files are kept in public/.recycle, which emptying leaves without entries.
        assertEquals(0, new File(folder, "public/.recycle").list().length);
        // Neither deleted-for-good file comes back to its first folder.
        assertFalse(new File(folder, "public/disk1/trash/y.txt").exists() || new File(folder, "public/disk1/trash/z.txt").exists());
    }
}
