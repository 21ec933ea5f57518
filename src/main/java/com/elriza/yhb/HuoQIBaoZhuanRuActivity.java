/*
 * Moves an entered amount from the user's cached balance into the account through a
 * password-protected flow. Confirm first validates the amount against the balance stored in the
 * "loginInfo" preferences, then asks the server whether a pay password exists. Depending on the
 * answer it either offers to set one or opens a six-digit keypad. The entered password is checked
 * by the server; the keypad listener's onSuccess then sends a signed transfer request. On success
 * the cached balance is reduced, the result page opens and this screen finishes. Every response
 * body is Base64-decoded and AES-decrypted before its JSON is read.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * 活期宝转入页面
 */

public class HuoQIBaoZhuanRuActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private Button confirmButton;

    private EditText moneyInput;
    private TextView userMoneyView;
    private Dialog loadingDialog;
    private ConfirmDialog dialog;

    /**
     * Holds the login data read in onCreate. The editor writes the reduced balance back after a
     * successful transfer.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private String userId;
    private String token;
    /**
     * Balance string read once in onCreate. It bounds the entered amount and is the base for the
     * new cached balance; it is not refreshed after later changes.
     */
    private String userMoney;

    private PasswordKeypad keypad;
    /**
     * One client shared by the password check, password verification and transfer requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huo_qibao_zhuan_ru);
        initViews();

        // Read after initViews, so the views exist before the balance is written into
        // userMoneyView.
        prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = prefs.getString("userId", "");
        token = prefs.getString("token", "");
        userMoney = prefs.getString("userMoney", "");
        prefsEditor = prefs.edit();

        userMoneyView.setText(MoneyFormatter.formatTwoDecimals(userMoney, 0));

        keypad.setKeypadListener(new KeypadListener() {
            @Override
            public void onForgetPassword() {
                Intent intent = new Intent(HuoQIBaoZhuanRuActivity.this, ChangeZhiFuActivity.class);
                startActivity(intent);
            }

            @Override
            public void onPasswordComplete(CharSequence password) {
                // The server check starts 500 ms after the sixth digit is entered, using the
                // entered digits as a string.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyPayPassword(String.valueOf(password));
                    }
                }, 500);
            }

            @Override
            public void onSuccess() {
                // The keypad is reset before the transfer starts. The transfer reads the amount
                // from the input field at that moment.
                if (keypad != null) {
                    keypad.reset();
                }
                transferIn();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        moneyInput = (EditText) findViewById(R.id.etMoney);
        userMoneyView = (TextView) findViewById(R.id.userMoney);

        loadingDialog = DialogUtil.createDialog(this, "加载中");
        loadingDialog.setCancelable(false);

        // A password counts as complete after six digits.
        keypad = new PasswordKeypad();
        keypad.setPasswordLength(6);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.confirm:
                // Checks run in this order: empty input, unparsable input, amount not above zero,
                // then amount above the balance. For example, with a balance of "100", entering
                // "150" shows the insufficient-funds toast. An empty or unparsable cached balance
                // also throws NumberFormatException and shows the invalid-amount toast.
                if (moneyInput.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "请先输入购买金额");
                    return;
                }
                try {
                    if (Double.valueOf(moneyInput.getText().toString()) <= 0) {
                        ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "请输入正确的金额");
                        return;
                    }
                    if (Double.valueOf(moneyInput.getText().toString()) > Double.valueOf(userMoney)) {
                        ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "可转入金额不足");
                        return;
                    }
                } catch (NumberFormatException e) {
                    ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "请输入正确的金额");
                    return;
                }
                // The server is contacted only after the amount has passed every check above.
                checkPayPasswordExists();
                break;
        }
    }

    /**
     * Posts the userId and the entered password as a form. After decryption, code "0" marks the
     * keypad successful and shows the loading dialog. Code "-500" shows the wrong-password
     * message. Other codes leave the keypad unchanged. Network or HTTP failures ask the user to
     * re-enter the password.
     */
    private void verifyPayPassword(String password) {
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
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String responseData = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String decrypted = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject jsonObject = new JSONObject(decrypted);
                                String code = jsonObject.getString("code");

                                // The loading dialog stays up until transferIn's callback
                                // dismisses it.
                                if (code.equals("0")) {
                                     if (keypad != null) {
                                                                               keypad.setSuccess(true);
                                                                           }
                                                                           if (loadingDialog != null) {
                                                                               loadingDialog.show();
                                                                           }
                                                                       } else if (code.equals("-500")) {
                                                                           if (keypad != null) {
                                     keypad.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (keypad != null) {
                                    keypad.showResult(false, "服务器数据异常");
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
     * Sends userId as a query parameter in a GET request. Code "-500" leads to the set-password
     * prompt, and "0" shows the keypad. Other codes, and non-2xx responses, only dismiss the
     * loading dialog without any message.
     */
    private void checkPayPasswordExists() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";

        okhttp3.Request request = HttpUtils.getAsync(url + "?userId=" + userId);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Dismissed before the status check, so a non-2xx response also clears the
                // spinner.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String responseData = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String decrypted = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject jsonObject = new JSONObject(decrypted);
                                String code = jsonObject.getString("code");

                                if (code.equals("-500")) {
                                    showSetPasswordDialog();
                                } else if (code.equals("0")) {
                                    if (keypad != null) {
                                        keypad.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The field is reassigned on every call, and both buttons dismiss the dialog through it.
     * Confirming opens the pay-password setup screen.
     */
    private void showSetPasswordDialog() {
        dialog = new ConfirmDialog(HuoQIBaoZhuanRuActivity.this);
        dialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        dialog.setConfirmButton("立即设置",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(HuoQIBaoZhuanRuActivity.this, SheZhiZhiFuMiMaActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        dialog.setCancelButton("取消",
                new ConfirmDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * The signed entries go into a TreeMap, so SignUtils receives them in key order together with
     * userId and token. The form posts userId, the same two values, the signature, and the current
     * Unix time in seconds.
     */
    private void transferIn() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        Map<String, String> params = new TreeMap<>();
        // The raw field text is used both here and in the form, so the signed amount and the
        // posted amount are the same string.
        params.put("changeMoney", moneyInput.getText().toString());
        params.put("tfbState", "tfbInto");

        String sign = SignUtils.signRequest(params, userId, token);

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("changeMoney", moneyInput.getText().toString())
                .add("tfbState", "tfbInto")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/appTfbIntoOut.do")
                .post(formBody)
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
                        ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String responseData = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String decrypted = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject jsonObject = new JSONObject(decrypted);
                                String code = jsonObject.getString("code");
                                // A missing message makes getString throw, so the
                                // server-data-error toast is shown instead.
                                String message = jsonObject.getString("message");

                                if (code.equals("0")) {
                                     // New cached balance = old balance minus amount, e.g. "100"
                                     // minus 30.5 is stored as "69.5". commit writes it
                                     // synchronously before the result page opens.
                                     double money = Double.valueOf(moneyInput.getText().toString());
                                                                       prefsEditor.putString("userMoney", "" + (Double.valueOf(userMoney) - money));
                                                                       prefsEditor.commit();

                                    // 跳转到结果页
                                                                       Intent intent = new Intent(HuoQIBaoZhuanRuActivity.this, HuoqibaoResultActivity.class);
                                                                       // The result page receives the amount exactly as
                                                                       // typed.
                                                                       intent.putExtra("money", moneyInput.getText().toString());
                                                                       startActivity(intent);

                                                                       // Finishing removes this form, so going back does
                                                                       // not return to an already submitted transfer.
                                                                       finish();
                                } else {
                                    ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(HuoQIBaoZhuanRuActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
