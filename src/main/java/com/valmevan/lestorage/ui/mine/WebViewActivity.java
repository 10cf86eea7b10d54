/*
 * Shows one fixed web page in a WebView, chosen by the WebUrlType in the "mLoadId" extra, with the
 * "mTitle" extra as title bar text. onCreate maps the type to a URL and finishes at once if none
 * matches, so initView runs only with a URL. initView sets cookies, the page and progress clients
 * and the web settings. The title bar back, the back key and the back button all step back through
 * page history before closing, and onDestroy stops and destroys the WebView.
 */
package com.valmevan.lestorage.ui.mine;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.TitleLayout;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WebViewActivity";

    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * True while a load is below 100% progress; reset when progress reaches 100.
     */
    private boolean isShowLoading = false;
    /**
     * Replaced from the intent, so it becomes null when the extra is absent, and then no URL
     * matches.
     */
    private WebUrlType mLoadId = WebUrlType.DEFAULT;
    private String mLoadUrl;
    private String token;
    private String mTitle;
    /**
     * Picks the text zoom in initView: 150 when true, 100 when false.
     */
    private boolean needTextZoom = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        if (intent != null) {
            mLoadId = (WebUrlType) intent.getSerializableExtra("mLoadId");
            mTitle = intent.getStringExtra("mTitle");
        }

        // Each listed type maps to one URL; DEFAULT, null and other types leave mLoadUrl null.
        if (mLoadId == WebUrlType.APP_PRIVACY) {
            mLoadUrl = "https://docs.cloudbox.example/doc/privacy.html";
        } else if (mLoadId == WebUrlType.APP_ALLOWANCE) {
            mLoadUrl = "https://docs.cloudbox.example/doc/agreement.html";
        } else if (mLoadId == WebUrlType.APP_HELP) {
            mLoadUrl = "https://docs.cloudbox.example/doc/help/index.html";
        } else if (mLoadId == WebUrlType.APP_COPYRIGHT) {
            mLoadUrl = "https://beian.miit.gov.cn/";
        } else if (mLoadId == WebUrlType.APP_COLLECTION) {
            mLoadUrl = "https://docs.cloudbox.example/doc/collection.html";
        }

        // Without a URL the screen closes before initView, so mWebView stays null.
        if (EmptyUtils.isEmpty(mLoadUrl)) {
            finish();
            return;
        }
        Log.e(TAG, "onCreate: mLoadUrl "+mLoadUrl );
        initView();
    }

    @Override
    protected void onDestroy() {
        // Null-checked because the activity can finish in onCreate before the WebView is found.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            finish();
        super.onBackPressed();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack())
                    mWebView.goBack();
                else
                    finish();
            }
        });
        mTitleLayout.setTitle(mTitle);

        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);
        // Cookies, including third-party ones for this WebView, are accepted before the first
        // load.
        cookie(mWebView);

        // 删除系统默认开放的 JavascriptInterface 隐患接口
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.loadUrl(mLoadUrl);

        // 拦截非 http 开头的 URL
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = String.valueOf(request.getUrl());
                Log.d(TAG, "shouldOverrideUrlLoading: url = " + url);
                // Returning true cancels the navigation: a "mailto:" link is dropped, while any
                // URL starting with "http" or "https" loads in this WebView.
                if (!url.startsWith("http"))
                    return true;
                return false;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.e(TAG, "shouldOverrideKeyEvent ====" );
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时由默认实现取消加载
                Log.e(TAG, "onReceivedSslError ====" );
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        // 进度条变化的回调
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // At 100 the loading dialog is dismissed and the bar hidden; nothing here makes
                // the bar visible again on later loads.
                if (newProgress == 100) {
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (!isShowLoading) {
                        isShowLoading = true;
                    }
                }
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // 支持 Js 与 DOM 本地存储
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        if (needTextZoom) {
            // Text zoom is a percentage: 150 draws text at one and a half times normal size.
            webSettings.setTextZoom(150);
        } else {
            webSettings.setTextZoom(100);
        }
        // Pages are always fetched from the network, ignoring the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Pinch zoom stays on through the built-in controls while the on-screen zoom buttons are
        // hidden.
        webSettings.setDisplayZoomControls(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键：网页可后退时后退，否则关闭页面
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Returns true after going back so the key is consumed; with no history it finishes
            // and returns false, reporting the key as unhandled.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            finish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the ibtn_back id is handled; with no page history it goes to onBackPressed.
        if (v.getId() == R.id.ibtn_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onBackPressed();
            }
        }

    }

    private void cookie(WebView webView) {
        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so the view itself must be passed in.
        cookie.setAcceptThirdPartyCookies(webView, true);
    }
}
