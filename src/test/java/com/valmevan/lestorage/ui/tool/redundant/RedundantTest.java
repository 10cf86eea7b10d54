/*
 * Tests the duplicate-file tool end to end through its screens: scanning the user's private space,
 * chosen folders and the public disk, deleting a picked copy, cleaning a whole group by a naming
 * rule, and opening a copy's attributes. Each test writes files with shared or distinct text under
 * folder, opens the tool from the tools list, and waits for the scan's rows to appear before it
 * acts on them. The helpers write and row are shared by all tests: write decides where a file
 * lands, and row finds a listed copy by its shown name.
 */
package com.valmevan.lestorage.ui.tool.redundant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.tool.ToolsTest;
import com.valmevan.lestorage.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Duplicate files (the device groups files by content): find, delete selected, clean by rule, attributes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RedundantTest extends WithStandIns {
    /** A file at the device path (public/...) or, for any other path, in the user's private space. */
    private static File write(String path, String text) throws IOException {
        // Public paths are kept as given; any other path goes under home/<uid>/. For example
        // "j112/one.txt" becomes folder/home/<uid>/j112/one.txt, while "public/disk1/r.pdf" stays
        // folder/public/disk1/r.pdf.
        File file = new File(folder, path.startsWith("public/") ? path
                : "home/" + LoginManage.getInstance().getUserInfo().getUid() + "/" + path);
        // Creates the missing parent folders so nested paths such as reports/q3-final.pdf can be
        // written; Files.write then replaces any file already at that path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The shown row of the duplicate file with this name, or null. */
    private static View row(View view, String name) {
        // Only a shown name view with exactly this text matches, so hidden or recycled rows are
        // skipped; the row is taken to be the name view's grandparent.
        if (view.getId() == R.id.tv_name && view.isShown() && name.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent().getParent();
        }
        // Depth-first over the children, returning the first match; a view that is not a ViewGroup
        // ends the loop at once and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), name);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * Opens tool 6, taps the given scan area and returns the result list it starts; only the
     * public-disk test uses it, since the others also need the main screen afterwards.
     */
    private static RedundantActivity scan(int area) throws InterruptedException {
        RedundantMainActivity main = ToolsTest.openTool(6, RedundantMainActivity.class);
        main.findViewById(area).performClick();
        return Ui.next(RedundantActivity.class);
    }

    @Test
    public void findDuplicatesInPrivateAndChosenFolders() throws Exception {
        // The tool is opened before the private files are written, because write reads the uid
        // from LoginManage for those paths.
        RedundantMainActivity main = ToolsTest.openTool(6, RedundantMainActivity.class);
        // one.txt and two.txt share their text and form a group; alone.txt has unique text and
        // must not be listed; s1 and s2 form a second group in a folder picked later.
        write("j112/one.txt", "j112");
        write("j112/two.txt", "j112");
        write("j112/alone.txt", "j112 alone");
        write("j112pick/s1.txt", "j112 pick");
        write("j112pick/s2.txt", "j112 pick");
        main.findViewById(R.id.layout_private).performClick();
        RedundantActivity all = Ui.next(RedundantActivity.class);
        // The private scan covers all of home/<uid>, so the j112pick pair is found here as well.
        assertTrue(Ui.waitFor(() -> Ui.shows(all, "one.txt") && Ui.shows(all, "two.txt") && Ui.shows(all, "s1.txt")));
        assertFalse(Ui.shows(all, "alone.txt"));

        main.findViewById(R.id.layout_appoint).performClick();
        AppointActivity appoint = Ui.next(AppointActivity.class);
        appoint.findViewById(R.id.btn_scan).performClick();
        // Scanning with no folder chosen is refused with a toast asking for a folder to be added.
        assertEquals(appoint.getString(R.string.redundant_add_dir_desc), ShadowToast.getTextOfLatestToast());
        appoint.findViewById(R.id.layout_add).performClick();
        SelectDirActivity select = Ui.next(SelectDirActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(select, "j112pick")));
        // Marks the folder in the picker, and tv_right confirms the choice, which sets the result
        // intent read below.
        Ui.tapText(select.getWindow().getDecorView(), "j112pick");
        select.findViewById(R.id.tv_right).performClick();
        // Android hands the result over parcelled: a copy of the chosen list, as here.
        ArrayList<?> chosenDirs = (ArrayList<?>) shadowOf(select).getResultIntent().getSerializableExtra("mSelectList");
        // The picker's result is fed back to the folder screen by hand, since the test runner does
        // not pass it on by itself.
        shadowOf(appoint).receiveResult(select.getIntent(), shadowOf(select).getResultCode(),
                new Intent().putExtra("mSelectList", new ArrayList<>(chosenDirs)));
        assertTrue(Ui.waitFor(() -> Ui.shows(appoint, "j112pick")));
        appoint.findViewById(R.id.btn_scan).performClick();
        RedundantActivity chosen = Ui.next(RedundantActivity.class);
        // The chosen-folder scan covers j112pick only, so the private pair one.txt/two.txt stays
        // out.
        assertTrue(Ui.waitFor(() -> Ui.shows(chosen, "s1.txt") && Ui.shows(chosen, "s2.txt")));
        assertFalse(Ui.shows(chosen, "one.txt"));
    }

    @Test
    public void deleteSelectedDuplicate() throws Exception {
        RedundantMainActivity main = ToolsTest.openTool(6, RedundantMainActivity.class);
        File keep = write("j113/keep.doc", "j113");
        File drop = write("j113/drop.doc", "j113");
        main.findViewById(R.id.layout_private).performClick();
        RedundantActivity list = Ui.next(RedundantActivity.class);
        assertTrue(Ui.waitFor(() -> row(list.getWindow().getDecorView(), "drop.doc") != null));
        list.findViewById(R.id.btn_delete_selected).performClick();
        assertEquals(list.getString(R.string.tip_select_file), ShadowToast.getTextOfLatestToast()); // nothing chosen

        // Ticks the selection mark on drop.doc's row, which is what enables the deletion below.
        row(list.getWindow().getDecorView(), "drop.doc").findViewById(R.id.img_select).performClick();
        // The delete button's label now shows the count of chosen files, here 1.
        assertTrue(Ui.shows(list, list.getString(R.string.redundant_delete_select_format, 1)));
        list.findViewById(R.id.btn_delete_selected).performClick();
        // Deletion runs only after the confirm button in the dialog is tapped.
        Ui.tapText(Ui.dialog(), list.getString(R.string.sure_delete_file));
        // Once drop.doc is gone keep.doc has no duplicate left, so its group leaves the list while
        // the file itself stays on disk.
        assertTrue(Ui.waitFor(() -> !drop.exists() && !Ui.shows(list, "keep.doc")));
        assertEquals(list.getString(R.string.delete_file_success), ShadowToast.getTextOfLatestToast());
        assertTrue(keep.exists());
    }

    @Test
    public void cleanPublicDuplicatesByRule() throws Exception {
        // Same text "j114", so both copies form one group; the names differ in length, which is
        // what the rule picks by.
        File longer = write("public/disk1/reports/q3-final.pdf", "j114");
        File shorter = write("public/disk1/r.pdf", "j114");
        RedundantActivity list = scan(R.id.layout_public);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "r.pdf")));
        list.findViewById(R.id.btn_delete_all).performClick();
        // Picks the rule that keeps the copy with the shorter name; Next then moves on to a
        // confirmation naming that rule.
        Ui.dialog().findViewById(R.id.tv_name_short).performClick();
        Ui.dialog().findViewById(R.id.btn_next).performClick();
        assertTrue(Ui.shows(Ui.dialog(), list.getString(R.string.redundant_name_short_title)));
        Ui.dialog().findViewById(R.id.btn_confirm).performClick();
        // Expected summary: 1 file cleared, freeing 4 bytes, the UTF-8 length of "j114".
        String summary = list.getString(R.string.redundant_clear_success_format, 1L, Utils.formatSize(4));
        // The summary may not be the top dialog, so every dialog still showing is searched for it.
        assertTrue(Ui.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && Ui.shows(dialog.getWindow().getDecorView(), summary))));
        assertTrue(shorter.exists());
        // r.pdf (shorter name) is kept and q3-final.pdf is deleted.
        assertFalse(longer.exists());
        list.findViewById(R.id.btn_delete_all).performClick(); // the sheet again shows the rule Next will use
        // The short-name rule is still selected and the long-name one is not.
        assertTrue(Ui.dialog().findViewById(R.id.tv_name_short).isSelected());
        assertFalse(Ui.dialog().findViewById(R.id.tv_name_long).isSelected());
    }

    @Test
    public void showDuplicateAttributes() throws Exception {
        RedundantMainActivity main = ToolsTest.openTool(6, RedundantMainActivity.class);
        write("j115/a.xls", "j115");
        write("j115/sub/b.xls", "j115");
        main.findViewById(R.id.layout_private).performClick();
        RedundantActivity list = Ui.next(RedundantActivity.class);
        assertTrue(Ui.waitFor(() -> row(list.getWindow().getDecorView(), "b.xls") != null));
        // Tapping a duplicate's row opens its attribute dialog, whose name line shows the file's
        // name.
        row(list.getWindow().getDecorView(), "b.xls").performClick();
        assertTrue(Ui.waitFor(() -> Ui.shows(Ui.dialog(), list.getString(R.string.attr_name_fmt, "b.xls"))));
    }
}
