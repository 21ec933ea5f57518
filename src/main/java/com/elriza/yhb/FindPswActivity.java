/*
 * Resets a forgotten password through two requests that carry no signature. The resend link checks
 * the phone field and GETs sendCheckCode.do with the phone as userAccount; on code "0" it starts a
 * 60-second countdown that disables the link. The next button checks phone, SMS code and new
 * password in turn, then POSTs all three to getBackPwd.do and closes the screen on code "0".
 * Replies are Base64-decoded and AES-decrypted into JSON on the UI thread. One non-cancelable
 * loading dialog opens before each request and closes in that request's callbacks.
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
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPswActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button nextButton;
    private EditText newPswEdit;
    private TextView reSendText;
    private CheckBox hidePswCheck;
    private Dialog loadingDialog;
    private View statusBarFix;
    /**
     * Shared by both requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * The counter shared between startCountdown and its timer task; the task reads and decrements
     * it on the UI thread.
     */
    private int countdownSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made translucent before the layout is set. The spacer view is then
        // sized to the status bar height so the layout's own content starts beneath it.
        StatusBarUtils.setTranslucent(this);
        setContentView(R.layout.activity_find_psw2);
        initViews();
        statusBarFix = findViewById(R.id.status_bar_fix);
        statusBarFix.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                StatusBarUtils.getStatusBarHeight(this)));
        // Checked shows the password text and unchecked masks it again. The listener is attached
        // after initViews, so hidePswCheck is already bound.
        hidePswCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPswEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    newPswEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.editPhone);
        codeEdit = (EditText) findViewById(R.id.etYanZheng);
        nextButton = (Button) findViewById(R.id.next);
        reSendText = (TextView) findViewById(R.id.reSend);
        newPswEdit = (EditText) findViewById(R.id.newPsw);
        nextButton.setOnClickListener(this);
        reSendText.setOnClickListener(this);
        // Non-cancelable, so back cannot close it while a request runs.
        loadingDialog = DialogUtil.createLoadingDialog(this, "请稍候");
        loadingDialog.setCancelable(false);
        hidePswCheck = (CheckBox) findViewById(R.id.hide);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.reSend:
                // Only a minimum length is enforced here: any phone of 11 or more characters after
                // trimming is passed to sendSmsCode.
                if (phoneEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入手机号");
                } else if (phoneEdit.getText().toString().trim().length() < 11) {
                    ToastUtils.showToast(this, "手机号至少为11位数字");
                } else {
                    sendSmsCode();
                }
                break;
            case R.id.next:
                // p1 matches strings made only of digits and p2 strings made only of ASCII
                // letters, and matches() needs the whole string to fit. "123456" and "abcdef" are
                // refused as single-kind passwords, while "abc123" goes on to resetPassword.
                String str = newPswEdit.getText().toString();
                Pattern p1 = Pattern.compile("[0-9]*");
                Pattern p2 = Pattern.compile("[a-zA-Z]*");
                Matcher m1 = p1.matcher(str);
                Matcher m2 = p2.matcher(str);
                // Checks stop at the first failure, in this order: phone present and at least 11
                // characters, code at least 5, password at least 6 after trimming, then the
                // letters-and-digits rule.
                if (phoneEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入手机号");
                } else if (phoneEdit.getText().toString().trim().length() < 11) {
                    ToastUtils.showToast(this, "手机号至少为11位数字");
                } else if (codeEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入验证码");
                } else if (codeEdit.getText().toString().trim().length() < 5) {
                    ToastUtils.showToast(this, "验证码至少为5位");
                } else if (newPswEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入新密码");
                } else if (newPswEdit.getText().toString().trim().length() < 6) {
                    ToastUtils.showToast(this, "密码至少为6位字母和数字组合");
                } else if (m1.matches() || m2.matches()) {
                    ToastUtils.showToast(this, "密码必须为字母和数字组合");
                } else {
                    resetPassword();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends phone, new password and SMS code as form fields, with no signature or timestamp. On
     * code "0" it toasts success and finishes, returning to the previous screen. Other codes show
     * the server message, and a non-2xx reply only closes the dialog.
     */
    private void resetPassword() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        FormBody body = new FormBody.Builder()
                .add("userPhone", phoneEdit.getText().toString())
                .add("userPassword", newPswEdit.getText().toString())
                .add("phoneCode", codeEdit.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "getBackPwd.do")
                .post(body)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FindPswActivity.this, "连接失败");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    String responseResult = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64-decoded and then AES-decrypted. A missing
                                // code or message key throws and ends in the data-error toast.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseResult)));
                                String code = object.getString("code");
                                String message = object.getString("message");
                                if (code.equals("0")) {
                                    ToastUtils.showToast(FindPswActivity.this, "密码找回成功，赶快去登录吧~");
                                    finish();
                                } else {
                                    ToastUtils.showToast(FindPswActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FindPswActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests an SMS code with a GET whose query carries the phone text as userAccount. The
     * countdown starts only after the server returns code "0", so a failed send leaves the resend
     * link enabled.
     */
    private void sendSmsCode() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "sendCheckCode.do?userAccount=" + phoneEdit.getText() )
                .get()
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FindPswActivity.this, "连接失败");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    String responseResult = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseResult)));
                                String code = object.getString("code");
                                String message = object.getString("message");
                                if (code.equals("0")) {
                                    ToastUtils.showToast(FindPswActivity.this, "短信已发送");
                                    startCountdown();
                                } else {
                                    ToastUtils.showToast(FindPswActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FindPswActivity.this , "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Disables the resend link and ticks once a second, starting at once. countdownSeconds is set
     * to 60 before scheduling because the first tick runs immediately. Trace: the ticks show 60
     * down to 1, and the 61st tick, at 60 seconds, sees 0. It re-enables the link, restores its
     * label and cancels the task, and the decrement that follows leaves the counter at -1.
     */
    private void startCountdown() {
        reSendText.setEnabled(false);
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownSeconds <= 0) {
                            reSendText.setEnabled(true);
                            reSendText.setTextColor(getResources().getColor(R.color.bottomTextNormal));
                            reSendText.setText("获取验证码");
                            countdownTask.cancel();
                        } else {
                            reSendText.setText(countdownSeconds + "秒后重试");
                            reSendText.setTextColor(getResources().getColor(R.color.bottomTextNormal));
                        }
                        countdownSeconds--;
                    }
                });
            }
        };
        countdownSeconds = 60;
        countdownTimer.schedule(countdownTask, 0, 1000);
    }
}
