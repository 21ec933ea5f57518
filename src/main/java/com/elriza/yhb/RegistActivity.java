/*
 * Collects a phone number and password for the first registration step, optionally gated by an
 * image captcha, and asks the server to send an SMS code. onCreate loads a captcha image and asks
 * isShowregistCalcPic.do whether the captcha row is shown. onClick validates the form and calls
 * register, which either posts the captcha answer first or goes straight to sendSms. sendSms
 * requests the code from registOne.do and, on code "0", opens RegistTwoActivity with the phone and
 * password. The captcha answer is sent with the timestamp that refresh stored when it loaded the
 * image.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.http.CacheHttpClient;
import com.elriza.http.CachePolicy;
import com.elriza.http.ResponseCallback;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with App under the key "Regist" in onCreate, so that RegistTwoActivity can finish
 * this screen once registration succeeds or the user goes to login.
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private String phone;
    private EditText editPhone;
    private EditText newPsw;
    private Button next;
    private SharedPreferences loginInfo;
    /**
     * Used for the captcha visibility and captcha answer calls; the SMS request goes through
     * client instead, which takes a cache policy.
     */
    private OkHttpClient okHttp = new OkHttpClient();
    private ImageView imageCode;
    private EditText etImageCode;
    private CheckBox agree;
    private TextView tvLogin;
    private TextView agreement, forgetPsw;
    private LinearLayout picCode;
    private Dialog reConfirmDialog;
    /**
     * Set only by refresh, and sent both as the image URL parameter and with the captcha answer,
     * so both requests carry the same value.
     */
    private String timestamp;
    private CacheHttpClient client;
    private View statusBarFix;
    private CheckBox hide;
    private ImageView back;
    private EditText yaoQingRen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a translucent status bar the layout draws under it; initView sizes statusBarFix to
        // the bar's height so the content starts below it.
        StatusBarUtils.setTranslucentStatus(this);
        setContentView(R.layout.activity_regist2);
        // The key "Regist" is what RegistTwoActivity looks up in App.activities to close this
        // screen.
        App.registerActivity(this, "Regist");

        client = new CacheHttpClient.Builder(this).build();
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        initView();
        // refresh() sets timestamp and loads the captcha image before getNeedPic() decides whether the
        // captcha row is shown, so timestamp is already set if the row becomes visible.
        refresh();
        getNeedPic();
        // Checked shows the password as plain text, unchecked masks it again.
        hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    newPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        // Shown by register and not cancelable, so it stays up until a network callback dismisses
        // it.
        reConfirmDialog = DialogUtil.createLoadingDialog(this, "发送中");
        reConfirmDialog.setCancelable(false);

        statusBarFix = findViewById(R.id.status_bar_fix);
        // The spacer gets exactly the status bar height, taken at runtime from StatusBarUtils.
        statusBarFix.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StatusBarUtils.getStatusBarHeight(this)));
        hide = (CheckBox) findViewById(R.id.hide);
        newPsw = (EditText) findViewById(R.id.newPsw);
        editPhone = (EditText) findViewById(R.id.editPhone);
        yaoQingRen = (EditText) findViewById(R.id.yaoQingRen);
        next = (Button) findViewById(R.id.next);
        next.setOnClickListener(this);
        etImageCode = (EditText) findViewById(R.id.etImageCode);
        imageCode = (ImageView) findViewById(R.id.imageCode);
        imageCode.setOnClickListener(this);
        agree = (CheckBox) findViewById(R.id.agree);
        // Starts ticked, so the agreement check in onClick fails only if the user unticks it.
        agree.setChecked(true);
        tvLogin = (TextView) findViewById(R.id.tvLogin);
        tvLogin.setOnClickListener(this);
        agreement = (TextView) findViewById(R.id.agreement);
        agreement.setOnClickListener(this);
        picCode = (LinearLayout) findViewById(R.id.picCode);

        forgetPsw = (TextView) findViewById(R.id.forgetPsw);
        forgetPsw.setOnClickListener(this);
    }

    /**
     * Asks the server whether registration needs the image captcha: a decrypted code of "0" shows
     * the picCode row and any other code hides it. A connection failure shows a toast, while a
     * non-successful HTTP status changes nothing, leaving the row as the layout set it. OkHttp
     * calls back on a background thread, so view changes are posted with runOnUiThread.
     */
    private void getNeedPic() {
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "isShowregistCalcPic.do")
                .build();
        okHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegistActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reConfirmDialog != null) {
                            reConfirmDialog.dismiss();
                        }
                        ToastUtils.showToast(RegistActivity.this, "连接失败");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (reConfirmDialog != null) {
                    reConfirmDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read here on OkHttp's thread, and only the resulting text is
                    // handed to the UI thread.
                    final String result = response.body().string();
                    RegistActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Every response from this endpoint is Base64 text that must be
                                // decoded and AES-decrypted before it can be parsed as JSON.
                                JSONObject obj = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(result)));
                                if (obj.optString("code").equals("0")) {
                                    picCode.setVisibility(View.VISIBLE);

                                } else {
                                    picCode.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                ToastUtils.showToast(RegistActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * GET variant of the captcha check. It sends the answer with the same timestamp used for the image and
     * requests the SMS on code "0".
     */
    private void calcPic(String code) {
        HashMap<String, String> params = new HashMap<>();
        params.put("calcRst", code);
        params.put("timesTamp", timestamp);
        // registCalcPic.do is addressed here through UrlBuilder with the answer and timestamp as
        // parameters, whereas register posts them to h5/registCalcPic.do.
        String url = UrlBuilder.buildUrl(params, "registCalcPic.do");

        Request request = new Request.Builder()
                .url(url).get().build();
        okHttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegistActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reConfirmDialog != null) {
                            reConfirmDialog.dismiss();
                        }
                        ToastUtils.showToast(RegistActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (reConfirmDialog != null) {
                    reConfirmDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    RegistActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject obj = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(result)));
                                String code = obj.optString("code");
                                String message = obj.optString("message");
                                if (code.equals("0")) {
                                    sendSms(0);
                                } else {
                                    ToastUtils.showToast(RegistActivity.this, message);
                                }
                            } catch (Exception e) {
                                // Catches every exception, so a failure in decoding, decrypting or
                                // parsing the response ends in the same data-error toast.
                                ToastUtils.showToast(RegistActivity.this, "服務器数据异常");
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Built on every click but used only by the agreement and forgot-password branches.
        Intent intent = new Intent();
        // Refreshed from the field on each click, whichever view was tapped.
        phone = String.valueOf(editPhone.getText());
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.next:
                String psw = newPsw.getText().toString();
                // matches() needs the whole string to fit, so pattern flags an all-digit password
                // and pattern1 an all-letter one: "123456" and "abcdef" are rejected, "abc123"
                // matches neither and passes.
                Pattern pattern = Pattern.compile("[0-9]*");
                Pattern pattern1 = Pattern.compile("[a-zA-Z]*");
                Matcher isNum = pattern.matcher(psw);
                Matcher isWord = pattern1.matcher(psw);

                // Checks run in order and only the first failing one shows its toast; register is
                // reached only when all pass.
                if (phone.length() == 0) {
                    ToastUtils.showToast(this, "请输入手机号");
                } else if (phone.length() < 11) {
                    ToastUtils.showToast(this, "手机号至少为11位数字");
                } else if (newPsw.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请输入密码");
                } else if (newPsw.getText().toString().trim().length() < 6) {
                    ToastUtils.showToast(this, "密码至少为6位字母和数字组合");
                }else if(isNum.matches()||isWord.matches()){
                    ToastUtils.showToast(this, "密码必须为字母和数字组合");
                } else if (picCode.getVisibility() == View.VISIBLE && etImageCode.getText().toString().equals("")) {
                    ToastUtils.showToast(this, "请输入图形验证结果");
                } else if (!agree.isChecked()) {
                    ToastUtils.showToast(this, "请勾选同意《用户协议》");
                } else {
                    register();
                }
                break;
            case R.id.imageCode:
                refresh();
                break;
            case R.id.agreement:
                intent.setClass(this, OfficialWebActivity.class);
                intent.putExtra("type", 6);
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/agreement/agreement.html");
                startActivity(intent);
                break;
            case R.id.forgetPsw:
                intent.setClass(this, FindPswActivity.class);
                startActivity(intent);
                break;
            case R.id.tvLogin:
                finish();
                break;
        }
    }

    /**
     * Chooses between posting the captcha answer first and requesting the SMS directly, based on
     * whether getNeedPic made the captcha row visible. The loading dialog shown here is dismissed
     * by the callback that ends each path.
     */
    private void register() {
        if (reConfirmDialog != null) {
            reConfirmDialog.show();
        }


        if (picCode.getVisibility() == View.VISIBLE) {
            FormBody requestBody = new FormBody.Builder()
                    .add("calcRst", etImageCode.getText().toString())
                    .add("timesTamp", timestamp)
                    .build();
            Request request = new Request.Builder()
                    .url(ApiConstants.appBaseUrl + "h5/registCalcPic.do")
                    .post(requestBody)
                    .build();
            okHttp.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // showNetworkError dismisses the dialog and picks the toast on the UI thread.
                    showNetworkError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Dismissed before the result is read, so when the answer is accepted the SMS
                    // request in sendSms runs without the loading dialog.
                    if (reConfirmDialog != null) {
                        reConfirmDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        final String result = response.body().string();
                        RegistActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Parsed as plain JSON, without the Base64 and AES step that
                                    // the other endpoints in this class go through.
                                    JSONObject obj = new JSONObject(result);
                                    String code = obj.optString("code");
                                    String message = obj.optString("message");
                                    if (code.equals("0")) {
                                        sendSms(0);
                                    } else {
                                        // Wrong answers show the server's own message; the image
                                        // is not reloaded, so the same picture stays on screen.
                                        ToastUtils.showToast(RegistActivity.this, message);
                                    }
                                } catch (JSONException e) {
                                    ToastUtils.showToast(RegistActivity.this, "服务器数据异常");
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // No captcha needed, so the SMS is requested at once and the dialog stays up until
            // sendSms's callback dismisses it.
            sendSms(0);
        }
    }

    /**
     * Reloads the captcha image with a new timestamp. It is in whole seconds, e.g. 1234567 ms gives
     * "1234", so two refreshes within the same second reuse the same timestamp.
     */
    private void refresh() {
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The timestamp is the only query parameter, so each refresh asks for the image tied to
        // its new value.
        String url = ApiConstants.defaultHostUrl + "/captcha2.svl" + "?timesTamp=" + timestamp;
        com.bumptech.glide.Glide.with(RegistActivity.this)
                .load(url)
                .centerCrop()
                .fitCenter()

                .into(imageCode);
    }

    /**
     * Requests the registration SMS for the phone in the field and, when the server answers code
     * "0", moves on to RegistTwoActivity carrying the phone and password. Network failures go to
     * showNetworkError; a non-successful HTTP status only dismisses the dialog.
     */
    private void sendSms(@CachePolicy int cachePolicy) {
        // Read from the field again rather than from phone, so it reflects the text at the moment
        // of sending.
        final String userPhone = String.valueOf(editPhone.getText());
        HashMap<String, String> params = new HashMap<>();
        params.put("userPhone", userPhone);
        String url = UrlBuilder.buildUrl(params, "registOne.do");

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The cache policy is passed through to CacheHttpClient unchanged; both callers in this
        // class pass 0.
        client.requestWithCallback(request, cachePolicy, new ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showNetworkError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (reConfirmDialog != null) {
                    reConfirmDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    RegistActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject obj = new JSONObject((AesUtils.decrypt(AesUtils.decodeBase64(result))));
                                // getString throws when a key is missing, which lands in the
                                // data-error toast; the other handlers here use optString, which
                                // gives "" instead.
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                if (code.equals("0")) {
                                    Intent intent = new Intent(RegistActivity.this, RegistTwoActivity.class);
                                    // RegistTwoActivity reads these "phone" and "psw" extras to
                                    // build its final registration form.
                                    intent.putExtra("phone", editPhone.getText().toString());
                                    intent.putExtra("psw", newPsw.getText().toString());
                                    startActivity(intent);
                                    Toast.makeText(RegistActivity.this, "短信已成功发送", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RegistActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(RegistActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread whatever thread calls it, dismisses the loading dialog and picks one
     * of three toasts by exception type: ConnectException, SocketTimeoutException, or anything
     * else.
     */
    private void showNetworkError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reConfirmDialog != null) {
                    reConfirmDialog.dismiss();
                }
                if (e instanceof ConnectException) {
                    ToastUtils.showToast(RegistActivity.this, "网络连接失败点击重试");
                } else if (e instanceof SocketTimeoutException) {
                    ToastUtils.showToast(RegistActivity.this, "网络连接超时点击重试");
                } else {
                    ToastUtils.showToast(RegistActivity.this, "网络连接异常点击重试");
                }
            }
        });
    }


}
