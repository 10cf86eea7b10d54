/*
 * Checks the privacy agreement on LoginActivity. Without agreement, the login button shows a
 * dialog whose left button declines and whose right button agrees. Agreeing ticks cb_privacy and
 * stores KEY_AGREE_PRIVACY_POLICY, and the check box toggles the same preference. Links in tv_url
 * and in the dialog's txt_content are tapped through tapLink, which finds each ClickableSpan by
 * its text. assertPage then checks which WebUrlType the opened WebViewActivity received.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.mine.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The privacy agreement on the login screen, its dialog and its two pages. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends WithStandIns {
    @Test
    public void loginWaitsForAgreementInDialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.waitFor(() -> login.findViewById(R.id.button_login) != null);
        CheckBox box = login.findViewById(R.id.cb_privacy);
        ((EditText) login.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) login.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);

        login.findViewById(R.id.button_login).performClick();
        View dialog = Ui.dialog();
        assertTrue(Ui.shows(dialog, login.getString(R.string.user_privacy_title)));
        // Declining leaves the box unchecked and starts nothing.
        dialog.findViewById(R.id.btn_dialog_left).performClick();
        assertFalse(box.isChecked());
        assertNull("no login before agreeing", shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.button_login).performClick();
        // The second click shows the dialog again; agreeing ticks the box and saves the preference
        // but does not log in, so a third click is needed.
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(box.isChecked());
        assertTrue((Boolean) SharedPreferencesHelper.get("KEY_AGREE_PRIVACY_POLICY", false));
        login.findViewById(R.id.button_login).performClick();
        Ui.next(DeviceListActivity.class);
    }

    @Test
    public void checkBoxTapAgrees() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each tap flips the stored agreement, first on and then off.
        Ui.tap(login.findViewById(R.id.cb_privacy));
        assertTrue((Boolean) SharedPreferencesHelper.get("KEY_AGREE_PRIVACY_POLICY", false));
        Ui.tap(login.findViewById(R.id.cb_privacy));
        assertFalse((Boolean) SharedPreferencesHelper.get("KEY_AGREE_PRIVACY_POLICY", false));
    }

    @Test
    public void linksOpenAgreementAndPolicy() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView url = login.findViewById(R.id.tv_url);
        tapLink(url, login.getString(R.string.user_service_agreement));
        assertPage(WebUrlType.APP_ALLOWANCE);
        tapLink(url, login.getString(R.string.user_privacy_protection));
        assertPage(WebUrlType.APP_PRIVACY);

        // The box was never ticked, so the login button brings up the dialog, which carries the
        // same two links.
        login.findViewById(R.id.button_login).performClick();
        TextView content = Ui.dialog().findViewById(R.id.txt_content);
        tapLink(content, login.getString(R.string.user_service_agreement));
        assertPage(WebUrlType.APP_ALLOWANCE);
        tapLink(content, login.getString(R.string.user_privacy_protection));
        assertPage(WebUrlType.APP_PRIVACY);
    }

    /**
     * Finds the first ClickableSpan whose covered text equals word, ignoring styling, and calls
     * its onClick with the TextView. It throws AssertionError when no span covers that text, and
     * the text must be a Spanned or the cast fails.
     */
    private static void tapLink(TextView text, String word) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (word.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("no link " + word);
    }

    /**
     * The link must have started a WebViewActivity that carries page as mLoadId and is still open.
     */
    private static void assertPage(WebUrlType page) throws InterruptedException {
        WebViewActivity web = Ui.next(WebViewActivity.class);
        assertEquals(page, web.getIntent().getSerializableExtra("mLoadId"));
        assertFalse(web.isFinishing());
    }
}
