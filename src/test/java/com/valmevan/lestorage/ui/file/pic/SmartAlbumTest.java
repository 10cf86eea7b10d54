/*
 * Exercises the smart-album screens under Robolectric against pictures that picture writes into
 * folder and tags through standIns.device.smart. Each test seeds its pictures first, opens the
 * device with Ui.openDevice, reaches SmartFragment through openSmart and moves on to a list or
 * detail activity, then checks row counts through items or shown text through Ui.shows. Fragment
 * lookups go through fragment, which skips instances that have no view yet. Waits poll with
 * Ui.waitFor so that asynchronous loads can land. PicSettingFragment is tested apart from the
 * rest, added over the main screen by settings.
 */
package com.valmevan.lestorage.ui.file.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The smart albums (people, scenes, places) the device groups from the pictures it holds. */
@RunWith(RobolectricTestRunner.class)
public class SmartAlbumTest extends WithStandIns {
    /** A picture on the device (taken at the given second) and what the device knows of it. */
    private static void picture(String path, long time, String person, String scene, String city) throws IOException {
        // The file lives under folder at path; mkdirs is needed because every path here has
        // subfolders, such as public/ov, that may not exist yet.
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        // 64 zero bytes give the file content; time is in seconds and setLastModified takes
        // milliseconds, so 1000 becomes 1,000,000 ms.
        Files.write(file.toPath(), new byte[64]);
        file.setLastModified(time * 1000);
        // Province and country are tagged only when a city is given: "Lyon" gives "Lyon Province"
        // and "Land", while a null city leaves both null.
        standIns.device.smart.tag(path, person, scene, city, city == null ? null : city + " Province", city == null ? null : "Land");
    }

    /** Tab 1 (pictures), then the title's switch to the smart albums. */
    private static SmartFragment openSmart(MainActivity main) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        // The tab click loads PicMainContentFragment asynchronously, so its view is awaited before
        // its pic_smart text is tapped.
        Ui.waitFor(() -> fragment(main, PicMainContentFragment.class) != null);
        Ui.tapText(fragment(main, PicMainContentFragment.class).getView(), main.getString(R.string.pic_smart));
        Ui.waitFor(() -> fragment(main, SmartFragment.class) != null);
        return fragment(main, SmartFragment.class);
    }

    /**
     * Returns the first attached fragment of the given type whose view is created, or null;
     * fragments without a view are skipped so callers never get one they cannot search yet.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Counts the data items of the RecyclerView with that id; its adapter must be a
     * BaseQuickAdapter or the cast fails.
     */
    private static int items(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getItems().size(); // rows, not the empty view
    }

    /** A tap on row n of a list (past the app's 500 ms double-tap guard). */
    private static void tapRow(View list, int n) throws InterruptedException {
        // Row n must already be laid out, since findViewHolderForAdapterPosition gives no holder
        // for rows that are off screen.
        Thread.sleep(600);
        ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
    }

    /**
     * Two pictures tagged with people, scenes and cities, plus one untagged picture, so the
     * overview has both finished and pending recognition to report.
     */
    @Test
    public void overviewAllPeopleAndAllPlaces() throws Exception {
        picture("public/ov/a.jpg", 1000, "ov1", "beach", "Hangzhou");
        picture("public/ov/b.jpg", 2000, "ov2", "food", "Paris");
        Files.write(new File(folder, "public/ov/untagged.jpg").toPath(), new byte[64]); // not recognised yet
        MainActivity main = Ui.openDevice();
        // the overview shows scenes, places and people, and how far recognition has come
        View smart = openSmart(main).getView();
        assertTrue(Ui.waitFor(() -> Ui.shows(smart, "beach") && Ui.shows(smart, "food") && Ui.shows(smart, "Paris")));
        // Using >= rather than == lets the person list hold more than the two people seeded here.
        assertTrue(items(main, R.id.recycler_view_person) >= 2);
        TextView recognizing = smart.findViewById(R.id.tv_smart_recognizing);
        assertTrue(Ui.waitFor(recognizing::isShown));
        // The progress text must end in two numbers joined by a slash, such as "Recognizing photos
        // 2/3"; the exact numbers are not pinned.
        assertTrue(recognizing.getText().toString().matches("Recognizing photos \\d+/\\d+"));

        // all people (unnamed ones as such), then all places
        Thread.sleep(600);
        // The 600 ms sleep just before this click, like the one in tapRow, keeps the app from
        // ignoring it as a second tap.
        smart.findViewById(R.id.layout_person_title).performClick();
        SmartAllPersonActivity people = Ui.next(SmartAllPersonActivity.class);
        // The seeded people carry ids but no names, so the full list shows them as unknown_person.
        assertTrue(Ui.waitFor(() -> Ui.shows(people, main.getString(R.string.unknown_person))));
        smart.findViewById(R.id.layout_address_title).performClick();
        SmartAllAddressActivity places = Ui.next(SmartAllAddressActivity.class);
        // Both seeded cities must appear on the all-places screen.
        assertTrue(Ui.waitFor(() -> Ui.shows(places, "Hangzhou") && Ui.shows(places, "Paris")));
    }

    /**
     * Three photos of one person; the test renames the person, removes one photo and finally
     * removes the person.
     */
    @Test
    public void renamePersonRemoveItsPhotoThenThePerson() throws Exception {
        for (int i = 1; i <= 3; i++) {
            picture("public/j48/" + i + ".jpg", 1000 + i, "j48", null, null); // the most photos: first row
        }
        MainActivity main = Ui.openDevice();
        View smart = openSmart(main).getView();
        assertTrue(Ui.waitFor(() -> items(main, R.id.recycler_view_person) > 0));
        tapRow(smart.findViewById(R.id.recycler_view_person), 0);
        // the person's photos, then rename from the title's menu
        SmartPersonDetailActivity detail = Ui.next(SmartPersonDetailActivity.class);
        // Before anything changes, the detail screen lists all three j48 photos.
        assertTrue(Ui.waitFor(() -> items(detail, R.id.recycler_view) == 3));
        detail.findViewById(R.id.img_trans).performClick();
        // img_trans opens a menu dialog whose rename entry leads to ModifyNameActivity.
        Ui.tapText(Ui.dialog(), detail.getString(R.string.file_manage_rename));
        ModifyNameActivity modify = Ui.next(ModifyNameActivity.class);
        ((EditText) modify.findViewById(R.id.edit_nickname)).setText("Alice");
        Ui.tapText(modify.getWindow().getDecorView(), modify.getString(R.string.complete));
        assertTrue(Ui.waitFor(modify::isFinishing));
        // Robolectric does not pass one activity's result to another on its own, so modify's
        // result intent is handed to detail here to drive its result handling.
        shadowOf(detail).receiveResult(new Intent(detail, ModifyNameActivity.class), Activity.RESULT_OK,
                shadowOf(modify).getResultIntent());
        // Once the result arrives, the detail screen shows the new name.
        assertTrue(Ui.shows(detail, "Alice"));

        // remove a photo from the person
        ((RecyclerView) detail.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long press opens a popup with a remove entry, and removal then asks for
        // confirmation; the list drops from 3 rows to 2.
        Ui.tapText(Ui.popup(), detail.getString(R.string.file_manage_remove));
        Ui.tapText(Ui.dialog(), detail.getString(R.string.confirm));
        assertTrue(Ui.waitFor(() -> items(detail, R.id.recycler_view) == 2));

        // remove the person from the albums; the full list names it no more
        SmartAllPersonActivity named = Robolectric.buildActivity(SmartAllPersonActivity.class).setup().get();
        // named is built before the person is deleted, so its row count still includes Alice and
        // serves as the baseline.
        assertTrue(Ui.waitFor(() -> Ui.shows(named, "Alice")));
        detail.findViewById(R.id.img_trans).performClick();
        // The same menu is used again, this time for its delete entry, and again followed by
        // confirmation.
        Ui.tapText(Ui.dialog(), detail.getString(R.string.smart_person_delete));
        Ui.tapText(Ui.dialog(), detail.getString(R.string.confirm));
        SmartAllPersonActivity after = Robolectric.buildActivity(SmartAllPersonActivity.class).setup().get();
        // A fresh activity reloads the list, which must hold one row fewer than the baseline and
        // no longer show Alice.
        assertTrue(Ui.waitFor(() -> items(after, R.id.recycler_view) == items(named, R.id.recycler_view) - 1));
        assertFalse(Ui.shows(after, "Alice"));
    }

    @Test
    public void removePhotoFromScene() throws Exception {
        // Two pictures share the scene "mountain" with no person or city, so only the scene links
        // them.
        picture("public/j49/a.jpg", 1000, null, "mountain", null);
        picture("public/j49/b.jpg", 2000, null, "mountain", null);
        MainActivity main = Ui.openDevice();
        View smart = openSmart(main).getView();
        assertTrue(Ui.waitFor(() -> Ui.shows(smart, "mountain")));
        Ui.tapText(smart, "mountain");
        SmartSceneDetailActivity scene = Ui.next(SmartSceneDetailActivity.class);
        assertTrue(Ui.waitFor(() -> items(scene, R.id.recycler_view) == 2));
        ((RecyclerView) scene.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Ui.tapText(Ui.popup(), scene.getString(R.string.file_manage_remove));
        Ui.tapText(Ui.dialog(), scene.getString(R.string.confirm));
        // Removing row 1 leaves one of the scene's two photos.
        assertTrue(Ui.waitFor(() -> items(scene, R.id.recycler_view) == 1));
    }

    @Test
    public void placePhotosPageByPage() throws Exception {
        // 52 photos in one city: the first page holds 50 rows, leaving 2 for a second page.
        for (int i = 0; i < 52; i++) {
            picture("public/j50/" + i + ".jpg", 1000 + i, null, null, "Lyon");
        }
        MainActivity main = Ui.openDevice();
        View smart = openSmart(main).getView();
        assertTrue(Ui.waitFor(() -> Ui.shows(smart, "Lyon")));
        Ui.tapText(smart, "Lyon");
        // the place's photos, 50 a page; the next page asked at its offset
        SmartAddressDetailActivity place = Ui.next(SmartAddressDetailActivity.class);
        // The first load stops at 50 rows.
        assertTrue(Ui.waitFor(() -> items(place, R.id.recycler_view) == 50));
        ((RefreshLayout) place.findViewById(R.id.refresh_layout)).autoLoadMore();
        // autoLoadMore asks for the next page, which adds the remaining 2 rows for a total of 52.
        assertTrue(Ui.waitFor(() -> items(place, R.id.recycler_view) == 52));
    }

    /** PicSettingFragment on its own over the main screen: its switch, once the device has answered. */
    private static SwitchButton settings(MainActivity main) throws InterruptedException {
        // Each call adds a new fragment instance, so its switch shows what the device reports at
        // that moment.
        PicSettingFragment page = PicSettingFragment.newInstance();
        // commitNow creates the view at once, so the loading dialog and the switch can be read
        // right after.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The latest dialog after the commit is taken to be the page's loading dialog; the switch
        // is read only after it closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(Ui.waitFor(() -> !loading.isShowing()));
        return page.getView().findViewById(R.id.switch_status);
    }

    /**
     * Recognition starts on. After each tap the test waits for the latest dialog to close, and a
     * new settings page must then show the changed state.
     */
    @Test
    public void switchRecognitionOffAndOn() throws Exception {
        MainActivity main = Ui.openDevice();
        // the settings page (its only entry is unused) shows the device's state, and each tap sets it
        SwitchButton first = settings(main);
        assertTrue(first.isChecked());
        Ui.tap(first);
        // This wait's result is not asserted; it only gives the change time to go through before
        // the state is read again.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings(main).isChecked());
        Ui.tap(settings(main));
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(settings(main).isChecked());
    }

    @Test
    public void renameRules() throws Exception {
        picture("public/rule/a.jpg", 1000, "rule", null, null);
        Ui.openDevice();
        // ModifyNameActivity is opened directly, with extras naming the person by cid, an empty
        // current name and an avatar path.
        Intent intent = new Intent().putExtra("cid", "rule").putExtra("name", "").putExtra("avatar", "public/rule/a.jpg");
        ModifyNameActivity modify = Robolectric.buildActivity(ModifyNameActivity.class, intent).setup().get();
        EditText name = modify.findViewById(R.id.edit_nickname);
        // a space is refused before anything is sent
        name.setText("Bad name");
        Ui.tapText(modify.getWindow().getDecorView(), modify.getString(R.string.complete));
        assertEquals(modify.getString(R.string.smart_person_input_name_desc), ShadowToast.getTextOfLatestToast());
        // a person the device does not hold is refused by the device
        ModifyNameActivity unknown = Robolectric.buildActivity(ModifyNameActivity.class,
                new Intent(intent).putExtra("cid", "nobody")).setup().get();
        ((EditText) unknown.findViewById(R.id.edit_nickname)).setText("Bob");
        Ui.tapText(unknown.getWindow().getDecorView(), unknown.getString(R.string.complete));
        // The device answers cid "nobody" with error -1002; the toast must equal what
        // HttpErrorNo.getErrorMsg makes of that code and message.
        assertTrue(Ui.waitFor(() -> HttpErrorNo.getErrorMsg(-1002, "Unknown person or empty name")
                .equals(ShadowToast.getTextOfLatestToast())));
        // Both refusals leave their activity open.
        assertFalse(unknown.isFinishing() || modify.isFinishing());
    }
}
