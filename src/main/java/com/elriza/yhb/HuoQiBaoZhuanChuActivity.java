/*
 * Lets the user withdraw a typed amount, capped by the "money" intent extra, through three server
 * calls made in a fixed order. The confirm button first validates the amount. It then asks whether
 * a pay password exists, which leads either to a set-password prompt or to the keypad. A completed
 * password is checked by judgePayPassword, and the keypad listener's onSuccess calls
 * submitTransfer, which posts the signed request and, on code "0", opens the result screen. Each
 * response is Base64-decoded, AES-decrypted and parsed as JSON for its "code", with UI work posted
 * to the main thread. userId and token are read once in onCreate and shared by all requests, and
 * one loading dialog is shared across them.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * 活期宝转出页面
 */
public class HuoQiBaoZhuanChuActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private EditText amountEdit;
    private Button confirmButton;
    private PasswordKeypad keypad;
    private ConfirmDialog passwordDialog;
    private TextView maxMoneyText;

    /**
     * One client instance is reused for all three requests made by this screen.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Shared by the three requests; it must exist before any request runs, which initViews ensures
     * by creating it in onCreate.
     */
    private Dialog loadingDialog;

    /**
     * userId and token come from the "loginInfo" preferences; maxMoney is the raw string extra
     * that onClick later parses with Double.valueOf.
     */
    private String userId, token, maxMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huo_qi_bao_zhuan_chu);
        initViews();
        // The default "" means a missing login entry is sent to the server as an empty userId
        // rather than failing here.
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        maxMoney = getIntent().getStringExtra("money");
        maxMoneyText.setText("本次最多可转出" + MoneyFormatter.formatTwoDecimals(maxMoney, 0) + "元");

        keypad.setKeypadListener(new KeypadListener() {
            @Override
            public void onPasswordComplete(final CharSequence password) {
                // Verification is deferred by 500 ms after the last digit rather than run at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        judgePayPassword(String.valueOf(password));
                    }
                }, 500);
            }

            @Override
            public void onForgetPassword() {
                // The password-change screen is started on top of this one, so returning brings
                // the user back with the typed amount intact.
                Intent intent = new Intent(HuoQiBaoZhuanChuActivity.this, ChangeZhiFuActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSuccess() {
                if (keypad != null) {
                    // The keypad is cleared before submitting, so a later opening starts with no
                    // digits entered.
                    keypad.reset();
                }
                submitTransfer();
            }

            // Cancelling the keypad does nothing else; the amount stays typed and the confirm
            // button can be pressed again.
            @Override
            public void onCancel() {

            }
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        amountEdit = (EditText) findViewById(R.id.zhuanchu);
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        maxMoneyText = (TextView) findViewById(R.id.tvMoney);
        loadingDialog = DialogUtil.createLoadingDialog(this, "转出中");
        // Non-cancelable so the back key cannot hide the dialog while a request is still pending.
        loadingDialog.setCancelable(false);

        keypad = new PasswordKeypad();
        // Sets the password length to six digits.
        keypad.setPasswordLength(6);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.confirm:
                // The trim makes input of only spaces count as empty.
                if (amountEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this, "请先输入转出金额");
                } else if (amountEdit.getText().toString().equals(".") || Double.valueOf(amountEdit.getText().toString()) <= 0) {
                    ToastUtils.showToast(this, "请输入正确的转出金额");
                } else if (Double.valueOf(amountEdit.getText().toString()) > Double.valueOf(maxMoney)) {
                    ToastUtils.showToast(this, "可转出金额不足");
                } else {
                    // Only an amount that passed all three checks reaches the server calls.
                    checkPayPasswordExists();
                }
                break;
        }
    }

    /**
     * Sends the typed password for server-side verification. Code "0" marks the keypad successful
     * and shows the loading dialog, and "-500" reports a wrong password. Any other code leaves the
     * keypad as it is, and a non-2xx status shows a connection failure on it.
     */
    private void judgePayPassword(String password) {
        // The password digits are posted as typed, alongside userId, with no signature.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("payPassword", password)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "judgePayPassword.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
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
                    // string() reads the body on the OkHttp thread, so only the finished string is
                    // handed to the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The order is fixed: Base64 decode, then AES decrypt, then parse.
                                // A parse error or a missing "code" key lands in the JSONException
                                // branch.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");
                                if (code.equals("0")) {
                                    if (keypad != null) {
                                        keypad.setSuccess(true);
                                    }
                                    if (loadingDialog != null) {
                                        // This method never dismisses the dialog it shows here; it
                                        // stays up until submitTransfer's callbacks dismiss it.
                                        loadingDialog.show();
                                    }
                                } else if (code.equals("-500")) {
                                    if (keypad != null) {
                                        keypad.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (keypad != null) {
                                    keypad.showResult(false, "服务器数据错误");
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
     * 获取服务器的支付密码设置状态
     */
    private void checkPayPasswordExists() {
        // This only asks the server whether a pay password exists. "-500" leads
        // to the set-password prompt and "0" opens the keypad. The loading dialog shown here is
        // dismissed on every outcome.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        final String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";
        // The userId goes in the query string of a request built by HttpUtils.getAsync, not in a
        // form body.
        httpClient.newCall(HttpUtils.getAsync(url + "?userId=" + userId)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    // For a non-2xx status, this dismissal is the only visible effect: no toast
                    // and no keypad.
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
                                    if (keypad != null) {
                                        // The keypad is shown as a fragment under the tag
                                        // "PasswordKeypad" through the support fragment manager.
                                        keypad.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
    
    private void showSetPayPasswordDialog(){
		// A new dialog is built on each call and kept in the field so both button listeners can
		// dismiss that same instance.
		passwordDialog = new ConfirmDialog(this);
		passwordDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
		passwordDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {  
				Intent intent = new Intent(HuoQiBaoZhuanChuActivity.this, SheZhiZhiFuMiMaActivity.class);
				// This screen is not finished, so after setting a password the user returns here
				// and presses confirm again to rerun the check.
				startActivity(intent);
				passwordDialog.dismiss();
			}
		});
		passwordDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
			@Override
			public void onCancel() {
				passwordDialog.dismiss();
			}
		});
		passwordDialog.show();
    }

    /**
     * 提交活期宝转出申请
     */
    private void submitTransfer() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The amount is read once and kept final, so the signed value, the form value and the
        // result-screen extra are the same string.
        final String amount = amountEdit.getText().toString();
        // The TreeMap keeps keys sorted for signing. Only changeMoney and tfbState are in the map;
        // userId and token are passed to the signer separately, and timestamp is not signed.
        Map<String, String> param = new TreeMap<String, String>();
        param.put("changeMoney", amount);
        param.put("tfbState", "tfbOut");
        String sign = SignUtils.signRequest(param, userId, token);
        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("changeMoney", amount)
                .add("tfbState", "tfbOut")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/appTfbIntoOut.do")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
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
                                String msg = jsonObject.getString("message");
                                if (code.equals("0")) { //转出成功
                                	final Intent intent = new Intent(HuoQiBaoZhuanChuActivity.this, ZhiFuResultActivity.class);
                                	intent.putExtra("tag", 9);
                                	intent.putExtra("money", amount);
                                	startActivity(intent);
                                	// Finishing removes this screen, so back from the result
                                	// screen does not return to the filled-in form.
                                	HuoQiBaoZhuanChuActivity.this.finish();
                                } else if (code.equals("-201")) {
                                    // "-201" and every other non-zero code both show the server's
                                    // "message" and leave the user on this screen to retry.
                                    ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, msg);
                                } else {
                                    ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(HuoQiBaoZhuanChuActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
