/*
 * Puts a 300,000-byte file in the device folder, sums every regular file under the folder as the
 * used space and takes the folder's total space. It then opens the main screen and expects the
 * space text, the progress percent, the device name and the host's OS name and architecture. tap
 * waits past the double-tap guard, clicks a tile and returns the intent it started, so each tile
 * is checked by the class and extras it asks for. The file tile instead switches the ViewPager2
 * page.
 */
package com.valmevan.lestorage.ui.pssd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.file.SearchActivity;
import com.valmevan.lestorage.ui.media.AudioChatActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceManageActivity;
import com.valmevan.lestorage.ui.phone.LocalFileActivity;
import com.valmevan.lestorage.ui.tool.backup.BackupActivity;
import com.valmevan.lestorage.ui.trans.TransActivity;
import com.valmevan.lestorage.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The home tab shows the device's name, space and PC; its tiles open their screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithStandIns {
    private static Intent tap(MainActivity main, int tile) throws InterruptedException {
        Thread.sleep(600); // past the app's double-tap guard
        main.findViewById(tile).performClick();
        // Robolectric records the start instead of launching it, so the intent is read back here,
        // and it is null if the tile started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeShowsDeviceAndOpensTiles() throws Exception {
        Files.write(new File(folder, "public/disk1/movie.mp4").toPath(), new byte[300_000]);
        long used;
        // Files.walk also yields directories, which are filtered out so that only file lengths add
        // up. Try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            used = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        long total = folder.getTotalSpace();
        MainActivity main = Ui.openDevice();
        TextView space = main.findViewById(R.id.tv_space);
        // Both sizes go through Utils.formatSize and are joined by a slash, the same form the
        // screen is expected to show.
        String expected = Utils.formatSize(used) + "/" + Utils.formatSize(total);
        assertTrue(Ui.waitFor(() -> expected.contentEquals(space.getText())));
        // The percent is 100 times used, divided by total in long arithmetic and truncated. For
        // example, 300,000 used of 1,000,000,000 total gives 0.
        assertEquals((int) (100 * used / total), ((ProgressBar) main.findViewById(R.id.space_progress)).getProgress());
        assertTrue(Ui.shows(main, StandIns.DEVICE_NAME));
        // The PC line is the JVM's os.name and os.arch joined by a space.
        assertTrue(Ui.shows(main, System.getProperty("os.name") + " " + System.getProperty("os.arch")));

        Intent trans = tap(main, R.id.iv_home_trans);
        assertEquals(TransActivity.class.getName(), trans.getComponent().getClassName());
        // The default of true makes the check fail when the extra is missing, so isSafebox must be
        // sent as false.
        assertFalse(trans.getBooleanExtra("isSafebox", true));
        assertEquals(BackupActivity.class.getName(), tap(main, R.id.layout_tool_backup).getComponent().getClassName());
        Intent downloads = tap(main, R.id.layout_tool_download);
        assertEquals(LocalFileActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals(main.getString(R.string.tool_phone_download), downloads.getStringExtra("title"));
        Intent search = tap(main, R.id.layout_search);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Search is expected to start at the public/ path.
        assertEquals("public/", search.getStringExtra("filePath"));
        assertEquals(DeviceManageActivity.class.getName(), tap(main, R.id.layout_device_info).getComponent().getClassName());
        assertEquals(AudioChatActivity.class.getName(), tap(main, R.id.layout_tool_ai).getComponent().getClassName());
        ViewPager2 pages = main.findViewById(R.id.view_pager);
        // The file tile starts no screen. It switches the pager to page index 2 instead.
        tap(main, R.id.layout_file);
        assertEquals(2, pages.getCurrentItem());
    }
}
