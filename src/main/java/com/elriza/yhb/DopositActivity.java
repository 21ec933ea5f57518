/*
 * Lets the user withdraw part of their balance to the bank card handed over by the launching
 * Intent. onCreate reads the card, balance and note extras plus the stored userId and token, then
 * starts loadWithdrawInfo, which supplies the minimum amount and confirmation text that the next
 * button needs before it will go on. Past the local checks the flow is showWithdrawConfirm,
 * checkPayPasswordExists, the six-digit keypad, verifyPayPassword and then submitWithdraw, and
 * each step is started from the callback of the one before. Each server reply is Base64-decoded
 * and AES-decrypted into JSON whose "code" field picks the branch, and UI work goes back through
 * runOnUiThread.
 */
package com.elriza.yhb;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mock.alipay.KeypadListener;
import com.mock.alipay.PasswordKeypad;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DopositActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private TextView detailsText;
    private LinearLayout bankCardLayout;
    private EditText moneyInput;
    private Button nextButton;
    private TextView bankNameText, bankNumText,resumeText,dateText;
    private ImageView logoView;
    /**
     * Six-digit password pad; its listener starts verification, and the server outcomes come back
     * to it through showResult(false, ...) or setSuccess(true).
     */
    private PasswordKeypad keypad;

    /**
     * Read from the "loginInfo" preferences in onCreate, with an empty string when nothing is
     * stored; every request sends userId, and the signed ones also pass token to SignUtils.
     */
    private String userId, token;
    /**
     * The single client used by all four requests this screen sends.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Intent extras; balance stays a string and is parsed with Double.valueOf each time the amount
     * is checked.
     */
    private String bankNumber, logoUrl, balance, resume;
    /**
     * Both stay null until loadWithdrawInfo gets code "0"; onClick refuses to go on while either
     * is null or blank.
     */
    private String minAmount; // 最小提现金额
    private String noticeText; // 提现确认提示文字
    private Dialog loadingDialog;
    /**
     * Holds whichever ConfirmDialog was built last, and its button listeners dismiss it through
     * this field.
     */
    private ConfirmDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doposit);

        initViews();

        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");

        bankNameText.setText(getIntent().getStringExtra("bankName"));
        bankNumber = getIntent().getStringExtra("bankNumber");
        logoUrl = getIntent().getStringExtra("logo");
        balance = getIntent().getStringExtra("money");
        resume = getIntent().getStringExtra("resume");
        resumeText.setText(resume);

        // Replaces everything except the last four characters with a fixed mask, e.g.
        // "6222021234567890" has its first twelve characters swapped for "**** **** **** ", giving
        // "**** **** **** 7890".
        bankNumText.setText(bankNumber.replace(bankNumber.substring(0, bankNumber.length() - 4), "**** **** **** "));

        ImageLoader.loadAvatar(this, logoUrl, logoView);
        // Started right away so minAmount and noticeText are normally filled before the user taps
        // next.
        loadWithdrawInfo();

        keypad.setKeypadListener(new KeypadListener() {
            @Override
            public void onForgetPassword() {
                Intent intent = new Intent(DopositActivity.this, ChangeZhiFuActivity.class);
                startActivity(intent);
            }

            @Override
            public void onPasswordComplete(final CharSequence password) {

                // The Handler is made on the main thread, so verification begins there half a
                // second after the sixth digit; the request it sends is still asynchronous.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyPayPassword(String.valueOf(password));
                    }
                }, 500);

            }

            @Override
            public void onCancel() {

            }

            // Reached once the keypad reports success, which follows submitWithdraw calling
            // setSuccess(true); it closes the pad, opens the result screen with tag 4 and finishes
            // this screen.
            @Override
            public void onSuccess() {
                if (keypad != null) {
                    keypad.dismiss();
                }
                Intent intent = new Intent(DopositActivity.this, ZhiFuResultActivity.class);
                intent.putExtra("tag", 4);
                startActivity(intent);
                ToastUtils.showToast(DopositActivity.this, "提现申请已提交");
                finish();
            }
        });

    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        detailsText = (TextView) findViewById(R.id.details);
        bankCardLayout = (LinearLayout) findViewById(R.id.btn_yhk);
        moneyInput = (EditText) findViewById(R.id.inputMoney);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        detailsText.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
        bankNameText = (TextView) findViewById(R.id.bankName);
        bankNumText = (TextView) findViewById(R.id.bankNum);
        logoView = (ImageView) findViewById(R.id.ivTag);
        keypad = new PasswordKeypad();
        // The pad's own length is what decides when onPasswordComplete fires.
        keypad.setPasswordLength(6);

        resumeText=(TextView) findViewById(R.id.resume);
        dateText=(TextView) findViewById(R.id.date);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Not cancelable, so the spinner stays up until a request callback dismisses it.
        loadingDialog.setCancelable(false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next:
                // Withdrawal needs the server-side minimum and notice text; without them the
                // checks below have no limit to compare against.
                if (minAmount != null && minAmount.trim().length() > 0  && noticeText != null && noticeText.trim().length() > 0) {
                    if (moneyInput.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(DopositActivity.this, "请先输入提现金额");
                    } else if (!isNumber(moneyInput.getText().toString())) {
                        ToastUtils.showToast(DopositActivity.this, "请输入正确的提现金额");
                    } else if (Double.valueOf(balance) < Double.parseDouble(minAmount)) {
                        ToastUtils.showToast(DopositActivity.this, "您的可提现金额低于" + minAmount + "元");
                    } else if (Double.valueOf(moneyInput.getText().toString()) < Double.valueOf(minAmount)) {
                        ToastUtils.showToast(DopositActivity.this, "提现金额不能低于" + minAmount + "元");
                    } else if (Double.valueOf(moneyInput.getText().toString()) > Double.valueOf(balance)) {
                        ToastUtils.showToast(DopositActivity.this, "可提现金额不足");
                    } else {
                        showWithdrawConfirm();
                    }
                } else {
                    ToastUtils.showToast(DopositActivity.this,"页面数据未加载成功，请重新打开该页面再试");
                }
                break;
            case R.id.details:
                Intent intent = new Intent(this, DopositDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_yhk:
                Intent intentBank = new Intent(this, BankCardActivity.class);
                startActivity(intentBank);
                break;
        }
    }

    /**
     * Accepts any string Double.parseDouble accepts, so "1e3" passes as 1000 and surrounding
     * spaces are ignored.
     */
    private boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Asks the server whether a payment password exists before the keypad is shown; code "0" opens
     * the keypad and "-500" offers to set a password.
     */
    private void checkPayPasswordExists() {

        if (loadingDialog != null) {
            loadingDialog.show();
        }

        String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";
        // A GET with userId in the query string; unlike the POST calls it carries no sign or
        // timestamp.
        client.newCall(HttpUtils.getAsync(url + "?userId=" + userId)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(DopositActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // A non-2xx reply only dismisses the spinner and shows nothing else.
                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String sData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(sData);
                                String code = json.getString("code");
                                // Any code other than "0" or "-500" leaves the screen unchanged.
                                if (code.equals("0")) { // 已设置密码
                                    if (keypad != null) {
                                        keypad.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                } else if (code.equals("-500")) { // 未设置密码
                                    showSetPasswordDialog();
                                }

                            } catch (JSONException e) {
                                ToastUtils.showToast(DopositActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers to open SheZhiZhiFuMiMaActivity so a payment password can be created, after which the
     * user must tap next again.
     */
    private void showSetPasswordDialog() {
        dialog = new ConfirmDialog(this);
        dialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        dialog.setPositiveButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(DopositActivity.this, SheZhiZhiFuMiMaActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the server's noticeText; confirming goes on to the password check, and cancelling only
     * closes the dialog.
     */
    private void showWithdrawConfirm() {
        dialog = new ConfirmDialog(this);
        dialog.setMessage(noticeText);
        dialog.setPositiveButton("继续提现", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                checkPayPasswordExists();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the typed password with userId; code "0" moves on to submitWithdraw, "-500" marks the
     * pad wrong, and network or HTTP failures ask the user to re-enter.
     */
    private void verifyPayPassword(String pay_password) {

        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("payPassword", pay_password)
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "judgePayPassword.do")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (keypad != null) {
                            keypad.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String sData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(sData);
                                String code = json.getString("code");
                                // Other codes give the keypad no feedback.
                                if (code.equals("0")) {
                                    submitWithdraw();
                                } else if (code.equals("-500")) {
                                    if (keypad != null) {
                                        keypad.showResult(false, "密码输入错误");
                                    }
                                }

                            } catch (JSONException e) {
                                if (keypad != null) {
                                    keypad.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (keypad != null) {
                                keypad.showResult(false, "连接失败，请重新输入");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the actual withdrawal request for the typed amount as type "1"; the pad shows success
     * or the server's message.
     */
    private void submitWithdraw() {
        Map<String, String> params = new TreeMap<>();
        params.put("money", moneyInput.getText().toString());
        params.put("type", "1");
        // Only money and type go into the signature, in TreeMap key order; userId and timestamp
        // are sent alongside but are not part of the signed map.
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("type", "1")
                .add("money", moneyInput.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/insertDealCheck.do")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (keypad != null) {
                            keypad.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String sData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(sData);
                                String code = json.getString("code");
                                String message = json.getString("message");
                                // Any non-zero code shows the server's own message text on the
                                // keypad.
                                if (code.equals("0")) {
                                    if (keypad != null) {
                                        keypad.setSuccess(true);
                                    }
                                } else {
                                    if (keypad != null) {
                                        keypad.showResult(false, message);
                                    }
                                }

                            } catch (JSONException e) {
                                if (keypad != null) {
                                    keypad.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the withdrawal settings: the minimum amount ("003"), the confirmation text ("004") and
     * the expected arrival date, which then become the input hint and date label.
     */
    private void loadWithdrawInfo() {
        if(loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> params = new TreeMap<>();
        params.put("type", "1");
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("type", "1")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/insertDealCheckCommon.do")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(DopositActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String sData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(sData);
                                // optString gives "" for a missing field, so a reply without a
                                // code falls to the else branch and toasts whatever message holds.
                                String code = json.optString("code");
                                String message = json.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = json.optJSONObject("result");
                                    String string1 = result.optString("001");
                                    String string2 = result.optString("002");

                                    minAmount = result.optString("003");
                                    noticeText = result.optString("004");

                                    String receivedDate=result.optString("receivedDate");

                                    dateText.setText(""+ receivedDate);


                                    // For example, minAmount "100" and a balance of 250 give a
                                    // hint of "100元起，您余额为" followed by the formatted balance and
                                    // "元".
                                    moneyInput.setHint(minAmount + "元起，您余额为" + MoneyFormatter.formatTwoDecimals(balance,0) + "元");

                                } else {
                                    ToastUtils.showToast(DopositActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(DopositActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
