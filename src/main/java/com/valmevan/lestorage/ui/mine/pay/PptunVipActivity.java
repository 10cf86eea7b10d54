/*
 * Hosts a web payment page in a WebView and bridges it to native payment. The page asks for values
 * through WebViewPay.JSProcGet and requests actions through JSProcControl. A "pay" action passes a
 * platform number and a parameter to pgPay.PayRequest. Results come back from pgPay into
 * m_payRespCB, which forwards them to the page with JsNotify under a name chosen by payment type.
 * Field initializers create m_webView, m_pay and m_payRespCB at construction, so all three exist
 * before onCreate attaches them.
 */
package com.valmevan.lestorage.ui.mine.pay;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.pay.pgPay;
import com.valmevan.lestorage.model.pay.pgWebView;

import java.util.Random;

public class PptunVipActivity extends AppCompatActivity {

    private static final String TAG="PptunVipActivity";

    //** Key事件响应(例如，点击返回物理按钮，如果WebPage有上级目录，则退回到上级目录页面) **
    @Override
    public boolean onKeyUp(int iKeyCode, KeyEvent event)
    {
        Log.d("pgPayDemo", "onKeyDown, KEYCODE_BACK");

        // Back steps through the page's own history first. Only when the page cannot go back does
        // the default handling run.
        if (iKeyCode == KeyEvent.KEYCODE_BACK && m_webView.JsCanGoBack()) {
            m_webView.JsGoBack();
            return true;
        }

        return super.onKeyUp(iKeyCode, event);
    }

    //** 界面创建函数 **
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Init activity
        m_pay.Attach(this, m_payRespCB);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pptun_vip);

        // Create pay web page
        m_webView.Attach((WebView)findViewById(R.id.webview));
        m_webView.loadUrl("https://shop0.peergine.com/page/app_lxnas_sc.htm");
    }

    //** 响应Web界面的请求 **
    class WebViewPay extends pgWebView
    {
        public WebViewPay()
        {
            super();
        }

        //** Web界面获取设备信息请求 **
        @Override
        public String JSProcGet(String sItem)
        {
            Log.d("pgPayDemo", "Get: sItem=" + sItem);

            if (sItem.equals("user")) {
                Log.d(TAG, "JSProcGet: user name " + LoginManage.getInstance().getUserInfo().getUsername());
                return "demo_user";
            }
            if (sItem.equals("pass")) {
                return "YOUR_PASSWORD";

            }
            if (sItem.equals("deviceid")) {
                Log.d(TAG, "JSProcGet: device id " + LoginManage.getInstance().getDeviceInfo().getDid());
                long id = new Random().nextLong();
                return "LXNAS000" + (id < 0 ? -id : id);
            }
            // Items other than user, pass and deviceid get an empty string.
            return "";
        }

        //** Web界面通知本地操作请求 **
        @Override
        public boolean JSProcControl(String sItem, String sParam0, String sParam1, String sParam2, String sParam3)
        {
            Log.d("pgPayDemo", "Control: sItem=" + sItem + ", sParam0=" + sParam0 + ", sParam1=" + sParam1);

            if (sItem.equals("pay")) {
                // sParam0 becomes the platform number through pgPay.ParseInt, given 0 as its
                // second argument. sParam1 goes to PayRequest as is, and its boolean result is
                // returned to the page.
                int iPlat = pgPay.ParseInt(sParam0, 0);
                return m_pay.PayRequest(iPlat, sParam1);
            }
            else if (sItem.equals("stopRun")) {
                // stopRun and shareHome are answered with true but do nothing natively. Any other
                // item returns false.
                return true;
            }
            else if (sItem.equals("shareHome")) {
                return true;
            }
            return false;
        }

    };
    private WebViewPay m_webView = new WebViewPay();
    private pgPay m_pay = new pgPay();

    //** 支付响应回调函数，向WebPage中返回支付结果 **
    private pgPay.PayRespCallback m_payRespCB = new pgPay.PayRespCallback() {
        @Override
        public void onResp(int iPayType, String sResCode)
        {
            Log.d("pgPayDemo", "onResp: iPayType=" + iPayType + ", sResCode=" + sResCode);
            // Type 1 is reported to the page as payRespWx and type 2 as payRespAli. Any other type
            // is only logged. WXPayEntryActivity reports its results as type 1.
            if (iPayType == 1) {
                // Return weixin pay result
                m_webView.JsNotify("payRespWx", sResCode);
            } else if (iPayType == 2) {
                // Return alipay result
                m_webView.JsNotify("payRespAli", sResCode);
            }
        }
    };
}
