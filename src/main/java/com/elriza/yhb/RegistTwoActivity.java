/*
 * Completes registration after the SMS code has been sent, using the phone and password passed
 * from RegistActivity. onCreate starts a resend countdown at once, and the resend link calls
 * registOne.do again and restarts the countdown when the server answers code "0". The next button
 * checks name, ID number and SMS code and posts everything with the invite field to
 * registTwoNew.do. On code "0" it finishes the first screen, opens CreateGestureActivity with the
 * returned userId and token, and finishes itself.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegistTwoActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences loginInfo;
    private OkHttpClient okHttp = new OkHttpClient();
    /**
     * Extras put in by RegistActivity.sendSms; they are sent unchanged in submitRegistration.
     */
    private String phone, password;

    private EditText nameEdit, idNumEdit, inviteEdit, captchaEdit;
    private Button nextButton;
    private ImageView backButton;
    private TextView loginText, resendText;
    /**
     * Seconds left before resending is allowed; it is read and written only on the UI thread,
     * inside the posted tick and in startResendCountdown.
     */
    private int countdown = 0;
    private TimerTask timerTask;
    /**
     * Replaced by a new Timer on each restart; onDestroy cancels the one held here.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentStatus(this);
        setContentView(R.layout.activity_regist_two);

        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("psw");

        initViews();
        // Begins counting at once because the SMS was already sent by the first screen.
        startResendCountdown();
    }

    // Starts the 60-second countdown on the resend button
    private void startResendCountdown() {
        // Disabled so the link ignores taps until the count reaches zero.
        resendText.setEnabled(false);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                RegistTwoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the first tick shows 60 and lowers it to 59, ticks continue once
                        // a second down to 1, and on the tick that finds 0 the link is re-enabled
                        // and the task cancels itself, about 60 seconds after starting.
                        if (countdown <= 0) {
                            resendText.setEnabled(true);
                            resendText.setTextColor(RegistTwoActivity.this.getResources().getColor(R.color.bottomTextNormal));
                            resendText.setText("获取验证码");
                            timerTask.cancel();
                        } else {
                            resendText.setText(countdown + "秒后重试");
                            resendText.setTextColor(RegistTwoActivity.this.getResources().getColor(R.color.bottomTextNormal));
                        }
                        countdown--;
                    }
                });
            }
        };
        // Set before scheduling because the delay is 0, so the first tick may run right away and
        // must already see 60.
        countdown = 60;
        timer.schedule(timerTask, 0, 1000);
    }


    // Requests a new SMS verification code
    private void sendSmsCode() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userPhone", phone);
        String url = UrlBuilder.buildUrl(params, "registOne.do");

        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegistTwoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastUtils.showToast(RegistTwoActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    RegistTwoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Responses are Base64 text that must be decoded and AES-decrypted
                                // before JSON parsing, as on the first screen.
                                JSONObject obj = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(result)));
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                if (code.equals("0")) {

                                    // A fresh Timer and task are created here, so the link is
                                    // disabled again for another 60 seconds.
                                    startResendCountdown();
                                    Toast.makeText(RegistTwoActivity.this, "短信已成功发送", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RegistTwoActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(RegistTwoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        resendText = (TextView) findViewById(R.id.reSend);
        resendText.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.name);
        idNumEdit = (EditText) findViewById(R.id.idNum);
        inviteEdit = (EditText) findViewById(R.id.yaoQingRen);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        loginText = (TextView) findViewById(R.id.tvLogin);
        loginText.setOnClickListener(this);
        captchaEdit = (EditText) findViewById(R.id.etYanZheng);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The first screen is still open beneath this one, so going back returns to it
                // with its fields as they were.
                onBackPressed();
                break;
            case R.id.reSend:
                sendSmsCode();
                break;
            case R.id.next:
                // Checks run in order and the first failure shows its toast; submitRegistration
                // runs only when all pass.
                if (nameEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入姓名");
                } else if (idNumEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入身份证号码");
                } else if (idNumEdit.getText().toString().trim().length() < 18) {
                    ToastUtils.showToast(this, "身份证号码至少为18位");
                } else if (captchaEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入验证码");
                } else if (captchaEdit.getText().toString().trim().length() < 5) {
                    ToastUtils.showToast(this, "验证码至少为5位");
                } else {
                    submitRegistration();
                }
                break;
            case R.id.tvLogin:
                // Finishes the first screen too, so leaving for login closes both registration
                // steps.
                if (App.activities.get("Regist") != null) {
                    App.finishActivities("Regist");
                }

                finish();
                break;
        }
    }

    private void submitRegistration() {
        // The checks in onClick use trimmed lengths, but the form carries the raw field text,
        // spaces included.
        FormBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("code", captchaEdit.getText().toString())
                .add("password", password)
                .add("invitor", inviteEdit.getText().toString())
                .add("name", nameEdit.getText().toString())
                .add("idCard", idNumEdit.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "registTwoNew.do")
                .post(body)
                .build();

        okHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegistTwoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(RegistTwoActivity.this, "连接失败");

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    RegistTwoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The response goes through the same Base64 decode and AES decrypt
                                // before parsing.
                                JSONObject obj = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(result)));
                                String code = obj.optString("code");
                                String message = obj.optString("message");
                                if (code.equals("0")) {
                                    // getJSONObject throws when "result" is missing or is not an
                                    // object, which is caught below as a data error.
                                    JSONObject obj2 = obj.getJSONObject("result");
                                    String userId = obj2.optString("userId");
                                    String token = obj2.optString("token");
                                    // The first screen is finished first, so backing out of the
                                    // gesture screen does not return into the registration flow.
                                    if (App.activities.get("Regist") != null) {
                                        App.finishActivities("Regist");
                                    }
                                    ToastUtils.showToast(RegistTwoActivity.this, message);

                                    Intent intent = new Intent(RegistTwoActivity.this, CreateGestureActivity.class);
                                    intent.putExtra("phone", String.valueOf(phone));
                                    intent.putExtra("userId", userId);
                                    intent.putExtra("token", token);
                                    // Tells CreateGestureActivity it was reached from
                                    // registration, alongside the new account's userId and token.
                                    intent.putExtra("type", "Regist");
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtils.showToast(RegistTwoActivity.this, message);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(RegistTwoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick thread so no further ticks are posted to this activity after it is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }
}
