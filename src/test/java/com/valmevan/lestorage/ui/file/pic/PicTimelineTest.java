package com.valmevan.lestorage.ui.file.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.device.bean.GridPhotoSection;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The photo timeline of tab 1 (pictures and videos the device holds, by day or month) and its filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // room for two fingers well apart
public class PicTimelineTest extends WithStandIns {
    @BeforeClass
    public static void putFiles() throws IOException {
        file("public/disk1/album/a.jpg", "2024-03-11T09:00");
        file("public/disk1/album/b.mp4", "2024-03-11T08:00");
        file("public/disk1/album/c.jpg", "2024-03-10T12:00");
        file("public/disk1/album/d.jpg", "2024-03-10T10:00");
        file("public/disk1/album/e.png", "2024-02-05T12:00");
        file("public/disk1/album/notes.txt", "2024-03-12T12:00");
        file("share/s1.jpg", "2024-01-20T12:00");
        file("share/s2.jpg", "2024-01-02T12:00");
        file("share/s3.mp4", "2024-01-10T12:00");
    }

    /** A file on the device (a small picture), taken (last modified) at this local time. */
    private static void file(String path, String taken) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(LocalDateTime.parse(taken).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000);
    }

    /** Tab 1: the timeline's list, once it shows rows (headers and files). */
    private static RecyclerView timeline(MainActivity main) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        assertTrue(Ui.waitFor(() -> fragment(main) != null));
        RecyclerView list = fragment(main).getView().findViewById(R.id.recycler_view);
        assertTrue(Ui.waitFor(() -> !rows(list).isEmpty()));
        return list;
    }

    private static PicFragment fragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PicFragment && f.getView() != null) {
                return (PicFragment) f;
            }
        }
        return null;
    }

    /** The rows shown: a header's date, or a file's name. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (GridPhotoSection row : ((BaseQuickAdapter<GridPhotoSection, ?>) list.getAdapter()).getItems()) {
            rows.add(row.isHeader() ? row.getHeader() : row.getOneOSFile().getName());
        }
        return rows;
    }

    private static int columns(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    private static MotionEvent touch(long down, int action, float x, float... ys) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x;
            at[i].y = ys[i];
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ys.length, fingers, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Two fingers on the list moving from these heights (share of its height) to those. */
    private static void pinch(View list, float from0, float from1, float to0, float to1) {
        long down = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float h = list.getHeight();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, from0 * h));
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, x, from0 * h, from1 * h));
        for (int i = 1; i <= 10; i++) {
            idle(20);
            list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x,
                    (from0 + (to0 - from0) * i / 10) * h, (from1 + (to1 - from1) * i / 10) * h));
        }
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, x, to0 * h, to1 * h));
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, to0 * h));
        idle(300);
    }

    /** A finger held on row `from` until the long press, then drawn to row `to`. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = list.findViewHolderForAdapterPosition(from).itemView;
        View b = list.findViewHolderForAdapterPosition(to).itemView;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, a.getX() + a.getWidth() / 2f, a.getY() + a.getHeight() / 2f));
        idle(1000);
        for (int i = 0; i < 2; i++) { // the first move takes the touch from the row, the second draws
            list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f));
        }
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f));
        idle(300);
    }

    /** Every window's root view (the screen, its dialogs and popups). */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
    }

    private static boolean tapAnywhere(String text) throws ReflectiveOperationException {
        for (View root : windows()) {
            if (Ui.tapText(root, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void timelineByDayAndMonthDragSelectAndDelete() throws Exception {
        MainActivity main = Ui.openDevice();
        // pictures and videos of public/, newest first, under a header per day, 4 columns
        RecyclerView list = timeline(main);
        assertEquals(List.of("2024-03-11", "a.jpg", "b.mp4", "2024-03-10", "c.jpg", "d.jpg", "2024-02-05", "e.png"), rows(list));
        assertEquals(4, columns(list));
        // a.jpg's tile gets the picture from the device
        assertTrue(Ui.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null && ((ImageView) list
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_icon)).getDrawable() instanceof BitmapDrawable));
        // a pinch shows months in 8 columns, a spread days again
        pinch(list, 0.05f, 0.95f, 0.35f, 0.65f);
        assertEquals(List.of("2024-03", "a.jpg", "b.mp4", "c.jpg", "d.jpg", "2024-02", "e.png"), rows(list));
        assertEquals(8, columns(list));
        pinch(list, 0.35f, 0.65f, 0.05f, 0.95f);
        assertEquals(4, columns(list));
        assertEquals("2024-03-11", rows(list).get(0));

        // a long press on a.jpg drawn to d.jpg selects the four files (not the header between)
        Ui.waitFor(() -> list.findViewHolderForAdapterPosition(5) != null);
        drag(list, 1, 5);
        assertTrue(Ui.shows(Ui.popup(), main.getString(R.string.title_select_count, 4)));
        // and the action panel deletes them: the day headers go with them
        assertTrue(tapAnywhere(main.getString(R.string.file_manage_delete)));
        Ui.tapText(Ui.dialog(), main.getString(R.string.sure_delete_file));
        assertTrue(Ui.waitFor(() -> rows(list).equals(List.of("2024-02-05", "e.png"))));
        assertFalse(new File(folder, "public/disk1/album/a.jpg").exists());
    }

    /** The filter sheet of the timeline: these choices, then its button. */
    private static void filter(MainActivity main, int... choices) throws InterruptedException {
        Thread.sleep(600); // past the app's 500 ms double-tap guard
        fragment(main).getView().findViewById(R.id.iv_view_filter).performClick();
        View sheet = Ui.dialog();
        for (int id : choices) {
            sheet.findViewById(id).performClick();
        }
        sheet.findViewById(R.id.btn_next).performClick();
    }

    @Test
    public void filterSavedAndApplied() throws Exception {
        MainActivity main = Ui.openDevice();
        RecyclerView list = timeline(main);
        // pictures only, by month, oldest first, from the shared area
        filter(main, R.id.tv_type_pic, R.id.tv_view_month, R.id.tv_sort_old, R.id.tv_device_local);
        assertTrue(Ui.waitFor(() -> rows(list).equals(List.of("2024-01", "s2.jpg", "s1.jpg"))));
        assertEquals(8, columns(list));
        // kept for the next run
        MainActivity again = Ui.openDevice();
        RecyclerView kept = timeline(again);
        assertEquals(List.of("2024-01", "s2.jpg", "s1.jpg"), rows(kept));
        assertEquals(8, columns(kept));
        filter(again, R.id.tv_type_all, R.id.tv_view_day, R.id.tv_sort_new, R.id.tv_device_curation); // the defaults back
    }

    @Test
    public void actionsNeedASelection() throws Exception {
        MainActivity main = Ui.openDevice();
        timeline(main);
        Thread.sleep(600);
        fragment(main).getView().findViewById(R.id.tv_select).performClick();
        Thread.sleep(600);
        assertTrue(tapAnywhere(main.getString(R.string.file_manage_delete)));
        assertEquals(main.getString(R.string.tip_select_file), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shows(Ui.popup(), main.getString(R.string.title_select_count, 0)));
    }
}
