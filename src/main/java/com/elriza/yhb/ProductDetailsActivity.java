/*
 * Shows one financial product's details and routes the user toward buying it. onCreate reads login
 * info and intent extras, then starts two concurrent OkHttp requests: one fills the amount, rate,
 * period and limit views, the other fills the bottom description text. The buy button checks that
 * details loaded, the login flag, the remaining amount and a start-time gate, then goes either
 * through a redeem-code popup and redeemCode, or through checkBankCard followed by
 * checkNewUserPurchase. Both successful ends open NewBuyDetailActivity with the same extras.
 * Response bodies are read on the OkHttp callback thread and parsed on the UI thread through
 * runOnUiThread, and one popupWindow field is shared by the calculator and redeem popups.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品详情界面
 */
public class ProductDetailsActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout calculatorLayout;
    private RelativeLayout backLayout;
    private TextView grabButton;
    private TextView sumMoneyText;
    private TextView rateText;
    private TextView remainText;
    private LinearLayout mainLayout;
    private LinearLayout guaranteeLayout;
    private LinearLayout rateLayout;
    private TextView periodText;
    private TextView minBuyText;
    private TextView exitWayText;
    private TextView resumeText;
    private LinearLayout resumeLayout;
    private TextView buyRuleText;
    private TextView limitText;
    private TextView titleText;
    /**
     * Created once in initViews. It is shown by loadProductDetail, checkBankCard and the redeem
     * confirm button, and dismissed by whichever callback ends that request chain, and also in
     * onStop and onDestroy.
     */
    private Dialog loadingDialog;
    /**
     * Holds whichever popup was built last, calculator or redeem. Both show methods build a new
     * one only when this is null or not showing, so at most one of the two is on screen, and
     * onBackPressed closes it before leaving the screen.
     */
    private PopupWindow popupWindow;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private ConfirmDialog bankDialog;

    /**
     * Product id from the FPid extra. It is sent with the detail and redeem requests and passed on
     * to the buy, safety and purchase-record screens.
     */
    private int fpid = 0;
    /**
     * Filled from the detail response and used only as an extra for ProResumeActivity.
     */
    private double maxDraw = 0;
    private double startMoney = 0;
    /**
     * Annual rate in percent: the rate label appends "%" to it, and the calculator divides it by
     * 100 before applying it per day.
     */
    private double yearRate = 0;
    /**
     * Server's time field from the detail response. It stays "" until the detail loads, so onClick
     * uses it together with productState to tell whether the data arrived.
     */
    private String time = "";
    /**
     * Period in days, read from the maxDate key. It drives the period and exit labels, the
     * calculator and the maxDay extra.
     */
    private int maxDay;
    private String userId;
    private String token;
    /**
     * Shown as the purchase limit only when productState is 3; otherwise the limit label reads
     * unrestricted.
     */
    private double newMaxMoney;
    /**
     * Remaining amount. A value of zero or below makes the buy button show the sold-out toast
     * instead of continuing.
     */
    private double leftMoney;
    private double productMaxMoney;
    private ConfirmDialog loginDialog;
    /**
     * Bottom description text. It stays null until loadBottomText succeeds and is forwarded to
     * NewBuyDetailActivity as it is.
     */
    private String resume;
    /**
     * When 0, buying requires a redeem code through showRedeemPopup. Any other value goes through
     * the bank card check instead.
     */
    private int changeState;
    /**
     * -1 means no detail has been parsed yet. A successful response overwrites it with
     * FProductsState, or with 0 when that key is missing, since optInt defaults to 0.
     */
    private int productState = -1;
    /**
     * When 1, onClick blocks buying while startTime is still later than the server time.
     */
    private int isSkill;
    private String startTime;
    private String endTime;

    /**
     * These values come from intent extras. They are forwarded unchanged to NewBuyDetailActivity,
     * except type, which is remapped there.
     */
    private String proName;
    private String actName;
    private int actId;
    private double actMon;
    private int day;
    private int rule;
    private int type;
    private double exeRate;
    /**
     * One client is shared by all five requests this screen makes.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        // Must run first: titleText is set just below, and loadProductDetail shows loadingDialog
        // only if initViews has already created it.
        initViews();

        // userId and token are read only when logged in. Otherwise both stay null, the detail
        // request sends an empty userId, and buying shows the login prompt.
        if (App.isLogin) {
            userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
            token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        }
        // Missing extras fall back to null for strings and 0 for numbers. A missing FPid therefore
        // requests the detail for id 0.
        actName = getIntent().getStringExtra("actName");
        proName = getIntent().getStringExtra("proName");
        fpid = getIntent().getIntExtra("FPid", 0);
        actId = getIntent().getIntExtra("actId", 0);
        day = getIntent().getIntExtra("day", 0);
        actMon = getIntent().getDoubleExtra("actMon", 0);
        rule = getIntent().getIntExtra("rule", 0);
        type = getIntent().getIntExtra("type", 0);
        exeRate = getIntent().getDoubleExtra("exeRate", 0);

        titleText.setText(proName);
        // The two requests run in parallel and may finish in either order. Neither depends on the
        // other, since each writes its own fields and views.
        loadProductDetail();
        loadBottomText();
    }

    /**
     * 获取产品底部说明文字
     */
    private void loadBottomText() {
        // Plain GET with no userId or sign. Its body is parsed as JSON directly, unlike the POST
        // responses, which go through AesUtils first.
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "index/contentDetail.do").get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resumeText.setText("账户安全由银行和保理公司共同保障");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response changes nothing, so resumeText keeps its layout text and
                // resume stays null.
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String resultCode = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // Only code "0" shows bottomWord. Any other code, a JSON error or
                                // a network failure all show the same fixed guarantee sentence.
                                if (resultCode.equals("0")) {
                                    JSONObject object = jsonObject.optJSONObject("result");
                                    resume = object.optString("bottomWord");
                                    String title = object.optString("title");
                                    resumeText.setText(resume);
                                } else {
                                    resumeText.setText("账户安全由银行和保理公司共同保障");
                                }
                            } catch (JSONException e) {
                                resumeText.setText("账户安全由银行和保理公司共同保障");
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * 产品详情请求
     */
    private void loadProductDetail() {
        if (loadingDialog != null){
            loadingDialog.show();
        }
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("FPid", fpid + "");
        // A logged-out user has null userId, so an empty string is sent and the server gets the
        // parameter either way.
        requestMap.put("userId", userId != null ? userId : "");
        String url = UrlBuilder.buildUrl(requestMap, "index/financialProductDetail.do");
        client.newCall(HttpUtils.getAsync(url)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(ProductDetailsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the status check, so it closes on every response,
                // including non-2xx ones that leave the screen empty.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String resultCode = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                // Only code "0" fills the fields. On any other code the server
                                // message is toasted and productState keeps -1, so the buy button
                                // later shows the not-loaded toast.
                                if (resultCode.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    time = result.optString("time");
                                    String yitoulv = result.optString("yitoulv");
                                    int FPid = result.optInt("FPid");
                                    // optDouble yields NaN and optInt yields 0 when a key is
                                    // absent, so a missing field shows up in the labels rather
                                    // than throwing.
                                    productMaxMoney = result.optDouble("productMaxMoney");
                                    maxDay = result.optInt("maxDate");
                                    maxDraw = result.optDouble("maxDraw");
                                    startMoney = result.optDouble("startMoney");
                                    newMaxMoney = result.optDouble("newMaxMoney");
                                    isSkill = result.optInt("isSkill");
                                    changeState = result.optInt("changeState");
                                    productState = result.optInt("FProductsState");
                                    startTime = result.optString("startTime");
                                    endTime = result.optString("endTime");
                                    yearRate = result.optDouble("yearRates");
                                    leftMoney = result.optDouble("leftMoney");
                                    // Example: productState 3 with newMaxMoney 5000 sets "限购"
                                    // followed by 5000 formatted by MoneyFormatter and then "元".
                                    // Every other state shows no limit.
                                    if (productState == 3) {
                                        limitText.setText("限购" + MoneyFormatter.formatTwoDecimals(newMaxMoney, 0) + "元");
                                    } else {
                                        limitText.setText("无限制");
                                    }
                                    MoneyFormatter.setAmountText(productMaxMoney,sumMoneyText,null);
                                    MoneyFormatter.setAmountText(leftMoney,remainText,null);
                                    minBuyText.setText(MoneyFormatter.formatTwoDecimals(startMoney, 0) + "元");
                                    periodText.setText("周期"+maxDay+"天");
                                    periodText.setVisibility(View.VISIBLE);
                                    rateText.setText(MoneyFormatter.formatTwoDecimals(yearRate, 1) + "%");
                                    exitWayText.setText("到期退出（"+maxDay+"天合约到期后退出）");
                                    // The main layout is revealed only here, so the screen stays
                                    // blank until a successful parse.
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(ProductDetailsActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ProductDetailsActivity.this, "服务器数据异常");
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * 判断是否能购买新手产品
     */
    private void checkNewUserPurchase() {
        // The map is empty, so signRequest receives no request parameters beyond userId and token.
        // The timestamp is added to the form but is not part of the map.
        TreeMap<String, String> map = new TreeMap<String, String>();
        // Only reached from checkBankCard, whose loadingDialog is still showing, so this method
        // doesn't show it again. Its callbacks are the ones that dismiss it.
        String sign = SignUtils.signRequest(map, userId, token);
        FormBody.Builder param = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        FormBody body = param.build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "/revenue/isBuyNewProduct.do").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ProductDetailsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is passed to AesUtils.decodeBase64 and the result to
                                // AesUtils.decrypt, and only the resulting text is parsed as JSON.
                                String plainText = AesUtils.decrypt(AesUtils.decodeBase64(result));
                                JSONObject obj = new JSONObject(plainText);
                                String errCode = obj.getString("code");
                                // A code other than "0" ends the chain with no toast and no
                                // navigation; the loading dialog was already dismissed above.
                                if (errCode.equals("0")) {
                                    String isBuy = obj.getJSONObject("result").getString("isBuy");
                                    // Blocked only when both conditions hold. For example, isBuy
                                    // "1" with productState 2 still proceeds to the buy screen,
                                    // and so does isBuy "0" with productState 3.
                                    if (isBuy.equals("1") && productState == 3) {
                                        ToastUtils.showToast(ProductDetailsActivity.this, "该产品只特供给新手用户哟~");
                                    } else {
                                        Intent intent = new Intent(ProductDetailsActivity.this, NewBuyDetailActivity.class);
                                        intent.putExtra("FPid", fpid);
                                        intent.putExtra("leftMoney", leftMoney);
                                        intent.putExtra("rate", yearRate);
                                        intent.putExtra("start", startMoney);
                                        intent.putExtra("maxDay", maxDay);
                                        intent.putExtra("resume",resume);
                                        intent.putExtra("proName", proName);
                                        intent.putExtra("actName", actName);
                                        intent.putExtra("actId", actId);
                                        intent.putExtra("actMon", actMon);
                                        intent.putExtra("day", day);
                                        intent.putExtra("exeRate", exeRate);
                                        intent.putExtra("rule", rule);
                                        // The incoming type is remapped as 1→4, 2→1, 3→2, 4→3. Any
                                        // other value, including the default 0, adds no type extra
                                        // at all.
                                        if (type == 1) {
                                            intent.putExtra("type", 4);
                                        } else if (type == 2) {
                                            intent.putExtra("type", 1);
                                        } else if (type == 3) {
                                            intent.putExtra("type", 2);
                                        } else if (type == 4) {
                                            intent.putExtra("type", 3);
                                        }
                                        startActivity(intent);
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ProductDetailsActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * 判断用户是否绑定银行卡
     */
    private void checkBankCard() {
        // Starts the bank-card then new-user chain. The dialog stays up across both requests when
        // the user has at least one card.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        TreeMap<String, String> map = new TreeMap<String, String>();
        // As in checkNewUserPurchase, the map is empty and the timestamp is in seconds
        // (milliseconds / 1000).
        String sign = SignUtils.signRequest(map, userId, token);
        FormBody.Builder param = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        FormBody body = param.build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/getBank.do").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ProductDetailsActivity.this, "连接失败");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String plainText = AesUtils.decrypt(AesUtils.decodeBase64(result));
                                JSONObject obj = new JSONObject(plainText);
                                String message = obj.optString("message");
                                // Success is decided by the message text "成功", not by the code
                                // field. Any other message is toasted as the server sent it.
                                if (message.equals("成功")) {
                                    JSONArray dataList = obj.optJSONObject("result").optJSONArray("dataList");
                                    //银行卡列表
                                    if (dataList.length() == 0) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        bankDialog = new ConfirmDialog(ProductDetailsActivity.this);
                                        bankDialog.setMessage("您还没有绑定银行卡，是否立即绑定银行卡？");
                                        bankDialog.setPositiveButton("立即绑卡", new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                Intent intent = new Intent(ProductDetailsActivity.this, AddBankActivity.class);
                                                intent.putExtra("size", 0);
                                                startActivity(intent);
                                                if (bankDialog != null) {
                                                    bankDialog.dismiss();
                                                }
                                            }
                                        });
                                        bankDialog.setNegativeButton("等等再说", new ConfirmDialog.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                if (bankDialog != null) {
                                                    bankDialog.dismiss();
                                                }
                                            }
                                        });
                                        // bankDialog was just assigned, so this check always
                                        // passes here.
                                        if (bankDialog != null) {
                                            bankDialog.show();
                                        }
                                    } else {
                                        checkNewUserPurchase();
                                    }
                                } else {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(ProductDetailsActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                ToastUtils.showToast(ProductDetailsActivity.this, "服务器数据异常");
                            }

                        }
                    });

                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Binds every view and click listener used by the rest of the class, so it must run before any
     * request whose callback writes to these views.
     */
    private void initViews() {
        calculatorLayout = (RelativeLayout) findViewById(R.id.calculator);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        periodText = (TextView) findViewById(R.id.zq);
        grabButton = (TextView) findViewById(R.id.txt_qianggou);
        sumMoneyText = (TextView) findViewById(R.id.sumMoney);
        rateText = (TextView) findViewById(R.id.rate);
        remainText = (TextView) findViewById(R.id.shengyu);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        guaranteeLayout = (LinearLayout) findViewById(R.id.baozhang);
        rateLayout = (LinearLayout) findViewById(R.id.jilv);
        resumeLayout = (LinearLayout) findViewById(R.id.proResume);
        minBuyText = (TextView) findViewById(R.id.qtj);
        exitWayText = (TextView) findViewById(R.id.wayTwo);
        resumeText = (TextView) findViewById(R.id.resume);
        buyRuleText = (TextView) findViewById(R.id.buyRule);
        limitText = (TextView) findViewById(R.id.xiangou);
        titleText = (TextView) findViewById(R.id.title);
        resumeLayout.setOnClickListener(this);
        calculatorLayout.setOnClickListener(this);
        grabButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        guaranteeLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Not cancelable, so the back key cannot close it while a request is running; only code
        // dismisses it.
        loadingDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.txt_qianggou: //抢购
                // Both values still hold their defaults (-1 and "") until loadProductDetail parses
                // a code-0 response, so this tells whether the detail arrived.
                if (productState != -1 && time.trim().length() != 0) {
                    // Seconds from the server time to startTime, positive when the start is still
                    // ahead. Example: time 10:00:00 and startTime 10:05:00 on the same date give
                    // 300, so with isSkill 1 the start-time toast appears.
                    long l = getSecondsBetween(time, startTime);
                    // When App.isLogin is false the user gets the login prompt. The same flag
                    // decides whether userId and token were read in onCreate.
                    if (App.isLogin) {
                        // Checked only after login, so a logged-out user sees the login prompt
                        // even for a sold-out product.
                        if (leftMoney <= 0) {
                            ToastUtils.showToast(ProductDetailsActivity.this, "该产品已售罄");
                        } else {
                            if (isSkill==1&&l > 0) {
                                ToastUtils.showToast(ProductDetailsActivity.this, "抢购时间为：" + startTime);
                            } else {
                                if (changeState == 0) {//输入兑换码后购买
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // The keyboard is hidden before the redeem popup opens, which
                                    // has its own EditText.
                                    imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
                                    showRedeemPopup();
                                } else {//检查银行卡后购买
                                    checkBankCard();
                                }
                            }
                        }
                    } else {
                        showLoginDialog();
                    }
                } else {
                    ToastUtils.showToast(ProductDetailsActivity.this, "当前页面数据未加载成功，请重新打开该页面再试");
                }

                break;

            case R.id.proResume://产品介绍
                // The intro screen gets the period, rate and maxDraw, but not the product id.
                Intent resume = new Intent(this, ProResumeActivity.class);
                resume.putExtra("day", maxDay);
                resume.putExtra("rate", yearRate);
                resume.putExtra("maxDraw", maxDraw);
                startActivity(resume);
                break;
            case R.id.baozhang://安全保障
                Intent baozhang = new Intent(this, AnQuanBaoZhangActivity.class);
                // Unlike the buy screen, these two screens receive fpid as a String under the
                // lowercase key "fpid".
                baozhang.putExtra("fpid", fpid + "");
                startActivity(baozhang);
                break;
            case R.id.jilv://购买记录
                Intent jilv = new Intent(this, GouMaiJiLuActivity.class);
                jilv.putExtra("fpid", fpid + "");
                startActivity(jilv);
                break;
            case R.id.calculator: //计算器
                showCalculator();
                break;
        }
    }

    /**
     * 计算两个时间相差的秒数，解析失败时返回0
     */
    private long getSecondsBetween(String startDate, String endDate) {
        // The pattern needs both date and time parts. Strings written with slashes are converted
        // to dashes first so they parse with the same pattern.
        String format = "yyyy-MM-dd HH:mm:ss";
        if (startDate == null ||startDate.equals("") || endDate == null|| endDate.equals("")) {
            // Null or empty input returns 0, which onClick treats as already started.
            return 0;
        }
        if (startDate.contains("/")) {
            startDate = startDate.replaceAll("/", "-");
        }
        if (endDate.contains("/")) {
            endDate = endDate.replaceAll("/", "-");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long d1 = 0;
        long d2 = 0;
        try {
            d1 = sdf.parse(startDate).getTime();
            d2 = sdf.parse(endDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // Parse failure also returns 0, with the same effect as empty input.
            return 0;
        }
        // Millisecond difference divided by 1000 with integer division, e.g. 2500 ms gives 2 and
        // -2500 ms gives -2.
        return (d2 - d1) / 1000;
    }

    /**
     * 显示计算器页面
     */
    private void showCalculator() {
        // Builds a fresh popup each time it opens, so the input field starts empty and the period
        // text reflects the current maxDay.
        if (popupWindow == null || !popupWindow.isShowing()) {
            final View view = LayoutInflater.from(this).inflate(R.layout.calculator_pop, null);
            // -1 for width and height makes the popup full screen. Focusable true lets the
            // EditText inside receive input.
            popupWindow = new PopupWindow(view, -1, -1, true);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);
            final TextView dateText = (TextView) view.findViewById(R.id.date);
            final LinearLayout calButton = (LinearLayout) view.findViewById(R.id.jisuan);
            LinearLayout miss = (LinearLayout) view.findViewById(R.id.miss);
            miss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    popupWindow.dismiss();
                }
            });
            // The calculate button only hides the keyboard, because results are already updated on
            // every keystroke by the TextWatcher below.
            calButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });
            final EditText inputMoney = (EditText) view.findViewById(R.id.inputMoney);
            final TextView money = (TextView) view.findViewById(R.id.shouyi);
            final TextView bk = (TextView) view.findViewById(R.id.bkShouyi);
            dateText.setText(maxDay+"");
            inputMoney.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (!s.toString().equals("")) {
                        try {
                            // Income equals amount × yearRate/100/365 × maxDay. For example, 10000
                            // at 7.2 over 30 days gives about 59.178, which is formatted through
                            // MoneyFormatter before "元" is appended.
                            double ml = Double.valueOf(inputMoney.getText().toString()) * (yearRate / 100 / 365 * maxDay);
                            money.setText(MoneyFormatter.formatTwoDecimals(MoneyFormatter.formatNumber(ml), 0) + "元");
                            // 银行收益按年化0.3%的日利率计算
                            double m2 = Double.valueOf(inputMoney.getText().toString()) * (8.219178082191782e-06 * maxDay);
                            bk.setText(MoneyFormatter.formatTwoDecimals(MoneyFormatter.formatNumber(m2), 0) + "元");
                        } catch (NumberFormatException e) {
                            money.setText("0.00元");
                            bk.setText("0.00元");
                        }
                    } else {
                        money.setText("0.00元");
                        bk.setText("0.00元");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            View rootView = LayoutInflater.from(this).inflate(R.layout.activity_product_details, null);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 显示兑换界面
     */
    private void showRedeemPopup() {
        // Opened only when changeState is 0. The user must enter a code here before redeemCode
        // runs.
        if (popupWindow == null || !popupWindow.isShowing()) {
            final View view = LayoutInflater.from(this).inflate(R.layout.pop_duihuan_po, null);
            popupWindow = new PopupWindow(view, -1, -1, true);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ImageView close = (ImageView) view.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    popupWindow.dismiss();
                }
            });
            final EditText code = (EditText) view.findViewById(R.id.code);
            TextView confirm = (TextView) view.findViewById(R.id.confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty code is rejected locally and the popup stays open.
                    if (code.getText().toString().equals("")) {
                        ToastUtils.showToast(ProductDetailsActivity.this, "请先输入兑换码");
                    } else {
                        if (loadingDialog != null)
                            loadingDialog.show();
                        // The request is started and the popup closed right away. Success or
                        // failure is reported later by redeemCode's callbacks through the loading
                        // dialog and a toast.
                        redeemCode(code.getText().toString());
                        popupWindow.dismiss();
                    }
                }
            });
            View rootView = LayoutInflater.from(this).inflate(R.layout.activity_product_details, null);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 验证兑换码
     */
    private void redeemCode(String redeemCode) {
        // The signed map holds fpid and redeemCode with the same values as the form fields. userId
        // and timestamp appear only in the form.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("fpid", fpid + "");
        map.put("redeemCode", redeemCode);
        String sign = SignUtils.signRequest(map, userId, token);
        FormBody.Builder param = new FormBody.Builder()
                .add("userId", userId)
                .add("fpid", String.valueOf(fpid))
                .add("redeemCode", redeemCode)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        FormBody body = param.build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "/product/redeemCode.do").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(ProductDetailsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed on every response, before the status check, since the confirm button
                // showed it before calling this method.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Decoded and decrypted the same way as the bank and new-user
                                // responses before JSON parsing.
                                String plainText = AesUtils.decrypt(AesUtils.decodeBase64(result));
                                JSONObject obj = new JSONObject(plainText);
                                String errCode = obj.optString("code");
                                String message = obj.optString("message");
                                // Code "0" opens the buy screen with the same extras and the same
                                // type remapping as checkNewUserPurchase. Any other code toasts
                                // the server message.
                                if (errCode.equals("0")) {
                                    Intent intent = new Intent(ProductDetailsActivity.this, NewBuyDetailActivity.class);
                                    intent.putExtra("FPid", fpid);
                                    intent.putExtra("leftMoney", leftMoney);
                                    intent.putExtra("rate", yearRate);
                                    intent.putExtra("start", startMoney);
                                    intent.putExtra("maxDay", maxDay);
                                    intent.putExtra("resume", resume);
                                    intent.putExtra("proName", proName);
                                    intent.putExtra("actName", actName);
                                    intent.putExtra("actId", actId);
                                    intent.putExtra("actMon", actMon);
                                    intent.putExtra("day", day);
                                    intent.putExtra("exeRate", exeRate);
                                    intent.putExtra("rule", rule);
                                    if (type == 1) {
                                        intent.putExtra("type", 4);
                                    } else if (type == 2) {
                                        intent.putExtra("type", 1);
                                    } else if (type == 3) {
                                        intent.putExtra("type", 2);
                                    } else if (type == 4) {
                                        intent.putExtra("type", 3);
                                    }
                                    startActivity(intent);
                                } else {
                                    ToastUtils.showToast(ProductDetailsActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ProductDetailsActivity.this, "服务器数据异常");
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
        // Closes a dialog left open when the activity is destroyed while a request is still
        // pending.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also closes it whenever another screen covers this one, such as after startActivity to
        // the buy or card screens.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Both the calculator and redeem popups share this field, so the back key closes whichever
        // one is open before finishing the activity.
        if (popupWindow != null && popupWindow.isShowing()) {//弹窗显示时，返回键先关闭弹窗
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 显示登录提示对话框
     */
    private void showLoginDialog() {
        // A new dialog is built on every call and replaces the field, which its listeners read
        // when dismissing.
        loginDialog = new ConfirmDialog(this);
        loginDialog.setMessage("购买产品需要先登录，是否立即登录？");
        loginDialog.setPositiveButton("立即登录", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ProductDetailsActivity.this, LoginActivity.class);
                // The dialog is dismissed after LoginActivity is started. This screen reads userId
                // and token only in onCreate.
                startActivity(intent);
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
            }
        });
        loginDialog.setNegativeButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                loginDialog.dismiss();
            }
        });
        loginDialog.show();
    }
}
