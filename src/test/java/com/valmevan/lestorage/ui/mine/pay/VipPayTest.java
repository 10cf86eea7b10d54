/*
 * Drives PptunVipActivity's JavaScript bridge the way its shop page would, by taking the
 * "pgWebView" interface from the Robolectric shadow of its WebView and calling JSProcGet and
 * JSProcControl directly. openShop builds the activity and returns that shadow, whose last
 * evaluated JavaScript shows what, if anything, the page was told. answer puts a PayResp into a
 * bundle, sends it through MMessageActV2 to the app's .wxapi entry, checks the manifest maps that
 * name to WXPayEntryActivity, and builds the entry from the sent intent. Each test calls
 * Ui.openDevice first, then opens the shop, then pays or answers.
 */
package com.valmevan.lestorage.ui.mine.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.pay.pgWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * PptunVipActivity's bridge, driven as its shop page drives it (the page is remote and not loaded); with no
 * wallet app a WeChat payment is not taken and nothing is paid. WeChat's answer reaches WXPayEntryActivity
 * at <package>.wxapi.WXPayEntryActivity and goes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk") // rewriting gives the SDK's Java 7 classes the frames the JVM verifies
public class VipPayTest extends WithStandIns {
    /**
     * A signed pay order in the form the bridge receives it. refusedPayments cuts everything from
     * the sign field onward, so sign must stay the last key for the other fields to survive.
     */
    private static final String ORDER = "{\"appid\":\"wx00000000test\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

    @Test
    public void wechatPaymentStaysUnpaidWithoutWallet() throws Exception {
        // Ui.openDevice runs before the shop is opened, and the user and device id read through
        // the bridge below are expected to be non-empty after it.
        Ui.openDevice();
        ShadowWebView page = openShop();
        // The interface is looked up under the name the page's JavaScript uses and cast to its
        // type, so its methods can be called as the page would call them.
        pgWebView.JsBridge bridge = (pgWebView.JsBridge) page.getJavascriptInterface("pgWebView");
        assertFalse(bridge.JSProcGet("user").isEmpty());
        assertFalse(bridge.JSProcGet("deviceid").isEmpty());
        // An unknown key gives the empty string, not null.
        assertEquals("", bridge.JSProcGet("unknown"));

        // Platform "1" with the full signed order is the WeChat path, and with no wallet app
        // present the call returns false.
        assertFalse("WeChat is not installed", bridge.JSProcControl("pay", "1", ORDER, "", ""));
        // Idling the main looper runs any posted work, so a late callback to the page would
        // already have happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no JavaScript at all was evaluated in the page, so no payment result was
        // pushed to it.
        assertNull("the page hears of no payment", page.getLastEvaluatedJavascript());
    }

    @Test
    public void wechatAnswerReachesPage() throws Exception {
        Ui.openDevice();
        ShadowWebView page = openShop();
        ((pgWebView.JsBridge) page.getJavascriptInterface("pgWebView")).JSProcControl("pay", "1", ORDER, "", "");

        // An ERR_OK answer carrying the SDK's token is a well-formed success from WeChat. The pay
        // call's own result is ignored in this test.
        WXPayEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK, "com.tencent.mm.openapi.token");
        // The looper is idled so that posted work runs before the entry and the page are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        // The answer reaches the page as a call to JsNotify with event payRespWx and status ok.
        // The typeof guard keeps a page without JsNotify from throwing.
        assertEquals("if(typeof JsNotify=='function'){JsNotify(\"payRespWx\",\"ok\");}", page.getLastEvaluatedJavascript());
    }

    /** Orders the page cannot pay, and an answer that does not come from WeChat. */
    @Test
    public void refusedPayments() throws Exception {
        Ui.openDevice();
        ShadowWebView page = openShop();
        pgWebView.JsBridge bridge = (pgWebView.JsBridge) page.getJavascriptInterface("pgWebView");
        // An empty or unrecognised platform code, an order without its sign, and any action other
        // than pay are all refused with false.
        assertFalse("no platform", bridge.JSProcControl("pay", "", ORDER, "", ""));
        assertFalse("unknown platform", bridge.JSProcControl("pay", "3", ORDER, "", ""));
        // The regex matches from ,"sign" through the last closing brace and puts the brace back,
        // which leaves the other six fields intact.
        assertFalse("order without its sign", bridge.JSProcControl("pay", "1", ORDER.replaceAll(",\"sign\".*}", "}"), "", ""));
        assertFalse("unknown action", bridge.JSProcControl("refund", "1", ORDER, "", ""));

        // An answer that is well formed but carries a token other than the SDK's is not passed on,
        // so the page again sees no JavaScript.
        answer(BaseResp.ErrCode.ERR_OK, "forged");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getLastEvaluatedJavascript());
    }

    /** PptunVipActivity opened as its own screen: its fixed shop address is handed to the WebView, which does not fetch it here. */
    private static ShadowWebView openShop() {
        // setup takes the activity through create, start and resume, so the WebView exists and has
        // been given its URL.
        PptunVipActivity vip = Robolectric.buildActivity(PptunVipActivity.class).setup().get();
        ShadowWebView page = shadowOf((WebView) vip.findViewById(R.id.webview));
        // Only the scheme is checked, because the shadow records the URL without fetching it.
        assertTrue(page.getLastLoadedUrl().startsWith("https://"));
        return page;
    }

    /** WeChat's answer to the payment, sent through the SDK's message channel to the app's .wxapi entry. */
    private static WXPayEntryActivity answer(int errCode, String token) {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx201410272009395522657a690389285100";
        Bundle extras = new Bundle();
        // toBundle writes the response fields, errCode and prepayId among them, under the SDK's
        // bundle keys. The token is added beside them for the receiving side to check.
        resp.toBundle(extras);
        extras.putString(ConstantsAPI.Token.WX_TOKEN_KEY, token);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The target names the app's own package with the .wxapi entry name, which is how the SDK
        // addresses the answer.
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = extras;
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back with getNextStartedActivity.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            // Resolving the component through the package manager shows that the .wxapi name is an
            // alias whose targetActivity is WXPayEntryActivity. A lookup exception is rethrown as
            // an AssertionError that names the component.
            ActivityInfo entry = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            assertEquals(WXPayEntryActivity.class.getName(), entry.targetActivity);
        } catch (Exception e) {
            throw new AssertionError("no activity at " + intent.getComponent(), e);
        }
        // The entry is built from the same intent, so it receives the bundle that was just sent.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }
}
