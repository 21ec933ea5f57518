/*
 * Lets a logged-in user withdraw from a revenue balance. On creation it reads userId, phone and
 * token from the loginInfo preferences, then fires two signed POSTs. loadProfitBalance fills
 * revenueBalance and reveals the main layout. loadDealCheck fills feeRate, minAmount, pendingFlag,
 * agreementUrl and the arrival date. The amount watcher previews a net figure from those fields as
 * the user types, and the settle button checks the amount against them before a confirm dialog
 * whose confirm action calls submitWithdraw. Every reply is Base64-decoded and AES-decrypted into
 * JSON, then handled on the UI thread.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FenRunTiXianActivity extends PermissionActivity implements View.OnClickListener {
    private EditText amountEdit;
    private RelativeLayout backLayout;
    private Button settleButton;
    private TextView balanceText;
    private TextView resultText;
    private Dialog loadingDialog;
    private LinearLayout mainLayout;
    private TextView tag2Text;
    private TextView tagText;
    private TextView detailText;
    private TextView dateText;
    private String userId;
    private String userName;
    private String token;
    /**
     * Set only by loadDealCheck from result key "002". The watcher subtracts it as a flat amount,
     * not a percentage: an input of 100 with feeRate 2 previews 98.
     */
    private float feeRate;
    /**
     * Set from result key "003". It stays 0 until loadDealCheck succeeds, so before that neither
     * onClick nor the watcher enforces a minimum.
     */
    private int minAmount;
    /**
     * Set by loadProfitBalance, and onClick rejects any amount above it. It is 0 until the first
     * successful balance reply, so until then every positive amount is refused as insufficient.
     */
    private double revenueBalance;
    /**
     * Parsed from result key "001". Any value above 0 makes the watcher echo the raw input instead
     * of applying the minimum and the fee.
     */
    private int pendingFlag;
    /**
     * Taken from result key "004" and null until loadDealCheck succeeds. onClick treats null or
     * blank as data not loaded, which keeps the confirm dialog from opening.
     */
    private String agreementUrl;
    /**
     * One client serves all three requests, so they share its connection pool and dispatcher.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Replaced by a new dialog on each showConfirmDialog call; its listeners dismiss whichever
     * instance is current.
     */
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fen_run_ti_xian);
        initViews();
        // Each value falls back to an empty string when nothing was stored. userName holds the
        // stored phone, which submitWithdraw later sends as userName.
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        userName = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("phone", "");
        token =getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
        // Both requests run at the same time and may finish in either order. The agreementUrl
        // check in onClick covers the case where the deal-check reply has not yet arrived.
        loadProfitBalance();
        loadDealCheck();
    }

    /**
     * Posts userId, a signature and a seconds timestamp to profitWD.do. The signature comes from
     * an empty parameter map plus userId and token, so only those two feed it. Success is judged
     * by the message text, not a code. Only on success is revenueBalance set and the main layout
     * made visible; any other message is dropped with no toast.
     */
    private void loadProfitBalance() {
        TreeMap<String, String> params = new TreeMap<>();
        // The timestamp is in Unix seconds: currentTimeMillis is divided by 1000, so 12345678 ms
        // becomes 12345.
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis()/ 1000L))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/profitWD.do")
                .post(body)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure on a background thread, so the dialog and toast work is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FenRunTiXianActivity.this, "连接失败");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read here, on the callback thread, because reading it does I/O;
                    // only the finished string goes to the UI thread. A non-2xx reply ends at this
                    // point with no toast.
                    String responseResult = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is Base64 text of AES-encrypted JSON, so it must be
                                // decoded before it is decrypted.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseResult)));
                                String message = object.getString("message");
                                if (message.equals("成功")) {
                                    JSONObject returnObject = object.getJSONObject("result");
                                    revenueBalance =returnObject.getDouble("revenueBalance");
                                    balanceText.setText(MoneyFormatter.formatTwoDecimals(revenueBalance,0));
                                    mainLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON lands here, and so does a missing message, result
                                // or revenueBalance key, because the get calls throw instead of
                                // returning a default.
                                ToastUtils.showToast(FenRunTiXianActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance each time the screen comes back to the foreground, such as
        // returning from the withdrawal result screen, so the over-balance check uses a current
        // value. On first start this runs right after the call in onCreate.
        loadProfitBalance();
    }

    /**
     * onCreate calls this before any request, so the callbacks find bound views and loadingDialog
     * exists before loadDealCheck shows it.
     */
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        amountEdit = (EditText) findViewById(R.id.etShen);
        amountEdit.addTextChangedListener(textContentWather);
        settleButton = (Button) findViewById(R.id.jieSuan);
        detailText = (TextView) findViewById(R.id.mingxi);
        detailText.setOnClickListener(this);
        settleButton.setOnClickListener(this);
        // Made non-cancelable so back cannot close it while a request runs; only the request
        // callbacks dismiss it.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.setCancelable(false);
        balanceText = (TextView) findViewById(R.id.yue);
        resultText = (TextView) findViewById(R.id.textView10);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        tag2Text = (TextView) findViewById(R.id.tag2);
        tagText = (TextView) findViewById(R.id.tag);
        dateText = (TextView) findViewById(R.id.date);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.mingxi:
                // Opens the withdrawal detail screen; no extras are passed.
                Intent intent=new Intent(FenRunTiXianActivity.this,TiXianMingXiActivity.class);
                startActivity(intent);
                break;
            // The checks run in order and stop at the first failure. The "." test comes before
            // Double.valueOf because Double.valueOf(".") throws NumberFormatException. Example
            // with minAmount 10 and a balance of 50: "5" gets the minimum message, "60" gets the
            // insufficient-balance message, and "20" reaches the confirm dialog once agreementUrl
            // is loaded.
            case R.id.jieSuan:
                if (amountEdit.getText().toString().equals("")) {
                    ToastUtils.showToast(this, "请输入金额");
                } else if (amountEdit.getText().toString().equals(".") || Double.valueOf(amountEdit.getText().toString()) <= 0) {
                    ToastUtils.showToast(this, "请输入正确金额");
                } else if (Double.valueOf(amountEdit.getText().toString()) < minAmount) {
                    ToastUtils.showToast(this, "起提金额至少为" + minAmount +"元" );
                } else if (Double.valueOf(amountEdit.getText().toString()) > revenueBalance) {
                    ToastUtils.showToast(this, "余额不足" );
                } else if (agreementUrl == null || agreementUrl.trim().length() == 0) {
                    ToastUtils.showToast(this, "页面数据加载失败，请重新进入该页面" );
                } else {
                    // The agreement value becomes the dialog's message. The withdrawal itself is
                    // only sent from the dialog's confirm button.
                    showConfirmDialog(agreementUrl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts type 3 to insertDealCheckCommon.do; the signature covers the type entry plus userId
     * and token. On code "0" it copies the numbered result keys into the fields the watcher and
     * onClick read, and shows the arrival date and fee. Any other code toasts the server message.
     * It opens loadingDialog, and that dialog can be closed by any callback in this class.
     */
    private void loadDealCheck() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // TreeMap keeps its keys sorted, so signRequest receives them in a fixed order.
        Map<String, String> params = new TreeMap<>();
        params.put("type", "3");
        String sign = SignUtils.signRequest(params, userId, token);
        // 构建基础参数体
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("userId", userId);
        bodyBuilder.add("type", "3");
        bodyBuilder.add("sign", sign);
        bodyBuilder.add("timestamp", String.valueOf(System.currentTimeMillis()/ 1000L));


        FormBody body = bodyBuilder.build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/insertDealCheckCommon.do")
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
                        ToastUtils.showToast(FenRunTiXianActivity.this, "连接失败");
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
                                // optString returns an empty string for a missing key instead of
                                // throwing. A reply with no code therefore takes the else branch
                                // and toasts whatever message holds.
                                String code = object.optString("code");
                                String msg = object.optString("message");
                                if (code.equals("0")) {
                                    JSONObject obj = object.optJSONObject("result");
                                    String pendingFlagResult = obj.optString("001");
                                    String feeRateResult = obj.optString("002");
                                    String minAmountResult = obj.optString("003");
                                    agreementUrl = obj.optString("004");
                                    String receivedDateResult = obj.optString("receivedDate");
                                    // The fee string is parsed for the watcher's arithmetic and
                                    // also shown unchanged in tag2Text.
                                    feeRate = Float.parseFloat(feeRateResult);
                                    minAmount = Integer.valueOf(minAmountResult);
                                    pendingFlag = Integer.valueOf(pendingFlagResult);
                                    dateText.setText("*到账时间: " + receivedDateResult);
                                    tagText.setText("100万");
                                    tag2Text.setText(feeRateResult);
                                } else {
                                    ToastUtils.showToast(FenRunTiXianActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FenRunTiXianActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a fresh ConfirmDialog on every call. Confirm sends the withdrawal and then dismisses
     * the dialog; cancel only dismisses it and leaves the entered amount as it is.
     */
    private void showConfirmDialog(String message) {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage(message);
        confirmDialog.setPositiveButton("继续提现", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitWithdraw();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setNegativeButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Posts money, userName, type 1, userId, a signature and a timestamp to getSettlement.do.
     * Money is read again from the EditText here, so it is the text at confirm time; onClick
     * checked that text when the dialog opened. On code "0" it toasts the message and opens
     * ZhiFuResultActivity with tag 2. This activity stays on the stack, so onResume refreshes the
     * balance on return.
     */
    private void submitWithdraw() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The signed map holds money, userName and type. userId and token go to signRequest as
        // separate arguments, and the timestamp is added to the form without being signed.
        Map<String, String> params = new TreeMap<>();
        params.put("money", amountEdit.getText().toString());
        params.put("userName", userName);
        params.put("type", "1");
        String sign = SignUtils.signRequest(params, userId, token);
        // 构建基础参数体
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("userId", userId);
        bodyBuilder.add("money", amountEdit.getText().toString());
        bodyBuilder.add("userName", userName);
        bodyBuilder.add("type",  "1");
        bodyBuilder.add("sign", sign);
        bodyBuilder.add("timestamp", String.valueOf(System.currentTimeMillis()/ 1000L));

        FormBody body = bodyBuilder.build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getSettlement.do")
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
                        ToastUtils.showToast(FenRunTiXianActivity.this, "连接失败");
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
                                // getString throws if code or message is missing, and the catch
                                // turns that into the data-error toast.
                                String code = object.getString("code");
                                String msg = object.getString("message");
                                if (code.equals("0")) {
                                    ToastUtils.showToast(FenRunTiXianActivity.this, msg);
                                    Intent intent = new Intent(FenRunTiXianActivity.this, ZhiFuResultActivity.class);
                                    intent.putExtra("tag", 2);
                                    startActivity(intent);
                                } else {
                                    ToastUtils.showToast(FenRunTiXianActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FenRunTiXianActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Recomputes the preview in resultText on every keystroke, using pendingFlag, minAmount and
     * feeRate as loadDealCheck last set them. Empty input shows 0元 and a lone "." shows the
     * illegal-character message. With pendingFlag 0, minAmount 10 and feeRate 2, "5" shows the
     * minimum message and "100" shows the formatted 98 followed by 元.
     */
    private TextWatcher textContentWather=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length()!=0) {
                if (s.toString().equals(".")) {
                    resultText.setText("不要输入非法字符");
                } else {
                    if (isValidAmount(s.toString())) {
                        if (pendingFlag  > 0) {
                            resultText.setText(s.toString());
                        } else  {
                            // The comparison is by subtraction, so an amount exactly equal to
                            // minAmount goes on to the fee branch.
                            if (Double.valueOf(s.toString()) - minAmount < 0) {
                                resultText.setText("起提金额至少为" + minAmount + "元" );
                            } else {
                                double total= Double.valueOf(s.toString()) - feeRate;
                                resultText.setText(MoneyFormatter.formatTwoDecimals(total,0) + "元");
                            }
                        }
                    } else {
                        resultText.setText("不要输入非法字符");
                    }
                }
            } else {
                resultText.setText("0元");
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Always accepts the input; the pattern result does not change the outcome.
    public boolean isValidAmount(String s) {
        Pattern pattern=Pattern.compile("([1-9]+[0-9]*|0)(\\\\.[\\\\d]+)?");
        Matcher matcher=pattern.matcher(s);
        if (matcher.matches()) {
            return true;
        }
        return true;
    }
}
