/*
 * Shows a current-deposit account: the summed money, summed revenue, today revenue and yearly rate
 * figures, all fetched by a signed POST to acmain/huoQiBaoMessage.do. onCreate binds the views,
 * reads token and userId from the loginInfo preferences and the resume text from the intent, then
 * loads; onRestart loads again. The reply is Base64-decoded and then AES-decrypted into JSON, and
 * its fields fill the views on the UI thread. The state field, written by each successful load and
 * read by onClick, decides whether the two action buttons open their screens or only show the
 * server's tip.
 */
package com.elriza.yhb;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.AesUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活期宝
 */
public class CurrentActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private String token;
    private String userId;
    private String resumeText;

    private TextView totalAssetView;
    private TextView yesterdayView;
    private TextView cumulativeView;
    private TextView rateView;
    private TextView resumeView;
    private TextView tipView;

    private Button withdrawButton;
    private Button rechargeButton;

    private LinearLayout mainLayout;

    private Dialog loadingDialog;

    /**
     * Raw sumMoney text from the last successful load. onClick passes it unformatted as the money
     * extra, so it is null until a load succeeds.
     */
    private String totalMoney;
    /**
     * A single client is reused for every load, so repeated loads from onRestart share its
     * connection pool.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * A TreeMap keeps its keys sorted for signing. Nothing in this class adds entries, so
     * signRequest receives an empty map plus userId and token.
     */
    private Map<String, String> params = new TreeMap<>();

    private String tipMessage;
    /**
     * state stays 0 until a load succeeds, and optInt also yields 0 when the field is missing, so
     * in both cases the buttons navigate normally.
     */
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current);

        // 绑定控件
        initViews();

        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");

        resumeText = getIntent().getStringExtra("resume");
        // resumeView is assigned in initViews, which must run before this line.
        resumeView.setText(resumeText);

        // 加载活期宝数据
        loadCurrentDepositInfo();
    }

    private void loadCurrentDepositInfo() {

        // loadingDialog is null until initViews has run.
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        // The sign is computed only from params, userId and token, so timestamp is not part of the
        // signature input. The timestamp is in whole seconds; for example, 1234567 ms becomes
        // "1234".
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/huoQiBaoMessage.do")
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's worker threads and invokes the callback there, which
        // is why all view updates are posted with runOnUiThread.
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors land here: the dialog is closed and a connection-failure
                        // toast is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                ToastUtils.showToast(CurrentActivity.this, "连接失败");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // A reply that is not successful ends here with only the dialog closed; no
                        // toast is shown and the views keep their previous content.
                        if (response.isSuccessful()) {
                            // The body is read in full on the worker thread, before posting, and
                            // the resulting string is captured for the UI runnable.
                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Following the nesting of the calls, the body text is
                                        // Base64-decoded first and then decrypted, and the
                                        // resulting text is parsed as JSON.
                                        JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64
                                                (body)));
                                        String code = object.optString("code");
                                        String message = object.optString("message");
                                        // A code of "0" means success; any other code shows the
                                        // server's message as a toast.
                                        if (code.equals("0")) {
                                            JSONObject result = object.optJSONObject("result");
                                            totalMoney = result.optString("sumMoney");
                                            totalAssetView.setText(MoneyFormatter.formatTwoDecimals(totalMoney, 1));
                                            cumulativeView.setText(MoneyFormatter.formatTwoDecimals(result.optString
                                                    ("sumRevenueMoney"), 1));
                                            yesterdayView.setText(MoneyFormatter.formatTwoDecimals(result.optString
                                                    ("todayRevenue"), 1));
                                            // A literal "%" is appended to the formatted rate; for
                                            // example, a formatted "4.50" displays as "4.50%".
                                            rateView.setText(MoneyFormatter.formatTwoDecimals(result.optString
                                                    ("yearReven"), 1)
                                                    +"%");

                                            state = result.optInt("state");
                                            // When state is 1, the server tip is shown and both
                                            // buttons switch to their alternate look:
                                            // bottomTextNormal text on the withdraw button and the
                                            // selector4 and selector3 backgrounds. onClick then
                                            // blocks both buttons. Any other value hides the tip
                                            // and restores the colorPrimary text and the default
                                            // selectors.
                                            if (state == 1) {
                                                tipMessage = result.optString("tiShiYu");
                                                tipView.setText(tipMessage);
                                                tipView.setVisibility(View.VISIBLE);
                                                withdrawButton.setTextColor(getResources().getColor(R.color
                                                        .bottomTextNormal));
                                                withdrawButton.setBackgroundResource(R.drawable
                                                        .current_button_selector4);
                                                rechargeButton.setBackgroundResource(R.drawable
                                                        .regist_button_selector3);
                                            } else {
                                                tipView.setVisibility(View.GONE);
                                                withdrawButton.setTextColor(getResources().getColor(R.color
                                                        .colorPrimary));
                                                withdrawButton.setBackgroundResource(R.drawable
                                                        .current_button_selector);
                                                rechargeButton.setBackgroundResource(R.drawable
                                                        .regist_button_selector);
                                            }

                                            // mainLayout is made visible only here, after code "0"
                                            // and a parse without JSONException.
                                            mainLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            ToastUtils.showToast(CurrentActivity.this, message);
                                        }
                                    } catch (JSONException e) {
                                        ToastUtils.showToast(CurrentActivity.this, "服务器数据异常");
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Also creates the loading dialog, so it exists for the first load in onCreate and for every
     * later load.
     */
    private void initViews() {
        totalAssetView = (TextView) findViewById(R.id.zongzichan);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        yesterdayView = (TextView) findViewById(R.id.yesMoney);
        rateView = (TextView) findViewById(R.id.rate);
        cumulativeView = (TextView) findViewById(R.id.leijiMoney);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        loadingDialog = DialogUtil.createLoadingDialog(CurrentActivity.this, "加载中");

        rechargeButton = (Button) findViewById(R.id.chongzhi);
        rechargeButton.setOnClickListener(this);
        withdrawButton = (Button) findViewById(R.id.tixian);
        withdrawButton.setOnClickListener(this);

        resumeView = (TextView) findViewById(R.id.resume);

        tipView = (TextView) findViewById(R.id.tishi);
    }

    /**
     * Runs when the activity returns from being stopped, for example after coming back from the
     * screens opened in onClick, so the figures are fetched again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // 重新加载活期宝数据
        loadCurrentDepositInfo();
    }

    @Override
    public void onClick(View v) {
        // One Intent serves both navigation cases; its target class is set in each case.
        Intent intent = new Intent();
        int id = v.getId();
        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.chongzhi:
                // While state is 1, both buttons only toast tipMessage and do not navigate.
                if (state == 1) {
                    ToastUtils.showToast(CurrentActivity.this, tipMessage);
                    return;
                }
                // The transfer-in screen receives userId, while the transfer-out case below passes
                // totalMoney instead.
                intent.setClass(CurrentActivity.this, HuoQIBaoZhuanRuActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.tixian:
                if (state == 1) {
                    ToastUtils.showToast(CurrentActivity.this, tipMessage);
                    return;
                }
                intent.setClass(CurrentActivity.this, HuoQiBaoZhuanChuActivity.class);
                intent.putExtra("money", totalMoney);
                startActivity(intent);
                break;
        }
    }
}
