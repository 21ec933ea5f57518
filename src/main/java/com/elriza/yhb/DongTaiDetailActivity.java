/*
 * Displays one news article in an embedded WebView. onCreate reads the "Id" extra and sets up the
 * WebView for script, DOM storage and a single-column, fit-to-width layout. It then loads the news
 * page for that id from the default host. A WebViewClient keeps link navigation inside the view,
 * and a key listener lets Back step through page history before leaving.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elriza.config.ApiConstants;

public class DongTaiDetailActivity extends PermissionActivity implements View.OnClickListener{
    //控件声明
    private RelativeLayout backButton;
    private  WebView webView;

    //当前页面变量
    private int newsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dong_tai_detail);

        initViews();

        // A missing extra gives 0, which is still placed in the query string.
        newsId=getIntent().getIntExtra("Id",0);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        // Wide viewport together with overview mode fits the page to the screen width; zoom is
        // turned off.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(ApiConstants.defaultHostUrl+"/html/news.html?newsId="+newsId);
        // 防止加載網頁時調起系統瀏覽器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps the link from being handed
                // to an external browser.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press steps back once. On the first page
                // canGoBack is false, so false is returned and the activity handles Back normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    //webview.canGoBack()-----Webview返回WEB上一页面
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                        //webview.goBack()---Webview跳转到网页历史中的上一个网页
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

    }


    //初始化控件
    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        webView=(WebView)findViewById(R.id.web);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The toolbar back button closes the activity directly; it does not step through
                // web history.
                onBackPressed();
                break;
        }
    }

}
