/*
 * Runs file operations from a device folder's list: new folder, rename, details, copy, move,
 * delete to the recycle bin and move into the safe box, plus the names and targets the app
 * refuses. Each test writes files under the shared folder and opens that folder's FileListActivity
 * with FileScreens.open. It runs the action from a row's menu through act, then checks both the
 * list and the files on disk. Copy and move open SelectDirActivity, whose result the test hands
 * back to the list by hand. The device runs for the whole class, so each test works in its own
 * folder under public/disk1.
 */
package com.valmevan.lestorage.ui.file;

import static com.valmevan.lestorage.ui.file.FileScreens.act;
import static com.valmevan.lestorage.ui.file.FileScreens.enter;
import static com.valmevan.lestorage.ui.file.FileScreens.list;
import static com.valmevan.lestorage.ui.file.FileScreens.pick;
import static com.valmevan.lestorage.ui.file.FileScreens.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;

/** New folder, rename, details, copy, move, delete and move into the safe box in a device folder. */
@RunWith(RobolectricTestRunner.class)
public class FileManageTest extends WithStandIns {
    /**
     * Maps a path inside disk1 to the matching file on disk under the test folder.
     */
    private static File device(String path) {
        return new File(folder, "public/disk1/" + path);
    }

    /** Copies or moves the row's file into public/disk1/<to>/, and hands SelectDirActivity's result back. */
    private static void copyOrMove(FileListActivity screen, String name, int action, String to) throws Exception {
        // Opens the row's menu and chooses copy or move, which starts the folder picker.
        act(list(screen), name, action);
        SelectDirActivity target = Ui.next(SelectDirActivity.class);
        // Goes from the file tab's root into disk1 and then into the target, and confirms there.
        pick(target, screen.getString(R.string.main_tab_file), "disk1", to);
        assertTrue(Ui.waitFor(target::isFinishing));
        // The success toast is already there when the picker finishes, before the list gets the
        // result.
        assertEquals(screen.getString(R.string.copy_move_file_success), ShadowToast.getTextOfLatestToast());
        // The picker's result is passed to the list through its shadow, so the list can update its
        // rows.
        shadowOf(screen).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
    }

    @Test
    public void folderRenameDetailsCopyMoveDelete() throws Exception {
        put(folder, "public/disk1/work/old.txt", 100);
        put(folder, "public/disk1/work/report.txt", 10);
        // An empty target folder, made straight on disk.
        device("dest").mkdirs();
        FileListActivity work = FileScreens.open("work");
        RecyclerView rows = list(work);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("report.txt")));

        // Gives the add tap enough distance from the screen's earlier taps that it is not ignored.
        Thread.sleep(600);
        work.findViewById(R.id.iv_add).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), work.getString(R.string.file_manage_mkdir)));
        enter("plans");
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("plans")));
        // Checked on disk as well as in the list, so the device really made the folder.
        assertTrue(device("work/plans").isDirectory());

        act(rows, "old.txt", R.string.file_manage_rename);
        enter("new.txt");
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("new.txt") && !Ui.fileNames(rows).contains("old.txt")));
        // The size is still 100, so the file was renamed and not replaced by a new empty one.
        assertEquals(100, device("work/new.txt").length());

        act(rows, "new.txt", R.string.file_manage_attr);
        // attr_name_fmt is a format string; the details dialog must show it filled in with the
        // file name.
        assertTrue(Ui.waitFor(() -> Ui.shows(Ui.dialog(), String.format(work.getString(R.string.attr_name_fmt), "new.txt"))));

        // a copy leaves the file; a move takes it out of the list at once
        copyOrMove(work, "report.txt", R.string.file_manage_copy, "dest");
        assertEquals(10, device("dest/report.txt").length());
        // The copy leaves the source in place.
        assertTrue(device("work/report.txt").exists());
        copyOrMove(work, "new.txt", R.string.file_manage_move, "dest");
        assertTrue(Ui.waitFor(() -> !Ui.fileNames(rows).contains("new.txt")));
        assertEquals(100, device("dest/new.txt").length());
        // The move removes the source.
        assertFalse(device("work/new.txt").exists());

        // into public/'s recycle bin
        act(rows, "report.txt", R.string.file_manage_delete);
        // The right button of the confirmation dialog carries out the delete.
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(Ui.waitFor(() -> !Ui.fileNames(rows).contains("report.txt")));
        assertFalse(device("work/report.txt").exists());
        // The file goes to .recycle under public/ and arrives there without its folder path.
        assertTrue(new File(folder, "public/.recycle/report.txt").exists());
    }

    @Test
    public void refusedNamesAndTargets() throws Exception {
        put(folder, "public/disk1/rules/a.txt", 5);
        put(folder, "public/disk1/rules/b.txt", 6);
        device("rules/keep").mkdirs();
        FileListActivity rules = FileScreens.open("rules");
        RecyclerView rows = list(rules);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("a.txt")));
        String taken = rules.getString(R.string.error_file_name_exist);

        // a folder name with a leading dot is refused before any request, and the dialog stays for another name
        Thread.sleep(600);
        rules.findViewById(R.id.iv_add).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), rules.getString(R.string.file_manage_mkdir)));
        enter(".hidden");
        // The dialog stays open, so the next name is typed into the same dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a name already there: the device refuses it
        enter("keep");
        assertTrue(Ui.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast())));
        // Of the names that contain hidden or equal keep, only the existing keep folder is found:
        // no .hidden folder and no second keep.
        assertEquals(1, device("rules").list((dir, name) -> name.contains("hidden") || name.equals("keep")).length);

        // renaming onto a taken name: refused, the file keeps its name
        ShadowToast.reset();
        act(rows, "a.txt", R.string.file_manage_rename);
        enter("b.txt");
        assertTrue(Ui.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast())));
        // a.txt still has its 5 bytes, not b.txt's 6, so it was neither renamed nor overwritten.
        assertEquals(5, device("rules/a.txt").length());

        // a move into the folder the file is already in is refused before any request
        act(rows, "a.txt", R.string.file_manage_move);
        SelectDirActivity target = Ui.next(SelectDirActivity.class);
        pick(target, rules.getString(R.string.main_tab_file), "disk1", "rules");
        // Read at once, without waitFor, because the refusal comes before any request.
        assertEquals(rules.getString(R.string.move_err_same), ShadowToast.getTextOfLatestToast());
        // The picker stays open so another target can be chosen.
        assertFalse(target.isFinishing());
    }

    @Test
    public void copyGoesToTheOpenedFolderNotOneCheckedBefore() throws Exception {
        put(folder, "public/disk1/src/note.txt", 3);
        device("a").mkdirs();
        device("b").mkdirs();
        FileListActivity src = FileScreens.open("src");
        RecyclerView rows = list(src);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("note.txt")));

        // check a in disk1, then open b and confirm there
        act(rows, "note.txt", R.string.file_manage_copy);
        SelectDirActivity target = Ui.next(SelectDirActivity.class);
        // Opens the file tab's root and then disk1 by tapping their rows.
        for (String name : new String[] {src.getString(R.string.main_tab_file), "disk1"}) {
            assertTrue(Ui.waitFor(() -> Ui.fileNames(list(target)).contains(name)));
            Ui.fileRow(list(target), name).performClick();
        }
        assertTrue(Ui.waitFor(() -> Ui.fileNames(list(target)).contains("a")));
        // Checks folder a with its select box before moving on to folder b.
        Ui.fileRow(list(target), "a").findViewById(R.id.img_select).performClick();
        // Opens b and confirms there; the copy must go into b, the folder shown, and not into the
        // checked a.
        pick(target, "b");
        assertTrue(Ui.waitFor(target::isFinishing));
        assertEquals(3, device("b/note.txt").length());
        assertFalse(device("a/note.txt").exists());
    }

    @Test
    public void moveIntoSafeBox() throws Exception {
        put(folder, "public/disk1/secret/diary.txt", 7);
        FileListActivity secret = FileScreens.open("secret");
        RecyclerView rows = list(secret);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(rows).contains("diary.txt")));

        // needs a safe box: without one the device says so and nothing moves
        act(rows, "diary.txt", R.string.file_manage_move_to_safebox);
        // Without a safe box the device refuses, and the action stops at this toast.
        assertTrue(Ui.waitFor(() -> secret.getString(R.string.safebox_error_not_init).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(AppStart.settle(secret.getApplication()));

        // Creates the safe box straight through the device API with a key and a hint, so the
        // second try finds one.
        RetrofitManager.getDeviceRetrofit(DeviceAPI.class).createSafeBox(Map.of("key", "abc12!", "hint", "h")).blockingGet();
        act(rows, "diary.txt", R.string.file_manage_move_to_safebox);
        SelectDirActivity target = Ui.next(SelectDirActivity.class);
        // The picker opens on the safe box, shown by its name.
        assertTrue(Ui.waitFor(() -> Ui.shows(target, secret.getString(R.string.tool_safebox))));
        // The pause keeps the paste tap from being ignored as too soon after the earlier taps.
        Thread.sleep(600);
        target.findViewById(R.id.btn_paste).performClick();
        assertTrue(Ui.waitFor(target::isFinishing));
        // The list's rows change only once the picker's result is handed back.
        shadowOf(secret).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        assertTrue(Ui.waitFor(() -> !Ui.fileNames(rows).contains("diary.txt")));
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // The file ends up under safebox/ in the user's uid folder, still with its 7 bytes.
        assertEquals(7, new File(folder, "safebox/" + uid + "/diary.txt").length());
        assertFalse(device("secret/diary.txt").exists());
    }
}
