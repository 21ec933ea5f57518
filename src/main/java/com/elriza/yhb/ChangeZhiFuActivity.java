/*
 * Sets a new six-digit payment password, confirmed by an SMS code sent to the phone saved at
 * login. Resend asks the server to text the stored number with no local check, and a success reply
 * locks the button for 60 seconds. Confirm checks the code, the password format and the repeat
 * locally, then posts userId, phone, code and password as a plain form. Network callbacks run off
 * the UI thread, so each one posts to it to dismiss the loading dialog and handle the reply. The
 * reply is decoded from Base64, decrypted with AES and parsed as JSON, where code "0" means
 * success.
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
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ToastUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes (or, when forgotten, resets) the payment password: an SMS code sent to the stored phone
 * and the new six-digit password twice, posted to changePayPassword.do.
 */
public class ChangeZhiFuActivity extends PermissionActivity implements View.OnClickListener {

    private EditText codeInput;
    private EditText newPswInput;
    private EditText rePswInput;
    private Button reSendButton;
    private Dialog loadingDialog;
    private CountDownTimer countDownTimer;
    private OkHttpClient httpClient = new OkHttpClient();
    private String userId;
    /**
     * The phone saved at login. It is shown on screen, receives the code and is sent with the
     * change.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_zhi_fu);
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        // Empty string when no phone was stored.
        phone = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("phone", "");

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        ((TextView) findViewById(R.id.phoneText)).setText(phone);
        reSendButton = (Button) findViewById(R.id.reSend);
        reSendButton.setOnClickListener(this);
        codeInput = (EditText) findViewById(R.id.yanzheng);
        newPswInput = (EditText) findViewById(R.id.newPsw);
        rePswInput = (EditText) findViewById(R.id.rePsw);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.reSend:
                requestCode();
                break;
            case R.id.confirm:
                // Not trimmed, unlike the code, so a stray space makes the password fail the
                // six-digit check.
                String newPsw = newPswInput.getText().toString();
                if (codeInput.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入验证码");
                } else if (!newPsw.matches("\\d{6}")) {
                    ToastUtils.showToast(this, "支付密码必须是6位数字");
                } else if (!newPsw.equals(rePswInput.getText().toString())) {
                    ToastUtils.showToast(this, "两次密码输入不一致");
                } else {
                    changePayPassword(newPsw);
                }
                break;
            default:
                break;
        }
    }

    private void requestCode() {
        // Shown before the call; every callback branch dismisses it.
        loadingDialog.show();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + ApiConstants.sendCheckCode + "?userAccount=" + phone)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, since string() blocks and may be
                // read only once.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        try {
                            // Base64 decode, then AES decrypt, then JSON parse. A JSONException
                            // becomes the data-error toast.
                            JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                            if (json.getString("code").equals("0")) {
                                startCountdown();
                                ToastUtils.showToast(ChangeZhiFuActivity.this, "短信已成功发送");
                            } else {
                                ToastUtils.showToast(ChangeZhiFuActivity.this, json.getString("message"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast(ChangeZhiFuActivity.this, "服务器数据异常");
                        }
                    }
                });
            }
        });
    }

    private void changePayPassword(String payPassword) {
        loadingDialog.show();
        // The code is read from the input again at send time and trimmed, as in onClick.
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("userPhone", phone)
                .add("phoneCode", codeInput.getText().toString().trim())
                .add("payPassword", payPassword)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + ApiConstants.changePayPassword)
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
                            // Code "0" is success; any other code shows the server's message.
                            if (json.getString("code").equals("0")) {
                                ToastUtils.showToast(ChangeZhiFuActivity.this, "支付密码修改成功");
                                // Closes only on success, so after an error the fields stay filled
                                // for a retry.
                                finish();
                            } else {
                                ToastUtils.showToast(ChangeZhiFuActivity.this, json.getString("message"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast(ChangeZhiFuActivity.this, "服务器数据异常");
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from OkHttp's thread, so the dialog and toast work is posted to the UI thread.
     */
    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ToastUtils.showToast(ChangeZhiFuActivity.this, "连接失败");
            }
        });
    }

    /**
     * The resend button stays disabled for 60 seconds after a code is sent.
     */
    private void startCountdown() {
        reSendButton.setEnabled(false);
        // 60 seconds in all, ticking once a second.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Floors the remaining time, so 42 700 ms shows 42.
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
        // Cancelling keeps onTick and onFinish from touching the button after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
