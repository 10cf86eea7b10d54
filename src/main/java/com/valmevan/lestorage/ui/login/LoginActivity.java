/*
 * Hosts the login screen: two swipeable pages, account login and SMS login, under a tab strip,
 * plus a consent checkbox and a line of text with two clickable links to web pages. The consent
 * choice lives in SharedPreferences under KEY_AGREE_PRIVACY_POLICY. onCreate resets it to false,
 * the checkbox writes it only on user taps, and checkPrivacyPolicy reads it back for the pages
 * before they act. When consent is missing, checkPrivacyPolicy builds the consent dialog, whose
 * buttons set or clear the flag or open the same web pages as the links.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.flyco.tablayout.SlidingTabLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.mine.WebViewActivity;
import com.valmevan.lestorage.widget.dialog.UserPrivacyDialog;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    private SlidingTabLayout tabLayout;
    private ViewPager2 viewPager;
    private ArrayList<Fragment> fragmentList;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // List order fixes page order and must match the titles array: index 0 is account login,
        // index 1 is SMS login.
        fragmentList = new ArrayList<>();
        fragmentList.add(new LoginByAccountFragment());
        fragmentList.add(new LoginBySmsFragment());
        String[] titles = new String[]{getString(R.string.login_by_account), getString(R.string.login_by_sms)};

        SlidingTabLayout.InnerFragmentStateAdapter adapter = new SlidingTabLayout.InnerFragmentStateAdapter(this, fragmentList, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);

        // Turns two phrases inside the consent text into links.
        autoSplitText(findViewById(R.id.tv_url), getString(R.string.user_privacy_url));


        checkBox = findViewById(R.id.cb_privacy);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // buttonView 是触发此事件的 checkbox 实例
            // isChecked 表示 checkbox 是否被选中（true）或未选中（false）
            if(!buttonView.isPressed()) return;
            // Only taps reach here: the isPressed check drops changes made by setChecked in code,
            // such as the reset below and the syncs in checkPrivacyPolicy and the dialog, so those
            // do not write the flag again.
            SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY", isChecked);
        });

        // Consent is cleared each time the activity is created, so a choice from an earlier visit
        // never carries over and the user must agree again.
        SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY", false);
        checkBox.setChecked(false);
    }

    /**
     * Called by the pages before login, register or reset; returns the stored flag, and on false
     * also builds the consent dialog so the caller can simply stop.
     */
    public boolean checkPrivacyPolicy() {
        boolean isCheck = (boolean) SharedPreferencesHelper.get("KEY_AGREE_PRIVACY_POLICY", false);
        // Keeps the checkbox in step with the stored flag.
        checkBox.setChecked(isCheck);
        if(!isCheck){
            showPrivateDialog();
        }
        return isCheck;
    }



    /**
     * Maps each dialog button type to an action: refuse and agree update the checkbox and the
     * stored flag together, while the other two open web pages and leave consent unchanged.
     */
    private void showPrivateDialog() {
        UserPrivacyDialog dialog = new UserPrivacyDialog(this, false);
        dialog.setOnItemClickListener(new UserPrivacyDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int type) {
                if(type == UserPrivacyDialog.DIALOG_TYPE_REFUSE){
                    checkBox.setChecked(false);
                    SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY", false);
                }else if(type == UserPrivacyDialog.DIALOG_TYPE_AGREE){
                    checkBox.setChecked(true);
                    SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY", true);
                }else if(type == UserPrivacyDialog.DIALOG_TYPE_ALLOWANCE){
                    gotoAllowanceActivity();
                }else if(type ==  UserPrivacyDialog.DIALOG_TYPE_PRIVACY){
                    gotoPrivacyActivity();
                }
            }
        });
    }

    /**
     * Each span covers the first occurrence of its phrase in origText, with start and end taken
     * from indexOf and the phrase length.
     */
    private void autoSplitText(final TextView tv, final String origText) {
        final String text = getString(R.string.user_service_agreement);
        final String text2 = getString(R.string.user_privacy_protection);


        SpannableStringBuilder spanStr = new SpannableStringBuilder(origText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoAllowanceActivity();
            }

            @Override
            public void updateDrawState(final TextPaint ds) {

                // Default link styling is applied first, then the underline is removed and the
                // colour and transparent background override it.
                super.updateDrawState(ds);

                ds.setUnderlineText(false);

                ds.setColor(getResources().getColor(R.color.main_color));

                ds.bgColor = Color.TRANSPARENT;

            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoPrivacyActivity();
            }

            @Override
            public void updateDrawState(final TextPaint ds) {

                super.updateDrawState(ds);

                ds.setUnderlineText(false);

                ds.setColor(getResources().getColor(R.color.main_color));

                ds.bgColor = Color.TRANSPARENT;

            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        spanStr.setSpan(clickableSpan, origText.indexOf(text), origText.indexOf(text) + text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(clickableSpan2, origText.indexOf(text2), origText.indexOf(text2) + text2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv.setText(spanStr);

    }

    /**
     * Opens the in-app web view with the APP_ALLOWANCE id and its title; gotoPrivacyActivity does
     * the same for APP_PRIVACY.
     */
    private void gotoAllowanceActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("mLoadId", WebUrlType.APP_ALLOWANCE);
        intent.putExtra("mTitle", getString(R.string.app_about_license));
        startActivity(intent);
    }

    private void gotoPrivacyActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("mLoadId", WebUrlType.APP_PRIVACY);
        intent.putExtra("mTitle", getString(R.string.app_about_privacy));
        startActivity(intent);
    }
}
