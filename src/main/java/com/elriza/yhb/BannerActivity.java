/*
 * Shows a web page whose address arrives in the "url" intent extra, with JavaScript, zoom and
 * fit-to-width layout turned on, plus a progress bar that tracks loading. Leaving the page by the
 * back row or the system back key does not return to the caller. Instead it reads the stored lock
 * flag, opens either the gesture login or the main screen, and finishes.
 */
package com.elriza.yhb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.app.App;

/**
 * Function:轮播图片跳转页面
 */
public class BannerActivity extends PermissionActivity implements View.OnClickListener{

    private WebView webView;
    private RelativeLayout backLayout;
    private ProgressBar progressBar;
    private TextView titleView;

    private String url;                         //跳转至轮播页面地址
    /**
     * Opened in onCreate and read only in onBackPressed, to get the lock flag.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);

        // It must run before webView is configured below.
        initViews();

        prefs = getSharedPreferences("loginInfo",MODE_PRIVATE);

        url = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        //设置浏览器自适应屏幕宽度，样式重排功能只对少部分HTML有效
        webView.getSettings().setUseWideViewPort(true);
        // SINGLE_COLUMN reflows content into one column of screen width, which takes effect only
        // on some pages, as the comment above notes.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置全屏自适应，即缩放以适应全屏
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url);
        // Each override below only calls the WebViewClient default, so key events, load errors and
        // SSL errors all get the platform behavior.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view,event);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                //HTTPS证书错误时交由系统默认处理，取消加载
                super.onReceivedSslError(view, handler, error);
            }
        });
        /**
         * 监听网页加载进度
         */
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value shows it again if hidden and sets its
                // progress, so a later page load inside the view brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        progressBar = (ProgressBar) findViewById(R.id.progressLoding);
        titleView = (TextView) findViewById(R.id.title);
        // Only the back row gets a click handler, and onClick handles only that id.
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Overwrites App.isLock with the stored "isLock" flag. true goes to
        // GestureLoginActivity, otherwise to MainActivity, and both paths finish this page instead
        // of popping back.
        App.isLock = prefs.getBoolean("isLock",false);
        if(App.isLock){
            startActivity(new Intent(BannerActivity.this,GestureLoginActivity.class));
            finish();
        }else{
            startActivity(new Intent(BannerActivity.this,MainActivity.class));
            finish();
        }
    }

}
