/*
 * Checks the Mine tab and the screens it leads to after a normal cloud login. The helpers chain:
 * Ui.openDevice logs in and opens the main screen, mine(main) taps the fourth tab and waits for
 * its rows, and appSetting opens the settings screen but returns its controller, so a test can
 * pause and resume it to make it read saved values again. The tests cover the cloud profile, the
 * help page's progress bar, the about page's links, a page with no address, the hidden-files
 * switch, clearing the cache and the rule for files with the same name.
 */
package com.valmevan.lestorage.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import standin.StandIns;

/** The Mine tab and the app's own settings and pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class MineTest extends WithStandIns {
    /** Logs in, opens the device and its Mine tab. */
    public static MainActivity mine() throws InterruptedException {
        // Also used by other test classes as their way in to the Mine tab.
        return mine(Ui.openDevice());
    }

    /** Shows the main screen's Mine tab. */
    static MainActivity mine(MainActivity main) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        // The tab's rows appear after the click, so the helper waits until the about row can be
        // found before it returns.
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.layout_about) != null));
        return main;
    }

    /** The app settings screen opened from the Mine tab, kept for pause and resume. */
    private static ActivityController<AppSettingActivity> appSetting() throws InterruptedException {
        mine().findViewById(R.id.layout_app_setting).performClick();
        // The controller, not just the activity, is returned so tests can call pause().resume() on
        // the same screen.
        return Ui.nextController(AppSettingActivity.class);
    }

    @Test
    public void mineTabShowsProfileFromCloud() throws Exception {
        MainActivity main = mine();
        // The profile comes back from the cloud after the tab shows, so the name is waited for; it
        // reads "u" plus the phone.
        assertTrue(Ui.waitFor(() -> Ui.shows(main, "u" + StandIns.PHONE)));
        assertTrue(Ui.shows(main, main.getString(R.string.user_admin)));
    }

    @Test
    public void helpPageLoadsAndHidesProgressWhenDone() throws Exception {
        mine().findViewById(R.id.layout_help).performClick();
        WebViewActivity help = Ui.next(WebViewActivity.class);
        WebView web = help.findViewById(R.id.web_view);
        ProgressBar progress = help.findViewById(R.id.progressbar);
        // The help row alone decides which page loads; the shadow records the address without
        // fetching anything.
        assertEquals("https://docs.cloudbox.example/doc/help/index.html", shadowOf(web).getLastLoadedUrl());
        // No page really loads, so progress is fed to the chrome client by hand: at 40 the bar
        // shows 40 and stays visible, at 100 it hides.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aboutShowsVersionAndOpensEachPage() throws Exception {
        mine().findViewById(R.id.layout_about).performClick();
        AppAboutActivity about = Ui.next(AppAboutActivity.class);
        // The version line is built from the app's own version name.
        assertTrue(Ui.shows(about, "Version 1.0.0"));
        int[] rows = {R.id.layout_licence, R.id.layout_private, R.id.tv_copyright, R.id.layout_collect};
        String[] pages = {"https://docs.cloudbox.example/doc/agreement.html", "https://docs.cloudbox.example/doc/privacy.html",
                "https://beian.miit.gov.cn/", "https://docs.cloudbox.example/doc/collection.html"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            // Each tap starts a new web screen; Ui.next takes the newest one, so every page is
            // checked on its own screen.
            WebView web = Ui.next(WebViewActivity.class).findViewById(R.id.web_view);
            assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void pageWithoutAddressCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("mLoadId", WebUrlType.DEFAULT);
        // WebUrlType.DEFAULT maps to no address, and the screen finishes itself during setup
        // instead of showing a blank page.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void hiddenFilesSwitchIsSavedAndShownAgain() throws Exception {
        ActivityController<AppSettingActivity> setting = appSetting();
        SwitchButton hidden = setting.get().findViewById(R.id.switch_hidden);
        // A new user starts with hidden files not shown.
        assertFalse(hidden.isChecked());
        Ui.tap(hidden);
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // The choice is saved under the user's uid at the moment of the tap, not when the screen
        // is left.
        assertTrue(UserSettingDao.getSettings(uid).isShowHiddenFile());
        // Pausing and resuming makes the screen read the saved setting again; the switch must
        // still be on.
        setting.pause().resume();
        assertTrue(hidden.isChecked());
    }

    @Test
    public void cleanCacheEmptiesGlideAndDotFiles() throws Exception {
        Glide.tearDown(); // Glide outlives a test: let it start again in this test's folders
        ActivityController<AppSettingActivity> controller = appSetting();
        AppSettingActivity setting = controller.get();
        // Glide's photo cache folder, which lies in this test's folders since Glide was just torn
        // down.
        File glide = Glide.getPhotoCacheDir(setting);
        // 3000 bytes in the Glide cache make the total large enough to show in KB rather than as
        // bytes.
        Files.write(new File(glide, "thumb.0").toPath(), new byte[3000]);
        File downloads = new File(LoginManage.getInstance().getUserSettings().getDownloadPath());
        // A name starting with a dot is treated as an unfinished download and is cleared; the
        // plain a.txt below must survive.
        Files.write(new File(downloads, ".part").toPath(), new byte[10]);
        Files.write(new File(downloads, "a.txt").toPath(), new byte[10]);
        // The size label is computed when the screen resumes, so the written files only count
        // after this.
        controller.pause().resume();
        CustomItemView clean = setting.findViewById(R.id.layout_clean);
        // The label itself is the failure message, so a wrong unit shows what was read.
        assertTrue(clean.getInfo(), clean.getInfo().endsWith(" KB"));

        clean.performClick();
        // The right button of the confirm dialog starts the clearing.
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        // The label reads "0 MB" straight after the confirm, while the files may still be going.
        assertEquals("0 MB", clean.getInfo());
        // The Glide file can go after the label changes, so its removal is waited for.
        assertTrue(Ui.waitFor(() -> !new File(glide, "thumb.0").exists()));
        assertFalse(new File(downloads, ".part").exists());
        // Clearing only takes dot files from the download folder; finished downloads stay.
        assertTrue(new File(downloads, "a.txt").exists());
    }

    @Test
    public void sameNameRuleIsTickedSavedAndLabelled() throws Exception {
        ActivityController<AppSettingActivity> setting = appSetting();
        setting.get().findViewById(R.id.layout_same_name).performClick();
        OverwriteActivity overwrite = Ui.next(OverwriteActivity.class);
        // Rename is the rule ticked for a new user.
        assertEquals(View.VISIBLE, overwrite.findViewById(R.id.img_rename_select).getVisibility());
        overwrite.findViewById(R.id.layout_skip).performClick();
        assertEquals(View.VISIBLE, overwrite.findViewById(R.id.img_skip_select).getVisibility());
        assertEquals(View.GONE, overwrite.findViewById(R.id.img_rename_select).getVisibility());
        // Skip is saved as overwrite type 0, under the user's uid.
        assertEquals(0, (int) UserSettingDao.getSettings(LoginManage.getInstance().getUserInfo().getUid()).getOverwriteType());
        setting.pause().resume();
        // After resuming, the settings row labels the saved rule with the skip string.
        assertEquals(setting.get().getString(R.string.setting_overwrite_skip),
                ((CustomItemView) setting.get().findViewById(R.id.layout_same_name)).getInfo());
    }
}
