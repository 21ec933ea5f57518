/*
 * Runs the early transfer-out screen for the one product given by the "fpid" extra. onCreate
 * builds the views, then loadApplyInfo fetches the balances and transfer rules and stores them in
 * fields that the fee watcher and the transfer button read later. Pressing the transfer button
 * starts a chain of asynchronous OkHttp calls: checkRollOut asks whether the amount may go out,
 * checkPayPassword checks that a payment password exists and opens the keypad, verifyPayPassword
 * checks the typed password, and submitTransfer posts the transfer. Each response body is
 * Base64-decoded, AES-decrypted and parsed as JSON on the UI thread. The balance and transfer
 * requests also carry a signature built from the sorted parameters, userId and token.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles the back area, the record link and
 * the transfer button, which are all registered in initViews.
 */
public class ShenQingActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backLayout;
    private TextView resumeText1;
    private TextView resumeText2;
    private TextView resumeText3;
    private TextView frozenText;  // 冻结金额
    private TextView transferredText;  // 已转出金额
    private TextView remainingText;  // 剩余可转金额
    private TextView recordText;  // 转出记录
    private EditText amountInput;  // 转出金额输入框
    private TextView notTransferableText;  // 不可转出提示文字
    private Button transferButton;  // 转出按钮
    private LinearLayout mainLayout;
    private LinearLayout stateLayout;
    private TextView feeText;  // 违约手续费
    private TextView signText;

    /**
     * token and userId come from the "loginInfo" preferences and productId from the "fpid" extra.
     * breakRate starts as the "breakrate" extra and is replaced by the server value after
     * loadApplyInfo succeeds.
     */
    private String token;
    private String userId;
    private String productId;
    private String breakRate;

    /**
     * These are filled only by a successful loadApplyInfo. Until then the numbers stay 0, so a
     * remainMoney of 0 makes onClick reject every positive amount as exceeding the balance.
     */
    private String drawState;
    private double maxDraw;  // 最大转出比例
    private double freezeMoney;  // 冻结金额
    /**
     * A state of 1 hides stateLayout and shows the percentage wording. A state of 2 together with
     * drawState "0" is the only case in which the watcher shows a nonzero fee.
     */
    private int state;
    private double outMoney;  // 已转出
    private double remainMoney;  // 剩余

    /**
     * One client serves all four requests on this screen. Its callbacks run on a background
     * thread, so every UI change is posted through runOnUiThread.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private PasswordKeypad payPwdManager;
    private Dialog loadingDialog;
    /**
     * Holds the most recently built dialog. The listeners read this field when they fire, so they
     * act on whichever dialog it holds at that moment.
     */
    private ConfirmDialog confirmDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shen_qing);

        // initViews must come first, because loadApplyInfo shows loadingDialog and later writes to
        // the views looked up there, and the keypad listener below needs payPwdManager to exist.
        initViews();

        breakRate = getIntent().getStringExtra("breakrate");
        // A missing preference defaults to an empty string. Both values feed every signature and
        // request body.
        token = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("userId", "");
        productId = getIntent().getStringExtra("fpid");

        // This returns as soon as the request is enqueued; the balance fields are filled later on
        // the UI thread when the reply arrives.
        loadApplyInfo();
        amountInput.addTextChangedListener(amountWatcher);

        payPwdManager.setKeypadListener(new KeypadListener() {
            @Override
            public void onPasswordComplete(CharSequence input) {
                // new Handler() binds to the current thread's looper, so verification starts on
                // that thread 500 ms after the password is complete.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyPayPassword(String.valueOf(input));
                    }
                }, 500);
            }

            @Override
            public void onForgetPassword() {
                // Opens ChangeZhiFuActivity without closing this screen.
                Intent intent=new Intent(ShenQingActivity.this,ChangeZhiFuActivity.class);
                ShenQingActivity.this.startActivity(intent);
            }

            @Override
            public void onSuccess() {
                // Hides the keypad, then offers to open the transfer records through
                // showSubmitSuccessDialog.
                if (payPwdManager != null) {
                    payPwdManager.dismiss();
                }
                showSubmitSuccessDialog();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * This is the first server step after onClick validation and asks judgeRollOut.do whether the
     * typed amount may go out. A state of 0 goes straight to checkPayPassword with the loading
     * dialog still up. Any other state shows the server message with a choice to continue, which
     * also leads to checkPayPassword. A code other than "0", or unparseable data, ends the flow
     * with a toast.
     */
    private void checkRollOut() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        // 签名参数存储
        Map<String, String> paramMap = new TreeMap<>();
        // The TreeMap keeps its keys sorted, so signRequest sees fpid before userGetMoney. Only
        // these two fields are signed; userId and timestamp travel in the body without being part
        // of the signed map.
        paramMap.put("fpid", productId);
        paramMap.put("userGetMoney", amountInput.getText().toString());
        String sign = SignUtils.signRequest(paramMap, userId, token);

        // The amount is read from the input again here, so the body and the signature use the same
        // current text that onClick validated. The timestamp is in whole seconds.
        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("fpid", productId)
                .add("userGetMoney", amountInput.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request=new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/judgeRollOut.do")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ShenQingActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on the OkHttp thread, because a response body can be
                    // consumed only once. Only the resulting string is handed to the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64 text of AES ciphertext, and decoding and
                                // then decrypting it yields the JSON. A JSONException raised below
                                // is caught and shows the data-error toast.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String message = jsonObject.optString("message");
                                if (jsonObject.optString("code").equals("0")) {
                                    JSONObject resultObj = jsonObject.optJSONObject("result");
                                    // This local state shadows the field of the same name, so the
                                    // value loaded by loadApplyInfo is untouched. getInt and
                                    // getString make a missing key a data error rather than a
                                    // default.
                                    int state = resultObj.getInt("state");
                                    final String msg = resultObj.getString("message");

                                    if (state == 0) {
                                        checkPayPassword();
                                    } else {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }

                                        // A nonzero state is a warning that the user may override.
                                        // Because the loading dialog was dismissed above,
                                        // confirming shows it again before running
                                        // checkPayPassword.
                                        confirmDialog = new ConfirmDialog(ShenQingActivity.this);
                                        confirmDialog.setMessage(msg);
                                        confirmDialog.setConfirmButton("继续转出", new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                if (loadingDialog != null) {
                                                    loadingDialog.show();
                                                }
                                                checkPayPassword();
                                                confirmDialog.dismiss();
                                            }
                                        });

                                        confirmDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                confirmDialog.dismiss();
                                            }
                                        });
                                        confirmDialog.show();
                                    }
                                } else {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(ShenQingActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                ToastUtils.showToast(ShenQingActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks isExistsPayPassword.do whether a payment password is set, using a GET with userId
     * appended to the query string. Code -500 offers to create one and code 0 opens the keypad.
     * Any other code only closes the loading dialog.
     */
    private void checkPayPassword() {
        String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";
        httpClient.newCall(HttpUtils.getAsync(url + "?userId=" + userId)).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ShenQingActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Runs for every reply, successful or not, and ends the loading state that
                // checkRollOut began.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");

                                if (code.equals("-500")) {
                                    showSetPayPasswordDialog();
                                } else if (code.equals("0")) {
                                    if (payPwdManager != null) {
                                        // Shows the keypad through the support fragment manager
                                        // under the tag "PasswordKeypad". Completing the input
                                        // calls onPasswordComplete, which is set in onCreate.
                                        payPwdManager.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ShenQingActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the typed password with userId to judgePayPassword.do; this request has no signature
     * and no timestamp. Code 0 moves on to submitTransfer. Code -500, network failures, non-2xx
     * replies and bad data are reported inside the keypad through showResult(false, ...). Any
     * other code changes nothing on screen.
     */
    private void verifyPayPassword(String password) {
        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("payPassword", password)
                .build();
        Request request=new Request.Builder()
                .url(ApiConstants.appBaseUrl + "judgePayPassword.do")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payPwdManager != null) {
                            payPwdManager.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");

                                if (code.equals("0")) {
                                    submitTransfer();
                                } else if (code.equals("-500")) {
                                    if (payPwdManager != null) {
                                        payPwdManager.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (payPwdManager != null) {
                                    payPwdManager.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                } else {
                    // A non-2xx reply gets the same keypad message as a network failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (payPwdManager != null) {
                                payPwdManager.showResult(false, "连接失败，请重新输入");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * This is the final step, reached only from verifyPayPassword on code 0. It posts the same
     * signed amount as checkRollOut, but to rollOut.do. On code 0 the keypad is marked successful
     * with setSuccess(true); otherwise the server message, or a data-error text, is shown in the
     * keypad.
     */
    private void submitTransfer() {
        // 签名参数存储
        Map<String, String> paramMap = new TreeMap<>();
        paramMap.put("fpid", productId);
        paramMap.put("userGetMoney", amountInput.getText().toString());
        String sign = SignUtils.signRequest(paramMap, userId, token);

        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("fpid", productId)
                .add("userGetMoney", amountInput.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request=new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/rollOut.do")
                .post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payPwdManager != null) {
                            payPwdManager.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");
                                // getString means a reply without a message counts as a data error
                                // even when code is "0".
                                String message = jsonObject.getString("message");

                                if (code.equals("0")) {
                                    if (payPwdManager != null) {
                                        payPwdManager.setSuccess(true);
                                    }
                                } else {
                                    if (payPwdManager != null) {
                                        payPwdManager.showResult(false, message);
                                    }
                                }
                            } catch (JSONException e) {
                                if (payPwdManager != null) {
                                    payPwdManager.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Recomputes the penalty fee shown in feeText on every edit. The fee does not depend on the
     * typed amount: it is freezeMoney times breakRate, shown only when state is 2 and drawState is
     * "0". In every other case, and for empty, blank or exactly "0" input, feeText shows 0.00.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                String sValue = s.toString();

                // Only the exact text "0" is excluded, so "00" or "0.0" still shows the fee. For
                // example, freezeMoney 1000 and breakRate "0.02" give 20.0, which is passed to
                // formatTwoDecimals.
                if (!sValue.equals("0")) {
                    if (state == 2 && drawState.equals("0")) {
                        feeText.setText(MoneyFormatter.formatTwoDecimals(freezeMoney * Double.parseDouble(breakRate), 0));
                    } else {
                        feeText.setText("0.00");
                    }
                    return;
                }
            }

            feeText.setText("0.00");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //获取数据
    private void loadApplyInfo() {
        // Loads the rules and balances for productId from getUserApplyWd.do. The signed key here
        // is "fPuid", while the transfer calls use "fpid".
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        Map<String, String> paramMap = new TreeMap<>();
        paramMap.put("fPuid", productId);
        String sign = SignUtils.signRequest(paramMap, userId, token);

        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("fPuid", productId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request=new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getUserApplyWd.do")
                .post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ShenQingActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String message = jsonObject.optString("message");

                                // Success is judged by the message text rather than by the code.
                                // Any other message is shown as a toast, and mainLayout is not
                                // made visible on that path.
                                if (message.equals("成功")) {
                                    JSONObject resultObj = jsonObject.optJSONObject("result");
                                    resultObj.optString("date");
                                    breakRate = resultObj.optString("breakrate");
                                    // getString and getDouble make drawState, maxDraw and
                                    // FreezMoney required, so a missing key goes to the catch.
                                    // state falls back to 0 through optInt, and outMoney and
                                    // remainMoney fall back to NaN through optDouble.
                                    drawState = resultObj.getString("drawState");
                                    maxDraw = resultObj.getDouble("maxDraw");
                                    freezeMoney = resultObj.getDouble("FreezMoney");
                                    state = resultObj.optInt("state");
                                    outMoney = resultObj.optDouble("outMoney");
                                    remainMoney = resultObj.optDouble("remainMoney");

                                    frozenText.setText(MoneyFormatter.formatTwoDecimals(freezeMoney, 0));
                                    transferredText.setText(MoneyFormatter.formatTwoDecimals(outMoney, 0));
                                    remainingText.setText(MoneyFormatter.formatTwoDecimals(remainMoney, 0));

                                    // maxDraw is a fraction of the principal. A value of 0 means
                                    // no self-service transfer, so the input is hidden and the
                                    // button is disabled with a different background.
                                    if (maxDraw == 0) {
                                        stateLayout.setVisibility(View.INVISIBLE);
                                        signText.setVisibility(View.GONE);
                                        amountInput.setVisibility(View.GONE);
                                        notTransferableText.setVisibility(View.VISIBLE);
                                        transferButton.setEnabled(false);
                                        transferButton.setBackground(getResources().getDrawable(R.drawable.current_button_selector3));
                                        resumeText1.setText(Html.fromHtml("(1) 此产品本人无法提前转出。"));
                                        resumeText2.setText(Html.fromHtml("(2) 如有特殊情况请联系客服。"));
                                        resumeText3.setText(Html.fromHtml("(3) 提前转出会扣除您适量手续费。"));
                                    } else {
                                        notTransferableText.setVisibility(View.GONE);
                                        signText.setVisibility(View.VISIBLE);
                                        amountInput.setVisibility(View.VISIBLE);
                                        transferButton.setEnabled(true);
                                        transferButton.setBackground(getResources().getDrawable(R.drawable.rect_progress));

                                        // For maxDraw 0.3, maxDraw * 100 = 30 is shown as the
                                        // allowed percentage and 100 - 30 = 70 as the remainder
                                        // that carries a fee. Any state other than 1 shows
                                        // stateLayout and says that the first transfer of any
                                        // amount carries a fee.
                                        if (state == 1) {
                                            stateLayout.setVisibility(View.INVISIBLE);

                                            resumeText1.setText(Html.fromHtml("(1) 本人只能转出本金的<font color='#dd410b'>"
                                                    + MoneyFormatter.formatTwoDecimals(maxDraw * 100, 0) + "%</font>。"));
                                            resumeText2.setText(Html.fromHtml("(2) 若要转出超过<font color='#dd410b'>"
                                                    + MoneyFormatter.formatTwoDecimals(maxDraw * 100, 0)
                                                    + "%</font>的金额需要联系客服帮助转出。"));
                                            resumeText3.setText(Html.fromHtml("(3) 转出剩余<font color='#dd410b'>"
                                                    + MoneyFormatter.formatTwoDecimals(100 - maxDraw * 100, 0)
                                                    + "%</font>需<font color='#dd410b'>扣除适量手续费</font>。"));
                                        } else {
                                            stateLayout.setVisibility(View.VISIBLE);

                                            resumeText1.setText(Html.fromHtml("(1) 本人只能转出本金的<font color='#dd410b'>"
                                                    + MoneyFormatter.formatTwoDecimals(maxDraw * 100, 0) + "%</font>。"));
                                            resumeText2.setText(Html.fromHtml("(2) 若要转出超过<font color='#dd410b'>"
                                                    + MoneyFormatter.formatTwoDecimals(maxDraw * 100, 0)
                                                    + "%</font>的金额需要联系客服帮助转出。"));
                                            resumeText3.setText(Html.fromHtml("(3) 首次转出任意金额需扣除适量手续费。"));
                                        }
                                    }
                                    // Runs after either branch above, but only when the load
                                    // succeeded.
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(ShenQingActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ShenQingActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the views, wires the click handlers, and creates the loading dialog and the
     * six-digit keypad. It must run before anything that uses loadingDialog or payPwdManager.
     */
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        recordText = (TextView) findViewById(R.id.record);
        recordText.setOnClickListener(this);

        resumeText1 = (TextView) findViewById(R.id.resume1);
        resumeText2 = (TextView) findViewById(R.id.resume2);
        resumeText3 = (TextView) findViewById(R.id.resume3);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        frozenText = (TextView) findViewById(R.id.dongjie);
        transferredText = (TextView) findViewById(R.id.yiZhuan);
        remainingText = (TextView) findViewById(R.id.shengyu);

        amountInput = (EditText) findViewById(R.id.money);
        transferButton = (Button) findViewById(R.id.zhuanchu);
        transferButton.setOnClickListener(this);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Because the dialog is not cancelable, the back key does not close it while a request is
        // pending; the request callbacks dismiss it.
        loadingDialog.setCancelable(false);

        // 密码输入控件初始化
        payPwdManager = new PasswordKeypad();
        payPwdManager.setPasswordLength(6);

        stateLayout = (LinearLayout) findViewById(R.id.state);
        feeText = (TextView) findViewById(R.id.weiyue);
        notTransferableText = (TextView) findViewById(R.id.txt_bukezhuanchu);
        signText = (TextView) findViewById(R.id.txt_fuhao);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.record:
                // The record link passes only fpid to OutRecordActivity, while the success dialog
                // also passes userId and token.
                Intent intent = new Intent(ShenQingActivity.this,OutRecordActivity.class);
                intent.putExtra("fpid", productId);
                startActivity(intent);
                break;

            case R.id.zhuanchu:
                // The checks run in order: blank text, then a non-positive or unparseable amount,
                // then an amount above remainMoney. With remainMoney 500, "abc" becomes 0 and gets
                // the invalid-amount toast, "600" gets the insufficient-balance toast, and "200"
                // starts checkRollOut.
                if (amountInput.getText().toString().trim().length() <= 0) {
                    ToastUtils.showToast(ShenQingActivity.this, "请先输入转出金额");
                } else if (parseAmount(amountInput.getText().toString()) <= 0) {
                    ToastUtils.showToast(ShenQingActivity.this, "请输入正确转出金额");
                } else if (parseAmount(amountInput.getText().toString()) > remainMoney) {
                    ToastUtils.showToast(ShenQingActivity.this, "剩余可转金额不足");
                } else {
                    checkRollOut();
                }
                break;
        }
    }

    /**
     * Returns 0 for any text that Double.parseDouble rejects, and onClick treats 0 as an invalid
     * amount.
     */
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Both buttons finish this screen. Confirming first opens OutRecordActivity with userId, fpid
     * and token.
     */
    private void showSubmitSuccessDialog() {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("转出申请已提交成功，是否前往查看？");

        confirmDialog.setConfirmButton("确定", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ShenQingActivity.this, OutRecordActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("fpid", productId);
                intent.putExtra("token", token);
                startActivity(intent);
                finish();
            }
        });

        confirmDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
                finish();
            }
        });

        confirmDialog.show();
    }

    /**
     * Shown when isExistsPayPassword.do returns -500. Confirming opens SheZhiZhiFuMiMaActivity and
     * leaves this screen open, so the transfer button must be pressed again after a password is
     * set.
     */
    private void showSetPayPasswordDialog() {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");

        confirmDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ShenQingActivity.this, SheZhiZhiFuMiMaActivity.class);
                startActivity(intent);
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }
}
