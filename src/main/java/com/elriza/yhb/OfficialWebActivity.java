/*
 * Shows a web page passed in by Intent inside an embedded WebView, titling the screen from an
 * integer "type" extra and, for type 3 only, offering a share action. The page loads with
 * JavaScript and zoom enabled, a Chrome client drives the progress bar, and link navigation stays
 * inside the WebView. The back control injects a real BACK key event on a worker thread, and that
 * event then reaches onKeyDown, so in-page history is walked before the activity closes. Sharing
 * reads the stored phone, asks users without one whether to log in, and builds links that carry
 * that phone as a parent parameter.
 */
package com.elriza.yhb;

import android.app.Instrumentation;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elriza.myview.ConfirmDialog;

public class OfficialWebActivity extends PermissionActivity implements View.OnClickListener {
    private WebView webView;
    private RelativeLayout backView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Selects the title and, when 3, the share setup; unknown values, including the default 0 when
     * the extra is absent, fall to the generic title.
     */
    private int type;
    /**
     * Address loaded into the WebView and also the base link handed to share; read from the "url"
     * extra.
     */
    public String url;
    public String shareName;
    public String shareImg;
    public String subTitle;
    private ImageView shareButton;
    private ConfirmDialog dialog;
    /**
     * Loaded only for type 3, which is also the only case where the share button gets this click
     * listener, so the share branch of onClick can read it.
     */
    private SharedPreferences prefs;
    /**
     * Holds the phone read when share is clicked; share appends it to every link, so it stays
     * empty until that click has run.
     */
    private String phone="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_web);
        initViews();
        url = getIntent().getStringExtra("url");
        type = getIntent().getIntExtra("type",0);
        // Each type maps to a fixed title; type 3 also pulls share title, text and image from the
        // Intent and reveals the share button.
        if (type==1) {
            titleView.setText("示例理财");
        } else if (type==2) {
            titleView.setText("安全保障");
        }else if (type==3) {
            titleView.setText("活动详情");
            shareImg = getIntent().getStringExtra("shareImg");
            shareName = getIntent().getStringExtra("shareName");
            subTitle = getIntent().getStringExtra("subTitle");
            prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
            shareButton.setOnClickListener(this);
            shareButton.setVisibility(View.VISIBLE);
        }else if(type==4){
            titleView.setText("保障条款");
        }else if(type==5){
            titleView.setText("保单协议");
        }else if(type==6){
            titleView.setText("注册协议");
        }else if(type==7){
            titleView.setText("理财协议");
        }else if(type==8){
            titleView.setText("高端定制");
        }else if(type==9){
            titleView.setText("积分商城");
        }else if(type==10){
            titleView.setText("投资服务协议");
        }else if(type==11){
            titleView.setText("风险提示书和资金来源合法承诺书");
        } else if (type==12) {
            titleView.setText("平台介绍");
        }else if(type==13){
            titleView.setText("每日福利抽奖");
        } else if (type==14) {
            titleView.setText("活动");
        }else {
            titleView.setText("详情");
		}

        // 通过该方法来设置WebView对象是否支持JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);

        // 增加的设置：优先使用宽视
        webView.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport and overview mode below, the page is fitted to the
        // screen width and text is reflowed into a single column.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the navigation itself rather than handing
                // it to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // 通过该方法使webView显示加载进度
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar; any lower value reshows it if hidden, so a later
                // in-page navigation displays progress again after an earlier load finished.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);// 加载完成
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);// 设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        setListeners();
    }

    private void setListeners() {
        backView.setOnClickListener(this);
    }

    /**
     * Builds the share sheet with title, text, image and app name as site, and points all three
     * link fields at the page url with the current phone appended as parent.
     */
    private void share(String title, String url, String img, String text) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setTitle(title);

        oks.setText(text);

        oks.setComment(title);
        oks.setImageUrl(img);
        oks.setSite(getString(R.string.app_name));
        // 分享链接附带当前用户手机号作为 parent 参数
        if(url.contains("?")){
            oks.setTitleUrl(url+"&parent="+phone);
            oks.setUrl(url+"&parent="+phone);
            oks.setSiteUrl(url+"&parent="+phone);
        }else{
            oks.setTitleUrl(url+"?parent="+phone);
            oks.setUrl(url+"?parent="+phone);
            oks.setSiteUrl(url+"?parent="+phone);
        }

		// 启动分享GUI
        oks.show(this);
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.web);
		backView = (RelativeLayout) findViewById(R.id.back);
		progressBar = (ProgressBar) findViewById(R.id.progressLoding);
		titleView = (TextView) findViewById(R.id.title);
        shareButton = (ImageView) findViewById(R.id.share);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Goes through a synthetic key event rather than finishing directly, so the same
			// onKeyDown logic handles in-page back navigation.
			sendKeyCode(KeyEvent.KEYCODE_BACK);
			break;
        case R.id.share:
            // A trimmed 11-character phone counts as logged in; anything else, including the empty
            // default, offers login first.
            phone = prefs.getString("phone","");
                if(phone.trim().length()==11) {
                    share(shareName, url, shareImg, subTitle);
                }else {
                    dialog = new ConfirmDialog(this);
                    dialog.setMessage("您还未登录，是否立即登录？");
                    // Confirm opens the login screen and closes this one.
                    dialog.setConfirmButton("先去登陆", new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent i = new Intent(OfficialWebActivity.this, LoginActivity.class);
                            startActivity(i);
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // Cancel still shares, so the link then carries whatever phone value was read,
                    // possibly empty.
                    dialog.setCancelButton("继续分享", new ConfirmDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            share(shareName, url, shareImg, subTitle);
                        }
                    });
                    dialog.show();
                }
            break;
		default:
			break;
		}
	}

    public void sendKeyCode(final int KeyCode) {
        // Instrumentation's synchronous key injection cannot run on the main thread, so it is sent
        // from a new thread; failures are only printed.
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes BACK while the WebView has history; only on its first page does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();// 返回前一个页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
