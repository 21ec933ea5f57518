/*
 * Moves the account to a new phone number through two network calls. Tapping resend validates the
 * number and asks the server to text a code to it; a success reply locks that button for 60
 * seconds. Tapping confirm validates the number and code, then posts them with userId, a signature
 * built from the login token and a timestamp. Both calls run on OkHttp's background threads and
 * hop to the UI thread to dismiss the shared loading dialog and handle the reply. Each reply is
 * Base64-decoded and AES-decrypted before being parsed as JSON, where code "0" means success.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account's phone number: an SMS code is sent to the new number, and the number with
 * its code is posted (signed) to acmain/changePhonenumber.do. On success the stored phone is
 * replaced.
 */
public class ChangePhoneActivity extends PermissionActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private Button reSendButton;
    private Dialog loadingDialog;
    private CountDownTimer countDownTimer;
    /**
     * One client serves both requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private String userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        // Both values come from the login preferences and default to an empty string when never
        // stored. They are sent either way.
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        reSendButton = (Button) findViewById(R.id.reSend);
        reSendButton.setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.newPhone);
        codeInput = (EditText) findViewById(R.id.yanzheng);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
    }

    @Override
    public void onClick(View v) {
        // Read on every click, even back, so each action sees the current text.
        String newPhone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.reSend:
                // Matches the whole string: an 11-digit number starting with 1. A leading + or
                // inner spaces fail the check.
                if (!newPhone.matches("1\\d{10}")) {
                    ToastUtils.showToast(this, "请输入正确的手机号");
                } else {
                    requestCode(newPhone);
                }
                break;
            case R.id.confirm:
                if (!newPhone.matches("1\\d{10}")) {
                    ToastUtils.showToast(this, "请输入正确的手机号");
                } else if (codeInput.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入验证码");
                } else {
                    changePhone(newPhone, codeInput.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    private void requestCode(String newPhone) {
        // Shown before the request is queued; every callback path dismisses it.
        loadingDialog.show();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + ApiConstants.sendCheckCode + "?userAccount=" + newPhone)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the OkHttp thread because string() blocks on the network and can be read
                // only once. The UI runnable gets the captured text.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        try {
                            // The reply is decoded from Base64, decrypted, then parsed. Only a
                            // JSONException becomes the data-error toast.
                            JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                            if (json.getString("code").equals("0")) {
                                // The lockout starts only after the server confirms the code was
                                // sent.
                                startCountdown();
                                ToastUtils.showToast(ChangePhoneActivity.this, "短信已成功发送");
                            } else {
                                ToastUtils.showToast(ChangePhoneActivity.this, json.getString("message"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast(ChangePhoneActivity.this, "服务器数据异常");
                        }
                    }
                });
            }
        });
    }

    private void changePhone(final String newPhone, String code) {
        loadingDialog.show();
        // TreeMap orders the keys alphabetically, phoneCode before userPhone, for signing. Only
        // these two fields go into the map; userId and token are passed to signRequest separately.
        Map<String, String> params = new TreeMap<>();
        params.put("userPhone", newPhone);
        params.put("phoneCode", code);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("userPhone", newPhone)
                .add("phoneCode", code)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + ApiConstants.changePhoneNumber)
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                            if (json.getString("code").equals("0")) {
                                // commit writes synchronously, so any later read of "phone" sees
                                // the new number.
                                getSharedPreferences("loginInfo", MODE_PRIVATE).edit()
                                        .putString("phone", newPhone).commit();
                                ToastUtils.showToast(ChangePhoneActivity.this, "手机号修改成功");
                                // The screen closes only on success; on an error code the user
                                // stays to try again.
                                finish();
                            } else {
                                ToastUtils.showToast(ChangePhoneActivity.this, json.getString("message"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast(ChangePhoneActivity.this, "服务器数据异常");
                        }
                    }
                });
            }
        });
    }

    /**
     * onFailure runs on a background thread, so the dismiss and toast are posted to the UI thread.
     */
    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ToastUtils.showToast(ChangePhoneActivity.this, "连接失败");
            }
        });
    }

    /**
     * The resend button stays disabled for 60 seconds after a code is sent.
     */
    private void startCountdown() {
        reSendButton.setEnabled(false);
        // 60 seconds in all, with a tick every second.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors, so 42 700 ms left shows 42.
                reSendButton.setText(millisUntilFinished / 1000 + "秒后重试");
            }

            @Override
            public void onFinish() {
                reSendButton.setEnabled(true);
                reSendButton.setText("获取验证码");
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks from touching the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
