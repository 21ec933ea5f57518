/*
 * Collects a sub-merchant's phone number, SMS code, password, real name and ID number, checks them
 * on the device, and registers the sub-merchant with the server. The logged-in account's userId,
 * phone and token are read from the "loginInfo" preferences in onCreate, and both network calls
 * reuse them. Tapping the send control calls sendSmsCode; when the server answers with code "0", a
 * 60-second countdown starts and keeps the control disabled. Tapping add runs a chain of field
 * checks and calls submitAddSubMerchant only when every check passes. Both requests run
 * asynchronously on one shared OkHttpClient, and each response is Base64-decoded, AES-decrypted
 * and parsed as JSON with "code" and "message" fields.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddZiShangActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private EditText edtSubName, edtPassword, edtRealName, edtIdCard;
    private EditText edtSmsCode;
    private TextView tvSendSms;
    private Button addButton;
    private Dialog loadingDialog;
    /**
     * Filled from preferences in onCreate and then only read; phone is the logged-in account, not
     * the sub-merchant being added.
     */
    private String phone, userId, token;

    /**
     * One client instance serves both the SMS request and the submit request.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Set to 60 just before scheduling and decremented once per tick, always inside a runnable
     * posted to the UI thread.
     */
    private int countdownSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_zi_shang);
        initViews();
        // Each value defaults to an empty string when it is not stored, so a missing phone fails
        // the length checks in onClick and blocks both actions.
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        phone = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("phone", "");
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        edtSubName = (EditText) findViewById(R.id.edt_zshName);
        edtPassword = (EditText) findViewById(R.id.edt_zshPswd);
        edtRealName = (EditText) findViewById(R.id.edt_name);
        edtIdCard = (EditText) findViewById(R.id.edt_cardId);
        edtSmsCode = (EditText) findViewById(R.id.edt_sms);
        tvSendSms = (TextView) findViewById(R.id.btn_sendSms);
        tvSendSms.setOnClickListener(this);
        addButton = (Button) findViewById(R.id.add);
        addButton.setOnClickListener(this);
        loadingDialog = DialogUtil.createLoadingDialog(this, "请稍候");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_sendSms:
                // The logged-in phone must have at least 11 characters, otherwise no code is
                // requested.
                if (phone.length() < 11) {
                    ToastUtils.showToast(this, "出错了，请退出该界面");
                    return;
                }
                // Only the length is checked, not that the text is digits: "1380013800" (10
                // characters) is rejected, while any 11-character text passes.
                if (edtSubName.getText().toString().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户手机号");
                    return;
                } else if (edtSubName.getText().toString().length() < 11) {
                    ToastUtils.showToast(this, "子商户手机号至少为11位数字");
                    return;
                }
                // 发送验证码请求
                sendSmsCode(edtSubName.getText().toString());
                break;
            case R.id.add:
                String mPassWord = edtPassword.getText().toString();
                // matches() needs the whole string to fit, so these patterns catch passwords made
                // only of digits or only of letters. For example, "abc123" fits neither and
                // passes, while "123456" and "abcdef" are rejected. An empty string fits both, but
                // empty input is caught earlier in the chain.
                Pattern firstPattern = Pattern.compile("[0-9]*");
                Pattern secondPattern = Pattern.compile("[a-zA-Z]*");
                Matcher firstMatcher = firstPattern.matcher(mPassWord);
                Matcher secondMatcher = secondPattern.matcher(mPassWord);
                if (phone.length() < 11) {
                    ToastUtils.showToast(this, "出错了，请退出该界面");
                    return;
                }
                // The else-if chain stops at the first failing field and shows only that message.
                // The order is: sub-merchant phone, not equal to the own phone, SMS code,
                // password, real name, ID number.
                if (edtSubName.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户手机号");
                } else if (edtSubName.getText().toString().length() < 11) {
                    ToastUtils.showToast(this, "子商户手机号至少为11位数字");
                } else if (edtSubName.getText().toString().equals(phone)) {
                    ToastUtils.showToast(this, "不能添加自己为子商户");
                } else if (edtSmsCode.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户手机号验证码");
                } else if (edtSmsCode.getText().toString().trim().length() < 5) {
                    ToastUtils.showToast(this, "子商户手机号验证码至少为5位");
                } else if (mPassWord.trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户登录密码");
                } else if (mPassWord.length() < 6) {
                    ToastUtils.showToast(this, "子商户登录密码至少为6位字母和数字组合");
                } else if (firstMatcher.matches() || secondMatcher.matches()) {
                    ToastUtils.showToast(this, "子商户登录密码必须为字母和数字组合");
                } else if (edtRealName.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户真实姓名");
                } else if (edtIdCard.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入子商户身份证号码");
                } else if (edtIdCard.getText().toString().trim().length() < 18) {
                    ToastUtils.showToast(this, "子商户身份证号码至少为18位");
                } else {
                    submitAddSubMerchant();
                }
                break;
        }
    }

    private void sendSmsCode(String phoneNumber) {
        // Shown before the call is queued and dismissed in both the failure and the response
        // callbacks.
        if (loadingDialog != null) loadingDialog.show();
        HashMap<String,String> map = new HashMap<>();
        map.put("userAccount",phoneNumber);
        Request request = new Request.Builder()
                .url(UrlBuilder.buildUrl(map,"sendCheckCode.do"))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks on a background thread, so the dialog and toast are
                // handled through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        ToastUtils.showToast(AddZiShangActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread, because string() can block on I/O
                    // and the body can be read only once.
                    String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The decrypted text must be a JSON object with string "code" and
                                // "message"; if either is missing, JSONException is thrown and the
                                // generic error toast is shown.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseData)));
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // Only "0" counts as success; any other code shows the server's
                                // own message.
                                if (code.equals("0")) {
                                    startCountdown();
                                    ToastUtils.showToast(AddZiShangActivity.this, "发送成功，请向子商户询问验证码");
                                } else {
                                    ToastUtils.showToast(AddZiShangActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(AddZiShangActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    private void startCountdown() {
        // Disabled so that no new code can be requested while the countdown runs.
        tvSendSms.setEnabled(false);
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tracing from 60: the first tick runs at once and shows 60, then 59, and
                        // so on. On the tick where the value reaches 0, the control is re-enabled,
                        // its text is reset and the task is cancelled, which gives about 61 ticks
                        // in all.
                        if (countdownSeconds <= 0) {
                            tvSendSms.setEnabled(true);
                            tvSendSms.setText("获取验证码");
                            countdownTask.cancel();
                        } else {
                            tvSendSms.setText(countdownSeconds + "秒后重试");
                        }
                        countdownSeconds--;
                    }
                });
            }
        };
        // Assigned before schedule(), so the first tick, which has no delay, already sees 60.
        countdownSeconds = 60;
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    private void submitAddSubMerchant() {
        if (loadingDialog != null) loadingDialog.show();

        // TreeMap keeps the keys in natural string order, so SignUtils walks the signed parameters
        // in a fixed order. userId and token are passed to it separately.
        Map<String, String> sortedParams = new TreeMap<>();
        sortedParams.put("phone",phone);
        sortedParams.put("userName",edtSubName.getText().toString());
        sortedParams.put("passWord",edtPassword.getText().toString());
        sortedParams.put("trueName",edtRealName.getText().toString());
        sortedParams.put("IDCard ",edtIdCard.getText().toString());
        sortedParams.put("userNameCode",edtSmsCode.getText().toString());
        // The signature covers only the six fields in this map. userId and the timestamp are added
        // to the form below, outside the signed map.
        String sign = SignUtils.signRequest(sortedParams,userId,token);

        // The form carries the six entered values plus userId, sign and a Unix timestamp in whole
        // seconds. For example, 12345678 ms becomes "12345".
        FormBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("userName", edtSubName.getText().toString())
                .add("passWord", edtPassword.getText().toString())
                .add("trueName", edtRealName.getText().toString())
                .add("IDCard", edtIdCard.getText().toString())
                .add("userNameCode", edtSmsCode.getText().toString())
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "checkCard/wstester.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        ToastUtils.showToast(AddZiShangActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed for any completed response, successful or not. Only a
                // successful status goes on to parse the body.
                if (loadingDialog != null) loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseData)));
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // On success the inputs are cleared before the result screen
                                // opens, so the fields are empty if the user returns to this
                                // screen.
                                if (code.equals("0")) {
                                    edtSubName.setText("");
                                    edtPassword.setText("");
                                    edtSmsCode.setText("");
                                    edtRealName.setText("");
                                    edtIdCard.setText("");
                                    Intent intent = new Intent(AddZiShangActivity.this, ZhiFuResultActivity.class);
                                    // The extra "tag" is set to 8 and read by ZhiFuResultActivity.
                                    intent.putExtra("tag", 8);
                                    startActivity(intent);
                                } else {
                                    ToastUtils.showToast(AddZiShangActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(AddZiShangActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
