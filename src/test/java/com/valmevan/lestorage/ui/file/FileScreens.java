package com.valmevan.lestorage.ui.file;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Test helper for the file screens: the way to a folder of public/disk1/, the rows, the name dialogs. */
final class FileScreens {
    private FileScreens() {
    }

    static void put(File folder, String path, int size) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** The resumed fragment of that type on the main screen (the file pages are the activity's own). */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Tab 2 of the main screen: the public/ page. */
    static RecyclerView filesTab(MainActivity main) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
        assertTrue(Ui.waitFor(() -> fragment(main, FileListFragment.class) != null));
        RecyclerView drives = fragment(main, FileListFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> Ui.fileNames(drives).contains("disk1")));
        return drives;
    }

    /** From the start to public/disk1/ and then down the named folders: the last folder's screen. */
    static FileListActivity open(String... folders) throws InterruptedException {
        return open(Ui.openDevice(), folders);
    }

    static FileListActivity open(MainActivity main, String... folders) throws InterruptedException {
        Ui.fileRow(filesTab(main), "disk1").performClick();
        FileListActivity screen = Ui.next(FileListActivity.class);
        for (String name : folders) {
            FileListActivity parent = screen;
            assertTrue(Ui.waitFor(() -> Ui.fileNames(list(parent)).contains(name)));
            Ui.fileRow(list(parent), name).performClick();
            screen = Ui.next(FileListActivity.class);
        }
        return screen;
    }

    /** Types into the shown name dialog and confirms. */
    static void enter(String text) {
        ((EditText) Ui.dialog().findViewById(R.id.et_dialog_input)).setText(text);
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
    }

    /** Selects the row (a long press) and taps the action on the file-manage panel. */
    static void act(RecyclerView rows, String name, int action) throws Exception {
        Ui.fileRow(rows, name).performLongClick();
        assertTrue(Ui.tapInWindows(rows.getContext().getString(action)));
    }

    /** In SelectDirActivity: down the named folders from the top, then confirm. */
    static void pick(SelectDirActivity pick, String... folders) throws InterruptedException {
        for (String name : folders) {
            assertTrue(Ui.waitFor(() -> Ui.fileNames(list(pick)).contains(name)));
            Ui.fileRow(list(pick), name).performClick();
        }
        TextView title = pick.findViewById(R.id.txt_dir_name);
        assertTrue(Ui.waitFor(() -> folders[folders.length - 1].contentEquals(title.getText())));
        Thread.sleep(600);
        pick.findViewById(R.id.btn_paste).performClick();
    }
}
