/*
 * Shows the signed-in distributor's profit totals and opens related screens from its buttons.
 * onCreate calls initViews, which binds the views, registers this activity as their click listener
 * and shows a loading dialog. It then reads the login values from the "loginInfo" preferences and
 * calls loadDistributorProfit. Because Android calls onResume right after onCreate, the request is
 * sent twice on first launch and again on every return. Each response is Base64-decoded and
 * AES-decrypted into JSON whose "result" object fills three text views and reveals mainLayout.
 * onClick maps each view id to the screen it starts.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactManageActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backButton;
    private Button profitWithdrawButton, profitDetailButton, subDistributorButton, addSubButton, inviteButton;
    private ImageView qrCodeImage;
    /**
     * Filled once in onCreate; the preference values default to an empty string when a key is
     * missing, so the request still goes out with empty userId or token.
     */
    private String token, headImage, userId, phone, sumMoney;
    private TextView phoneText, sumProfitText, todayProfitText, agentOtherText;
    private int level;
    private String flag;
    private Dialog loadingDialog;
    private LinearLayout mainLayout;
    /**
     * TreeMap keeps keys sorted for signing, but nothing in this class adds entries, so SignUtils
     * always receives an empty map here.
     */
    private Map<String, String> signParams = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_manage);

        initViews();
        // Every preference read passes "" as the default, so a user who is not logged in yields
        // empty strings rather than nulls.
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        headImage = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("headImage", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        phone = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("phone", "");
        // Defaults to 0 when the caller passes no "level" extra.
        level = getIntent().getIntExtra("level", 0);
        flag = getIntent().getStringExtra("true");
        sumMoney = getIntent().getStringExtra("sumMoney");
        phoneText.setText(phone);
        // Must come after initViews, because the callbacks write to text views and the dialog that
        // initViews assigns.
        loadDistributorProfit();
    }

    /**
     * Posts userId, a signature and a timestamp as a form, then updates the profit views
     * asynchronously from the decrypted reply.
     */
    private void loadDistributorProfit() {
        OkHttpClient client = new OkHttpClient();
        // The signature is built from signParams, userId and token only; the timestamp added below
        // is not among the values passed to signRequest.
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/DistributorProfit.do")
                .post(body)
                .build();
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // UI updates are wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ContactManageActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A non-2xx status leaves the views untouched and shows no toast; only the dialog
                // is dismissed.
                if (response.isSuccessful()) {
                    // The body is read on the worker thread before switching threads, since
                    // string() does blocking I/O.
                    final String responseText = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Base64 text is decoded first, then decrypted; the plaintext must
                                // be JSON with a "message" field.
                                String j = AesUtils.decrypt(AesUtils.decodeBase64(responseText));
                                JSONObject jsonObject = new JSONObject(j);
                                String message = jsonObject.getString("message");
                                // Only the exact success text fills the figures; any other message
                                // is shown to the user as a toast.
                                if (message.equals("成功")) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                                    sumProfitText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.getString("sumProfit"), 1));
                                    todayProfitText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.getString("todayProfit"), 1));
                                    agentOtherText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.getString("AgentOther"), 1));
                                    // The totals only become visible after a successful reply.
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(ContactManageActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // Covers missing keys and non-JSON plaintext alike with one
                                // generic toast.
                                ToastUtils.showToast(ContactManageActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds every view, registers this activity as their click listener and shows the loading
     * dialog, which the request callbacks later dismiss.
     */
    private void initViews() {

        backButton = (RelativeLayout) findViewById(R.id.back);
        profitWithdrawButton = (Button) findViewById(R.id.fenrunTi);
        profitDetailButton = (Button) findViewById(R.id.fenrunDetail);
        subDistributorButton = (Button) findViewById(R.id.ziSH);
        inviteButton = (Button) findViewById(R.id.yaoQing);
        addSubButton = (Button) findViewById(R.id.addZi);
        phoneText = (TextView) findViewById(R.id.yaoqingma);
        sumProfitText = (TextView) findViewById(R.id.zongjine);
        todayProfitText = (TextView) findViewById(R.id.fenrunshouyi);
        agentOtherText = (TextView) findViewById(R.id.ketixian);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        qrCodeImage = (ImageView) findViewById(R.id.QRcode);
        qrCodeImage.setOnClickListener(this);
        backButton.setOnClickListener(this);
        profitWithdrawButton.setOnClickListener(this);
        profitDetailButton.setOnClickListener(this);
        subDistributorButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        addSubButton.setOnClickListener(this);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Not cancelable, so the user cannot dismiss it before the first response or failure
        // arrives.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the figures refresh after any screen started
        // from onClick closes; the loading dialog is not shown again.
        loadDistributorProfit();
    }

    @Override
    public void onClick(View v) {
        // One empty Intent per click; each case sets only the target class, so no extras are
        // passed to the started screens.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.QRcode:
                intent.setClass(this, ErWeiMaActivity.class);
                startActivity(intent);
                break;

            case R.id.yaoQing:
                intent.setClass(this, YaoQIngActivity.class);
                startActivity(intent);
                break;

            case R.id.ziSH:
                intent.setClass(this, ZiShangHuActivity.class);
                startActivity(intent);
                break;

            case R.id.addZi:
                intent.setClass(this, AddZiShangActivity.class);
                startActivity(intent);
                break;

            case R.id.fenrunTi:
                intent.setClass(this, FenRunTiXianActivity.class);
                startActivity(intent);
                break;

            case R.id.fenrunDetail:
                intent.setClass(this, FenRunDetailActivity.class);
                startActivity(intent);
                break;


            // Clicks from any other id are ignored.
            default:
                break;
        }
    }

}
