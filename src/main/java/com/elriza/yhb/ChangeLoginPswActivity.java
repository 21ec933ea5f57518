/*
 * Resets the login password by SMS code for the phone number stored in the "loginInfo"
 * preferences. The resend button calls requestCode, which asks the server for a code and, on code
 * "0", starts a 60-second countdown that keeps the button disabled. The next button checks the
 * typed code and password locally and only then calls submitNewPassword, which posts the phone,
 * new password and code. On success the preferences are wiped, the App login flags are reset and
 * LoginActivity is opened. Replies in both calls are Base64 decoded and decrypted before being
 * read as JSON.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLoginPswActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private Button reSendButton;
    private Button nextButton;
    private EditText codeInput;
    private EditText newPswInput;

    /**
     * Both point at the same "loginInfo" file; phone is read from it once in onCreate, and editor
     * is used only to clear it after a successful reset.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * One client shared by both requests this activity makes.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private Dialog loadingDialog;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_login_psw);

        preferences = getSharedPreferences("loginInfo",0);
        phone = preferences.getString("phone","");

        editor = preferences.edit();

        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        reSendButton = (Button)findViewById(R.id.reSend);
        reSendButton.setOnClickListener(this);
        nextButton = (Button)findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        codeInput = (EditText)findViewById(R.id.yanzheng);
        // One dialog serves both sending the code and submitting; each callback of either request
        // dismisses it.
        loadingDialog = DialogUtil.createDialog(this,"发送中");
        newPswInput = (EditText)findViewById(R.id.newPsw);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.reSend:
                requestCode();
                break;
            case R.id.next:
                // Checks run in order and stop at the first failure: code non-blank, code at least
                // 5 characters after trimming, password non-blank after trimming, password at
                // least 6 characters untrimmed.
                String regexListText = newPswInput.getText().toString();
                Pattern patternNumber = Pattern.compile("[0-9]*");
                Pattern patternLetter = Pattern.compile("[a-zA-Z]*");
                Matcher matcherNumber = patternNumber.matcher(regexListText);
                Matcher matcherLetter = patternLetter.matcher(regexListText);
                if (codeInput.getText().toString().trim().length()==0){
                    ToastUtils.showToast(ChangeLoginPswActivity.this,"请输入验证码");
                }else if (codeInput.getText().toString().trim().length()<5){
                    ToastUtils.showToast(ChangeLoginPswActivity.this,"验证码至少为5位");
                }else if (newPswInput.getText().toString().trim().length()==0){
                    ToastUtils.showToast(ChangeLoginPswActivity.this,"请输入新密码");
                }else if (newPswInput.getText().toString().length() < 6){
                    ToastUtils.showToast(ChangeLoginPswActivity.this,"密码至少为6位字母和数字组合");
                }else {
                    // matches() must cover the whole input, so only a password made entirely of
                    // digits or entirely of letters is refused here: "123456" and "abcdef" are
                    // rejected, while "abc123" goes on to submitNewPassword.
                    if (matcherNumber.matches() || matcherLetter.matches()){
                        ToastUtils.showToast(ChangeLoginPswActivity.this,"密码必须为字母和数字组合");
                    }else{
                        submitNewPassword();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 提交验证码和新密码，重置登录密码
     */
    private void submitNewPassword(){
        if (loadingDialog != null){
            loadingDialog.show();
        }
        // The code and password are sent exactly as typed; the trim calls above affect only the
        // validation.
        FormBody formBody = new FormBody.Builder()
                .add("userPhone",phone)
                .add("userPassword",newPswInput.getText().toString())
                .add("phoneCode",codeInput.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"getBackPwd.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ChangeLoginPswActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }

                // Only a 2xx reply is read; any other status ends with the dialog dismissed and no
                // message.
                if (response.isSuccessful()){
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Text that is not a JSON object, or that lacks code or message,
                                // ends in the JSONException branch.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")){
                                    // App.finishActivities is called for "PersonalInfo" only when
                                    // App.activities holds an entry under that key.
                                    if (App.activities.get("PersonalInfo")!=null){
                                        App.finishActivities("PersonalInfo");
                                    }
                                    ToastUtils.showToast(ChangeLoginPswActivity.this,"密码修改成功，请重新登录~");
                                    // clear removes every key in loginInfo, including the token
                                    // and userId read by other screens and the phone used here;
                                    // commit writes it synchronously before LoginActivity starts.
                                    editor.clear();
                                    editor.commit();
                                    // The three App flags are reset together with the wipe, and
                                    // finish afterwards keeps back navigation from returning to
                                    // this screen.
                                    App.isLogin = false;
                                    App.isLock = false;
                                    App.needsRefresh = false;
                                    Intent intent = new Intent(ChangeLoginPswActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    ToastUtils.showToast(ChangeLoginPswActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ChangeLoginPswActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 申请短信验证码
     */
    private void requestCode(){
        if (loadingDialog != null){
            loadingDialog.show();
        }

        // A GET with the stored phone placed in the query string as is.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"sendCheckCode.do?userAccount="+phone)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ChangeLoginPswActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                // Unlike submitNewPassword, the body is read before the status check, so it is
                // consumed even for a non-2xx reply, which then shows nothing.
                final String responseBody = response.body().string();
                if (response.isSuccessful()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")){
                                    // The countdown starts only after code "0", so a failed send
                                    // leaves the button enabled for another try.
                                    startCountdown();
                                    Toast.makeText(ChangeLoginPswActivity.this,"短信已成功发送",Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(ChangeLoginPswActivity.this,message,Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ChangeLoginPswActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    private Timer timer;
    private TimerTask countDownTask;
    /**
     * Seconds left before the resend button is enabled again; it is read and decremented only
     * inside the UI-thread Runnable.
     */
    private int countdown;

    /**
     * 开始60秒重新获取验证码倒计时
     */
    private void startCountdown(){
        // Disabled first, so requestCode cannot run again until the tick that reaches zero enables
        // the button.
        reSendButton.setEnabled(false);
        timer = new Timer();

        countDownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starting from 60, the first tick shows 60 and each second lowers the
                        // value; the 61st tick, about 60 seconds in, sees 0, enables the button
                        // and cancels the task, leaving countdown at -1.
                        if (countdown <= 0){
                            reSendButton.setEnabled(true);
                            reSendButton.setTextColor(getResources().getColor(R.color.white));
                            reSendButton.setText("获取验证码");
                            countDownTask.cancel();
                        }else{
                            reSendButton.setText(countdown+"秒后重试");
                            reSendButton.setTextColor(getResources().getColor(R.color.white));
                        }
                        countdown--;
                    }
                });
            }
        };

        // Set before scheduling because the first run has no delay and reads this value.
        countdown = 60;
        // Fires at once and then every 1000 ms on the Timer's own thread; each run posts its
        // button update to the UI thread.
        timer.schedule(countDownTask,0,1000);
    }

}
