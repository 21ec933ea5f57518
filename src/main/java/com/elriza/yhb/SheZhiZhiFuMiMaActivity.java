/*
 * Lets the logged-in user set a payment password of six characters, entered twice. onCreate builds
 * the views and reads userId and token from the "loginInfo" preferences. A tap on confirm checks
 * both fields in a fixed order and only then calls submitPayPassword. That method shows the
 * loading dialog, signs the password and posts it to acmain/tradeCodeSet.do. On the UI thread it
 * decodes and decrypts the reply, and closes the screen when the server returns code "0".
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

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

public class SheZhiZhiFuMiMaActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backView;
    private EditText newPswView;
    private EditText rePswView;
    private Button confirmButton;
    private Dialog loadingDialog;
    private String userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_she_zhi_zhi_fu_mi_ma);
        initViews();
        // Missing preferences yield empty strings, which are still sent and used for signing.
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
    }

    private void initViews() {
        backView = (RelativeLayout) findViewById(R.id.back);
        backView.setOnClickListener(this);
        newPswView = (EditText) findViewById(R.id.newPsw);
        rePswView = (EditText) findViewById(R.id.rePsw);
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        // Created here but shown only when a submission starts.
        loadingDialog = DialogUtil.createDialog(this, "设置中");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.confirm:
                // Checks run in order and the first failing one shows its toast: empty new
                // password, length other than 6, empty confirmation, mismatch. Lengths use trimmed
                // text but the comparison uses raw text, so "123456 " against "123456" passes the
                // length check and then fails as a mismatch.
                if (newPswView.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "请输入支付密码");
                } else if (newPswView.getText().toString().trim().length() != 6) {
                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "支付密码必须是6位数字");
                } else if (rePswView.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "请输入确认支付密码");
                } else if (!rePswView.getText().toString().equals(newPswView.getText().toString())) {
                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "两次密码输入不一致");
                } else {
                    // Reached only when both fields hold identical text.
                    submitPayPassword();
                }
                break;
        }
    }

    private void submitPayPassword() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        OkHttpClient client = new OkHttpClient();
        // Only the password is signed; userId and token are passed to signRequest as separate
        // arguments.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        // The confirmation field is sent, and at this point it equals the new password.
        paramsMap.put("password", rePswView.getText().toString());
        String sign = SignUtils.signRequest(paramsMap, userId, token);
        // The form carries userId, the password, the sign, and a timestamp in whole seconds.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("password", rePswView.getText().toString())
                .add("sign", sign)
                .add("timestamp", System.currentTimeMillis() / 1000 + "")
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/tradeCodeSet.do")
                .post(formBody)
                .build();
        // Callbacks run off the UI thread, so toasts and finish are posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read on the callback thread before switching to the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64-decoded, decrypted and parsed. Malformed
                                // JSON or a missing key shows the server-data message instead.
                                JSONObject result = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = result.getString("code");
                                String message = result.getString("message");
                                // Code "0" confirms the password was set and closes the activity.
                                // Any other code keeps the screen open with the server's message
                                // so the user can try again.
                                if (code.equals("0")) {
                                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "支付密码设置成功");
                                    finish();
                                    finish();
                                } else {
                                    ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(SheZhiZhiFuMiMaActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

}
