package com.valmevan.lestorage.model.pay;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Bridge between a pay web page and the app. The page calls pgWebView.JSProcGet(item) and
 * pgWebView.JSProcControl(item, p0, p1, p2, p3); the app answers events with
 * JsNotify(item, param), which calls the page's JsNotify(item, param) function.
 */
public class pgWebView
{
    private static final String JS_NAME = "pgWebView";

    private WebView m_webView = null;

    public pgWebView()
    {
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void Attach(WebView webView)
    {
        m_webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
    }

    public void loadUrl(String sUrl)
    {
        if (m_webView != null)
            m_webView.loadUrl(sUrl);
    }

    public boolean JsCanGoBack()
    {
        return m_webView != null && m_webView.canGoBack();
    }

    public void JsGoBack()
    {
        if (m_webView != null)
            m_webView.goBack();
    }

    /**
     * Runs the page's JsNotify(sItem, sParam) on the UI thread; a page without it ignores the call.
     */
    public void JsNotify(String sItem, String sParam)
    {
        if (m_webView == null)
            return;

        final String sScript = "if(typeof JsNotify=='function'){JsNotify(" + JSONObject.quote(sItem)
                + "," + JSONObject.quote(sParam) + ");}";
        m_webView.post(new Runnable() {
            @Override
            public void run() {
                m_webView.evaluateJavascript(sScript, null);
            }
        });
    }

    //** Value the page asks for by name; "" when unknown **
    public String JSProcGet(String sItem)
    {
        return "";
    }

    //** Action the page asks the app to do; true when done **
    public boolean JSProcControl(String sItem, String sParam0, String sParam1, String sParam2, String sParam3)
    {
        return false;
    }

    public class JsBridge
    {
        @JavascriptInterface
        public String JSProcGet(String sItem)
        {
            return pgWebView.this.JSProcGet(sItem == null ? "" : sItem);
        }

        @JavascriptInterface
        public boolean JSProcControl(String sItem, String sParam0, String sParam1, String sParam2, String sParam3)
        {
            return pgWebView.this.JSProcControl(sItem == null ? "" : sItem, nz(sParam0), nz(sParam1), nz(sParam2), nz(sParam3));
        }

        private String nz(String s)
        {
            return s == null ? "" : s;
        }
    }
}
