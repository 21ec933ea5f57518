/*
 * Runs a bank-card recharge: the card details come from the launching Intent and the login data
 * from the "loginInfo" preferences, and a server request fetches the card's limits so the entered
 * amount can be checked. Tapping next starts a chain of async calls, each step starting the next
 * only on code "0". submitDeposit registers the order, checkPayPassword decides between the
 * set-password dialog and the keypad, verifyPayPassword checks the keypad entry, and startFyPay
 * hands the order to the FyPay SDK. The SDK result goes back to the keypad, and its onSuccess
 * opens the result page. The single orderId from onCreate and the shared loading dialog tie these
 * steps together.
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
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fuiou.pay.FyPay;
import com.fuiou.pay.FyPayCallBack;
import com.fuiou.pay.util.MD5UtilString;
import com.mock.alipay.KeypadListener;
import com.mock.alipay.PasswordKeypad;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.IdGenerator;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private LinearLayout bankCardLayout;
    private TextView detailsText;
    private TextView bankNameText;
    private TextView bankNumberText;
    private TextView resumeText;
    private ConfirmDialog passwordDialog;
    private EditText moneyInput;
    private TextView limitHintText;
    private Button nextButton;
    private PasswordKeypad passwordKeypad;

    /**
     * One client serves all four requests made by this screen (limits, deposit, password check,
     * password verify).
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created non-cancelable in initViews, so Back cannot hide it while a request is pending. It
     * is shown by loadBankLimit and submitDeposit, and dismissed by whichever callback ends that
     * step (checkPayPassword closes it after a successful deposit).
     */
    private Dialog loadingDialog;
    private String token;
    private String userId;
    private String phone;
    private String logoUrl;
    private ImageView logoImage;
    private String bankNumber;
    /**
     * Generated once per activity instance. The same id goes to toDeposit.do as mchntOrderId, into
     * the SDK bundle as mchnt_order_id and into the MD5 signature, so all three must carry the
     * same value.
     */
    private String orderId;
    private String resume;
    /**
     * Written only by loadBankLimit after a code "0" reply. If that request fails, returns another
     * code or has not answered yet, it stays 0 and onClick falls back to the 50000 check.
     */
    private int singleLimit; // 单笔限额（万元），为0时按5万元校验

    private String cardId; // 身份证号
    private String trueName; // 真实姓名
    private String bankName; // 银行名称

    /**
     * Appended as the last pipe-separated field of the string hashed in startFyPay.
     */
    private String signSecret = "YOUR_MCHNT_KEY";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Views must be bound before the setText calls and the keypad listener below use them.
        initViews();
        
        // 初始化FyPay SDK
        FyPay.setDev(true); // true表示DEV环境
        // The SDK is switched to its dev mode and initialised before any FyPay.pay call in
        // startFyPay.
        FyPay.init(RechargeActivity.this);
        
        // Missing preference keys yield empty strings, which are then sent as-is in the request
        // forms.
        SharedPreferences sp = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
        userId = sp.getString("userId", "");
        phone = sp.getString("phone", "");
        
        orderId = IdGenerator.generateId();
        
        // 获取传入的数据
        resume = getIntent().getStringExtra("resume");
        cardId = getIntent().getStringExtra("cardId");
        trueName = getIntent().getStringExtra("trueName");
        bankName = getIntent().getStringExtra("bankName");
        
        // 设置银行名称
        bankNameText.setText(bankName);
        // The request is async, so a user who taps next before it answers is checked against the
        // 50000 default.
        loadBankLimit(bankName);
        bankNumber = getIntent().getStringExtra("bankNumber");
        logoUrl = getIntent().getStringExtra("logo");
        // Replaces everything but the last four digits with a fixed mask. For example,
        // "6222021234567890" has prefix "622202123456", which becomes "**** **** **** ", giving
        // "**** **** **** 7890".
        bankNumberText.setText(bankNumber.replace(bankNumber.substring(0,bankNumber.length()-4), "**** **** **** "));
        resumeText.setText(resume);
        
        // 加载银行Logo
        ImageLoader.loadAvatar(this, logoUrl, logoImage);
        
        // 设置密码键盘监听器
        passwordKeypad.setKeypadListener(new KeypadListener() {
            @Override
            public void onCancel() {

            }
            
            // The six digits arrive as a CharSequence and are passed on as a String after a 500 ms
            // delay; the Handler is created here on the UI thread, so run() also executes there.
            @Override
            public void onPasswordComplete(CharSequence password) {
                // 延迟500毫秒后验证支付密码
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyPayPassword(String.valueOf(password));
                    }
                }, 500);
            }
            
            // Opens the change-password screen; this listener does nothing else with the keypad.
            @Override
            public void onForgetPassword() {
                // 忘记密码，跳转到修改支付密码页面
                android.content.Intent intent = new android.content.Intent(RechargeActivity.this, 
                        com.elriza.yhb.ChangeZhiFuActivity.class);
                startActivity(intent);
            }
            
            // Calls finish() after starting ZhiFuResultActivity (tag 3), so Back from the result
            // page does not return to this recharge form.
            @Override
            public void onSuccess() {
                if (passwordKeypad != null) {
                    passwordKeypad.dismiss();
                }
                // 跳转支付结果页面
                android.content.Intent intent = new android.content.Intent(RechargeActivity.this, 
                        com.elriza.yhb.ZhiFuResultActivity.class);
                intent.putExtra("tag", 3);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        bankCardLayout = (LinearLayout) findViewById(R.id.btn_yhk);
        detailsText = (TextView) findViewById(R.id.details);
        moneyInput = (EditText) findViewById(R.id.inputMoney);
        limitHintText = (TextView) findViewById(R.id.txt_hint);
        nextButton = (Button) findViewById(R.id.next);
        // This activity handles clicks for next, back, details and the bank-card row through the
        // switch in onClick.
        nextButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        detailsText.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
        bankNameText = (TextView) findViewById(R.id.bankName);
        bankNumberText = (TextView) findViewById(R.id.bankNum);
        logoImage = (ImageView) findViewById(R.id.ivTag);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Non-cancelable so the Back key cannot dismiss the spinner while a request chain is
        // pending.
        loadingDialog.setCancelable(false);
        // 初始化密码键盘
        passwordKeypad = new PasswordKeypad();
        // The keypad treats the password as complete after six digits, which triggers
        // onPasswordComplete.
        passwordKeypad.setPasswordLength(6); // 6位支付密码
        resumeText = (TextView) findViewById(R.id.resume);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next:
                // Checks run in order (empty, minimum 2, upper limit); each failing check shows a
                // toast and breaks out of the switch without submitting.
                if (moneyInput.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(RechargeActivity.this, "请先输入充值金额");
                    break;
                }
                if (Double.valueOf(moneyInput.getText().toString()) < 2) {
                    ToastUtils.showToast(RechargeActivity.this, "起充金额为2元");
                    break;
                }
                // With singleLimit 0, an input of 60000 is rejected against 50000.
                if (singleLimit == 0 && Double.valueOf(moneyInput.getText().toString()) > 50000) {
                    ToastUtils.showToast(RechargeActivity.this, "单笔上限为5万元");
                    break;
                }
                else if (singleLimit > 0 && Double.valueOf(moneyInput.getText().toString()) > singleLimit * 10000) {
                    ToastUtils.showToast(RechargeActivity.this, "单笔上限为"+(singleLimit)+"万元");
                    break;
                }
                // Reached only after all amount checks pass.
                submitDeposit();
                break;
            case R.id.details:
                startActivity(new android.content.Intent(RechargeActivity.this, com.elriza.yhb.RechargeDetailsActivity.class));
                break;
            case R.id.btn_yhk:
                android.content.Intent intent = new android.content.Intent(this, com.elriza.yhb.BankCardActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    
    // 提交充值请求，成功后检查是否设置了支付密码
    private void submitDeposit() {
        // 显示加载弹窗
        if (loadingDialog != null) {
            // The dialog stays up across the deposit and the password-existence check; only a
            // failure here or the end of checkPayPassword closes it.
            loadingDialog.show();
        }
        
        // TreeMap keeps the keys sorted ("amt" before "mchntOrderId") for SignUtils. Only these
        // two fields are in the map; userId and token are passed to signRequest separately.
        Map<String, String> params = new TreeMap<>();
        params.put("amt", moneyInput.getText().toString());
        params.put("mchntOrderId", orderId);
        String sign = SignUtils.signRequest(params, userId, token);
        // The form repeats the signed fields and adds userId, the sign, and a timestamp in whole
        // seconds.
        FormBody body = new FormBody.Builder()
                .add("amt", moneyInput.getText().toString())
                .add("mchntOrderId", orderId)
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/toDeposit.do")
                .post(body)
                .build();

        // OkHttp runs these callbacks on a background thread, so every view or dialog change is
        // posted through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败后要执行的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(RechargeActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread, because string() does the network
                    // read; decoding and parsing happen on the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 解密返回数据
                                byte[] decodedBase64 = AesUtils.decodeBase64(body);
                                String decryptedData = AesUtils.decrypt(decodedBase64);
                                JSONObject jsonObject = new JSONObject(decryptedData);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // On success the loading dialog is deliberately left open;
                                // checkPayPassword closes it when its own reply arrives.
                                if (code.equals("0")) {
                                    // 下一步：检查是否设置了支付密码
                                    checkPayPassword();
                                } else {
                                    // 关闭加载弹窗
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(RechargeActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // 关闭加载弹窗
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                ToastUtils.showToast(RechargeActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // A non-2xx status only closes the dialog, with no toast.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }
    
    private void checkPayPassword() {
        // Sends a GET with userId as the only query parameter, without the sign or timestamp used
        // by submitDeposit.
        String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";

        Request request = HttpUtils.getAsync(url + "?userId=" + userId);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败后要执行的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(RechargeActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 关闭加载弹窗
                if (loadingDialog != null) {
                    // Dismissed for every response before the status is checked, so neither branch
                    // below touches the dialog.
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 解密返回数据
                                byte[] decodedBase64 = AesUtils.decodeBase64(body);
                                String decryptedData = AesUtils.decrypt(decodedBase64);
                                JSONObject jsonObject = new JSONObject(decryptedData);
                                String code = jsonObject.getString("code");
                                // "-500" means no payment password exists, so the setup dialog is
                                // offered. "0" opens the keypad, and any other code leaves the
                                // screen unchanged.
                                if (code.equals("-500")) {
                                    showSetPasswordDialog();
                                } else if (code.equals("0")) {
                                    if (passwordKeypad != null) {
                                        // The keypad is a fragment shown through the support
                                        // fragment manager under the tag "PasswordKeypad".
                                        passwordKeypad.show(RechargeActivity.this.getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(RechargeActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 验证支付密码
     * @param payPassword 输入的支付密码
     */
    private void verifyPayPassword(String payPassword) {
        // The form carries only userId and the entered password, with no sign or timestamp.
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("payPassword", payPassword)
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "judgePayPassword.do")
                .post(body)
                .build();

        // Every outcome of this request is reported on the keypad through showResult rather than
        // as a toast.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败后要执行的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (passwordKeypad != null) {
                            passwordKeypad.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 解密返回数据
                                byte[] decodedBase64 = AesUtils.decodeBase64(body);
                                String decryptedData = AesUtils.decrypt(decodedBase64);
                                JSONObject jsonObject = new JSONObject(decryptedData);
                                String code = jsonObject.getString("code");
                                // "0" proceeds to the SDK payment, and "-500" reports a wrong
                                // password. Other codes produce no feedback.
                                if (code.equals("0")) {
                                    // 调用富友 SDK 充值
                                    startFyPay();
                                } else if (code.equals("-500")) {
                                    // 验证失败
                                    if (passwordKeypad != null) {
                                        passwordKeypad.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (passwordKeypad != null) {
                                    passwordKeypad.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                } else {
                    // A non-2xx status is reported on the keypad the same way as a connection
                    // failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (passwordKeypad != null) {
                                passwordKeypad.showResult(false, "连接失败，请重新输入");
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 启动富友 SDK 充值
     */
    private void startFyPay() {
        // Converts the yuan amount to fen, the unit the SDK bundle expects: "100" becomes "10000".
        String AMT = String.valueOf(Integer.valueOf(moneyInput.getText().toString()) * 100);
        
        // 计算签名
        String sign = MD5UtilString.MD5Encode("02|2.0|YOUR_MCHNT_CD|" + orderId + "|" + phone + "|" + AMT + "|" + bankNumber + "|http://www.recharge-notify.example/Fy/fuyou/orderBack.do|" + trueName + "|" + cardId + "|0|" + signSecret);
        
        // The MD5 above joins with "|" the type, version, merchant code, order id, phone, amount
        // in fen, card number, notify URL, name, ID number, ID type "0" and the key. These must
        // equal the values put in the bundle below, so changing any bundle value means changing
        // the signed string too.
        String HXBankNo = "YOUR_MCHNT_CD"; // 富友商户号
        
        // 创建 Bundle
        Bundle bundle = new Bundle();
        bundle.putString("mchnt_cd", HXBankNo);
        bundle.putString("mchnt_amt", AMT); // 单位：分
        bundle.putString("mchnt_url", "http://www.recharge-notify.example/Fy/fuyou/orderBack.do");
        bundle.putString("mchnt_bank_number", bankNumber);
        bundle.putString("mchnt_order_id", orderId);
        // ID type "0" matches the same field in the signed string.
        bundle.putString("mchnt_user_idcard_type", "0");
        bundle.putString("mchnt_user_id", phone);
        bundle.putString("mchnt_user_idnu", cardId);
        bundle.putString("mchnt_user_name", trueName);
        bundle.putString("mchnt_sing_key", sign);
        bundle.putString("mchnt_sdk_signtp", "MD5");
        bundle.putString("mchnt_sdk_type", "02"); // 支付类型
        bundle.putString("mchnt_SDK_version", "2.0"); // SDK版本号
        
        // 调用 FyPay SDK 充值
        FyPay.pay(this, bundle, new FyPayCallBack() {
            // Each completion callback shows resultMsg through showResult(false, ...), whatever
            // resultCode holds; success is detected only in onPayBackMessage.
            @Override
            public void onPayComplete(String resultCode, String resultMsg, Bundle bundle) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (passwordKeypad != null) {
                            passwordKeypad.showResult(false, resultMsg);
                        }
                    }
                });
            }
            
            @Override
            public void onPayBackMessage(String xml) {
                // 支付结果回调，解析XML
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Drops the first and last characters, then undoes JavaScript escapes
                            // before dom4j parsing. For example, the input "<a>x<\/a>" wrapped in
                            // one extra character on each side becomes <a>x</a>.
                            String sDocText = StringEscapeUtils.unescapeJavaScript(xml.substring(1, xml.length() - 1));
                            // Children are looked up by name under the root; only RESPONSECODE and
                            // RESPONSEMSG drive the outcome.
                            Element element = DocumentHelper.parseText(sDocText).getRootElement();
                            Element VERSION = element.element("VERSION");
                            Element respCode = element.element("RESPONSECODE");
                            Element respMsg = element.element("RESPONSEMSG");
                            Element MCHNTORDERID = element.element("MCHNTORDERID");
                            Element ORDERID = element.element("ORDERID");
                            Element AMT = element.element("AMT");
                            Element BANKCARD = element.element("BANKCARD");
                            Element REM1 = element.element("REM1");
                            Element REM2 = element.element("REM2");
                            Element REM3 = element.element("REM3");
                            Element SIGNTP = element.element("SIGNTP");
                            Element MCHNTCD = element.element("MCHNTCD");
                            Element SIGN = element.element("SIGN");
                            Element TYPE = element.element("TYPE");
                            Element VER = element.element("VER");
                            
                            // "0000" marks the keypad successful; any other code shows
                            // RESPONSEMSG. The catch below handles parse errors and any other
                            // exception thrown while reading the elements.
                            if (respCode.getText().equals("0000")) {
                                // 支付成功
                                if (passwordKeypad != null) {
                                    passwordKeypad.setSuccess(true);
                                }
                            } else {
                                // 支付失败
                                if (passwordKeypad != null) {
                                    passwordKeypad.showResult(false, respMsg.getText());
                                }
                            }
                        } catch (Exception e) {
                            // 解析失败
                            if (passwordKeypad != null) {
                                passwordKeypad.showResult(false, "服务器数据异常");
                            }
                        }
                    }
                });
            }
        });
    }
    
    
    /**
     * 显示确定/取消对话框
     */
    private void showSetPasswordDialog() {
        // A new dialog is built on each call and kept in the field so its two listeners can
        // dismiss it.
        passwordDialog = new ConfirmDialog(this);
        passwordDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        passwordDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Opens the set-password screen and then closes the dialog; this screen stays
                // underneath.
                Intent intent = new Intent(RechargeActivity.this, SheZhiZhiFuMiMaActivity.class);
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
     * Looks up the per-transaction, daily and monthly limits (in ten-thousand-yuan units) for the
     * card's bank name, and shows them in the amount hint and the hint text.
     */
    private void loadBankLimit(String bankName) {
        // 显示加载弹窗
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        FormBody body = new FormBody.Builder()
            .add("bankName", bankName)
            .build();

        Request request = new Request.Builder()
            .url(ApiConstants.appBaseUrl + "index/bankCardList.do")
            .post(body)
            .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败后要执行的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 关闭加载弹窗
                        if (loadingDialog != null) {
                            // On failure only the dialog closes; singleLimit keeps its default of
                            // 0.
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 关闭加载弹窗
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unlike the other replies on this screen, this body is parsed as
                                // plain JSON without Base64/AES decoding.
                                JSONObject jsonObject = new JSONObject(body);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    JSONObject dataList = result.getJSONObject("dataList");
                                    
                                    // For example, everyPrice 5, everyDay 20 and everyMonth 100
                                    // produce the hint "单笔限额5万元，2元起充。" and
                                    // "该卡单笔限额5万元，单日限额20万元，单月限额100万元".
                                    int everyDay = dataList.getInt("everyDay");
                                    int everyMonth = dataList.getInt("everyMonth");
                                    singleLimit = dataList.getInt("everyPrice");
                                    moneyInput.setHint("单笔限额" + singleLimit + "万元，2元起充。");
                                    
                                    limitHintText.setText(
                                            "该卡单笔限额" + singleLimit + "万元，单日限额" + everyDay + "万元，单月限额" + everyMonth + "万元");
                                    
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
                
            }
        });
    }

}
