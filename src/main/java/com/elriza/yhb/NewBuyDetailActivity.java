/*
 * Runs the purchase screen for one product. It reads the product terms and any preselected coupon
 * from the launching intent, then fetches the user's balance and four kinds of coupons from the
 * server. The user sets an amount in steps of 100, attaches coupons, and starts a chain of
 * requests: grab button checks, then checkPayPasswordSet, then the six-digit keypad, then
 * verifyPayPassword after a 500 ms delay, then submitBuyProduct. When submitBuyProduct succeeds,
 * the keypad's onSuccess opens the result page. selectedCoupons is the shared state: CouponAdapter
 * draws it and writes bonus estimates into couponCountView, onClick checks its first entry's
 * minimum, and submitBuyProduct turns it into coupon ids. Every server reply is Base64-decoded and
 * decrypted, then parsed as JSON whose "code" is "0" on success.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mock.alipay.KeypadListener;
import com.mock.alipay.PasswordKeypad;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.model.InvestCoupon;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the back, minus, plus, coupon, all and grab views wired in
 * initViews; onClick tells them apart by view id.
 */
public class NewBuyDetailActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backButton,removeButton,addButton,couponButton;
    private ListView couponListView;
    private TextView balanceView,couponCountView,allButton,leftMoneyView,expectedProfitView,
            productNameView,grabButton,resumeView,agreementView,unitView;
    private EditText moneyInput;
    private CheckBox agreeCheckBox;

    /**
     * Created in initViews; the listener set in onCreate turns a finished entry into
     * verifyPayPassword and a successful purchase into navigation to the result page.
     */
    private PasswordKeypad payKeyboard;
    /**
     * Rebuilt on each showSetPasswordDialog call; it is kept as a field so its own button
     * listeners can dismiss it.
     */
    private ConfirmDialog passwordDialog;
    /**
     * One client is shared by all four requests this screen makes.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private CouponAdapter couponAdapter;
    /**
     * Built in onCreate from the intent extras even when activityId is 0, so onActivityResult can
     * always strip it from a returned selection.
     */
    private InvestCoupon defaultCoupon;

    /**
     * Product and preselected-coupon values from the intent; each profit estimate divides rate by
     * 365 and by 100 and multiplies by maxDay as the term in days.
     */
    private int fpId,maxDay,activityId,type,day,rule;
    /**
     * leftMoney is the amount still open on the product, while balance stays 0 until
     * loadBalanceAndCoupons succeeds, so the grab button reports low balance before that.
     */
    private double leftMoney,startMoney,rate,balance,activityMoney,executeRate;
    private String userId,token;
    /**
     * Rebuilt from selectedCoupons at the start of every submitBuyProduct, so a retried purchase
     * never carries ids from an earlier attempt.
     */
    private String raiseId,experienceId,redPacketId;
    private StringBuilder sharingIds;
    private String productDesc,proName = "",actName = "";

    /**
     * Set by a successful submitBuyProduct before the keypad is marked successful, and read by the
     * keypad's onSuccess to pick the result page.
     */
    private JSONObject buyResult;
    private Dialog loadingDialog;

    /**
     * Available coupons per type (1 raise, 2 experience, 3 sharing, 4 red). loadBalanceAndCoupons
     * fills them once, the chooser receives them, and their total size feeds the "张可用" count
     * label.
     */
    private ArrayList<InvestCoupon> raiseCoupons = new ArrayList<>();
    private ArrayList<InvestCoupon> experienceCoupons = new ArrayList<>();
    private ArrayList<InvestCoupon> sharingCoupons = new ArrayList<>();
    private ArrayList<InvestCoupon> redCoupons = new ArrayList<>();
    /**
     * Coupons attached to this purchase. CouponAdapter shows them, the grab button checks the
     * first entry's minimum, and submitBuyProduct sends their ids.
     */
    private ArrayList<InvestCoupon> selectedCoupons = new ArrayList<>();
    /**
     * Holds the last list returned by the chooser; its contents are copied into selectedCoupons
     * rather than used directly.
     */
    private ArrayList<InvestCoupon> pickedCoupons = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_buy_detail);
        // Login values are read from the "loginInfo" preferences; a missing value becomes an empty
        // string and is still sent and signed as is.
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo",Context.MODE_PRIVATE).getString("token","");
        // Missing int and double extras fall back to 0, so a launch without "start" makes the
        // minimum amount 0.
        fpId = getIntent().getIntExtra("FPid", 0);
        leftMoney = getIntent().getDoubleExtra("leftMoney", 0);
        startMoney = getIntent().getDoubleExtra("start", 0);
        rate = getIntent().getDoubleExtra("rate", 0);
        maxDay = getIntent().getIntExtra("maxDay", 0);
        productDesc = getIntent().getStringExtra("resume");
        proName = getIntent().getStringExtra("proName");
        activityId = getIntent().getIntExtra("actId", 0);
        activityMoney = getIntent().getDoubleExtra("actMon", 0);
        type = getIntent().getIntExtra("type", 0);
        day = getIntent().getIntExtra("day", 0);
        executeRate = getIntent().getDoubleExtra("exeRate", 0);
        rule = getIntent().getIntExtra("rule", 0);
        actName = getIntent().getStringExtra("actName");
        couponAdapter = new CouponAdapter(this);

        // Must run before the lines below: it attaches the amount watcher, creates the keypad and
        // finds couponListView, all of which are used next.
        initViews();


        //判断是否使用默认红包
        defaultCoupon = new InvestCoupon(activityMoney, activityId, "", "", day, executeRate, actName, type, 0, rule);
        // A positive activity id means a coupon comes preselected and is shown at once; otherwise
        // the list view gets no adapter until the chooser returns something.
        if(activityId > 0){
            selectedCoupons.add(defaultCoupon);
            couponListView.setAdapter(couponAdapter);
            couponAdapter.notifyDataSetChanged();
        }

        productNameView.setText(proName);
        MoneyFormatter.setAmountText(leftMoney,leftMoneyView,unitView);
        // Puts the minimum amount into the field, truncated to an int (1000.0 becomes "1000");
        // because the watcher is already attached, the expected-profit label fills immediately.
        moneyInput.setText(String.valueOf(Integer.valueOf((int) startMoney)));
        // Started last so the coupon count logic can see whether selectedCoupons already holds the
        // default coupon.
        loadBalanceAndCoupons();

        payKeyboard.setKeypadListener(new KeypadListener() {
            @Override
            public void onForgetPassword() {
                Intent i = new Intent(NewBuyDetailActivity.this, ChangeZhiFuActivity.class);
                startActivity(i);
            }

            @Override
            public void onPasswordComplete(CharSequence charSequence) {
                final String password = String.valueOf(charSequence);
                // The Handler is created on the main thread, so verifyPayPassword runs there 500
                // ms after the last digit is entered.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        verifyPayPassword(password);
                    }
                }, 500);
            }

            @Override
            public void onSuccess() {
                // Reached after submitBuyProduct calls setSuccess(true). It closes the keypad and
                // finishes any screens App.activities holds under "LiQuan" before navigating.
                if (payKeyboard != null) {
                    payKeyboard.dismiss();
                }
                if(App.activities.get("LiQuan") != null){
                    App.finishActivities("LiQuan");
                }
                // isShow 1 opens the result page with tag 7 and the bought amount, and any other
                // value with tag 6. With no result object only a toast appears, and this screen
                // finishes either way.
                if (buyResult != null) {
                    int flag = buyResult.optInt("isShow");
                    Intent intent = new Intent(NewBuyDetailActivity.this, ZhiFuResultActivity.class);
                    if (flag == 1) {
                        intent.putExtra("tag", 7);
                        intent.putExtra("money", moneyInput.getText().toString());
                    } else {
                        intent.putExtra("tag", 6);
                    }
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(NewBuyDetailActivity.this, "购买成功");
                }
                finish();
            }

            @Override
            public void onCancel() {

            }

        });


    }

    /**
     * Finds the views and hooks up listeners, then builds the keypad, the agreement text with two
     * tappable document links, and the loading dialog shared by the first two requests.
     */
    private void initViews() {
        unitView = (TextView) findViewById(R.id.txt_danwei);
        balanceView = (TextView) findViewById(R.id.userBalance);
        couponCountView = (TextView) findViewById(R.id.number);
        removeButton = (RelativeLayout) findViewById(R.id.remove);
        addButton = (RelativeLayout) findViewById(R.id.addMoney);
        moneyInput = (EditText) findViewById(R.id.money);
        // Attached before onCreate sets the starting amount, so that first value already passes
        // through the watcher.
        moneyInput.addTextChangedListener(amountWatcher);   //添加输入框监听
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        couponButton = (RelativeLayout) findViewById(R.id.coupon);
        couponButton.setOnClickListener(this);
        leftMoneyView = (TextView) findViewById(R.id.leftMoney);
        allButton = (TextView) findViewById(R.id.all);
        allButton.setOnClickListener(this);
        expectedProfitView = (TextView) findViewById(R.id.yuqi);
        grabButton = (TextView) findViewById(R.id.txt_qianggou);
        grabButton.setOnClickListener(this);
        resumeView = (TextView) findViewById(R.id.resume);
        payKeyboard =  new PasswordKeypad();
        // The keypad collects six digits before onPasswordComplete fires.
        payKeyboard.setPasswordLength(6);
        resumeView.setText(productDesc);
        productNameView = (TextView) findViewById(R.id.name);
        couponListView = (ListView) findViewById(R.id.lqListView);
        agreeCheckBox = (CheckBox) findViewById(R.id.cbx_xieyi);
        // The agreement starts checked; the grab button refuses to go on once it is unchecked.
        agreeCheckBox.setChecked(true);
        //加载协议文字
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(new SpannableString("我已阅读并确认"));
        // Each bracketed title becomes its own span so it can carry both a click handler and a
        // colour.
        SpannableString span1 = new SpannableString("《投资服务协议》");
        ClickableSpan clickableSpan1 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Both links open OfficialWebActivity; type 10 with the service agreement page
                // here, type 11 with the risk page below, each under the default host.
                Intent intent = new Intent(NewBuyDetailActivity.this,OfficialWebActivity.class);
                intent.putExtra("type", 10);
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/m-serviceagreement.html");
                startActivity(intent);
            }
        };
        // The span range covers the whole bracketed title, so the full title is tappable and
        // coloured, not the surrounding text.
        span1.setSpan(clickableSpan1, 0, "《投资服务协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//可点击
        span1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.earningscolor)
        ), 0, "《投资服务协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append(span1);

        spannable.append(new SpannableString("、"));
        SpannableString span2 = new SpannableString("《风险提示书和资金来源合法承诺书》");
        ClickableSpan clickableSpan2 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(NewBuyDetailActivity.this,OfficialWebActivity.class);
                intent.putExtra("type",11);
                intent.putExtra("url",ApiConstants.defaultHostUrl + "/m-web/m-riskagreement.html");
                startActivity(intent);
            }
        };
        span2.setSpan(clickableSpan2, 0, "《风险提示书和资金来源合法承诺书》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.earningscolor)
        ), 0, "《风险提示书和资金来源合法承诺书》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append(span2);

        spannable.append(new SpannableString("，可承受该产品投资风险，其资产策略与我的投资策略一致。"));
        agreementView = (TextView) findViewById(R.id.txt_xieyi);
        agreementView.setText(spannable);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would render
        // but never fire.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        // Not cancelable, so the user cannot close it while a request is running; every callback
        // path that shows a result dismisses it.
        loadingDialog.setCancelable(false);
    }

    //生成加密数据，并请求后台数据
    private void loadBalanceAndCoupons() {
        if (loadingDialog != null)
            loadingDialog.show();

        // TreeMap keeps keys in sorted order for SignUtils. Only FPid goes into the signed map;
        // userId and token are passed to signRequest separately, and the timestamp is added to the
        // form but not to the map.
        Map<String, String> params = new TreeMap<>();
        params.put("FPid", String.valueOf(fpId));
        String sign = SignUtils.signRequest(params,userId,token);

        FormBody formBody = new FormBody.Builder().add("userId", userId)
                .add("FPid", String.valueOf(fpId))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/buyProductBefor.do")
                .post(formBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(NewBuyDetailActivity.this, "连接失败，请重新打开该页面~");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // A non-2xx reply only closes the loading dialog, with no message and no data.
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is Base64 text that is decoded, decrypted and then
                                // parsed; a parse failure ends in the "服务器数据异常" toast below.
                                JSONObject allResult = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String errorMsg = allResult.optString("code");
                                String message = allResult.optString("message");
                                // Any code other than "0" shows the server's message and leaves
                                // balance at 0 and the coupon lists empty, so the coupon button
                                // then reports none available.
                                if (errorMsg.equals("0")) {
                                    JSONObject result = allResult.optJSONObject("result");
                                    balance = result.optDouble("userBalance");
                                    // The displayed balance text is what the plus and all buttons
                                    // later parse, taking the part before the decimal point as the
                                    // cap.
                                    balanceView.setText(MoneyFormatter.formatTwoDecimals(MoneyFormatter.formatNumber(Double.valueOf(balance)), 0));

                                    JSONArray raiseArray = result.optJSONArray("raiseDataList");
                                    JSONArray exArray = result.optJSONArray("exDataList");
                                    JSONArray sharingArray = result.optJSONArray("sharingDataList");
                                    JSONArray redArray = result.optJSONArray("redDataList");
                                    // The count label is set only when nothing is preselected,
                                    // because with a default coupon the adapter has already put
                                    // its bonus estimate there. For example, 2 raise, 1
                                    // experience, 0 sharing and 3 red coupons give "6张可用".
                                    if (selectedCoupons.size() <= 0) {
                                        if (raiseArray.length() + exArray.length() + sharingArray.length() + redArray.length() == 0) {
                                            couponCountView.setText("暂无可用优惠券");
                                        } else {
                                            couponCountView.setText(raiseArray.length() + exArray.length() + sharingArray.length() + redArray.length() + "张可用");
                                        }
                                    }

                                    if (raiseArray.length() > 0) {
                                        for (int i = 0; i < raiseArray.length(); i++) {
                                            JSONObject data1 = raiseArray.optJSONObject(i);
                                            int rule1 = data1.optInt("startingAmount");
                                            double num1 = data1.optDouble("raiseSize");
                                            int day1 = data1.optInt("raiseDay");
                                            String end1 = data1.optString("raiseOverTime");
                                            String name1 = data1.optString("raiseName");
                                            int id1 = data1.optInt("raiseId");
                                            // Raise coupons store raiseSize as both money and
                                            // rate, use type 1, and take startingAmount as the
                                            // minimum investment the grab button checks.
                                            InvestCoupon raiseCoupon = new InvestCoupon(num1, id1, "", end1, day1, num1, name1, 1, 0, rule1);
                                            raiseCoupons.add(raiseCoupon);
                                        }
                                    }

                                    if (exArray.length() > 0) {
                                        for (int i = 0; i < exArray.length(); i++) {
                                            JSONObject data2 = exArray.optJSONObject(i);
                                            double num2 = data2.optDouble("exeRate");
                                            int rule2 = data2.optInt("startingAmount");
                                            int id2 = data2.optInt("experienceSendId");
                                            String name2 = data2.optString("experienceSendEm_k1");
                                            String start2 = data2.optString("experienceSendTime");
                                            String end2 = data2.optString("experienceSendOverTime");
                                            int day2 = data2.optInt("exeDay");
                                            double money2 = data2.optDouble("experienceSendMoney");
                                            // Experience coupons keep the sent money, exeRate as
                                            // rate and exeDay as days, use type 2, and take
                                            // startingAmount as the minimum.
                                            InvestCoupon experienceCoupon = new InvestCoupon(money2, id2, start2, end2, day2, num2, name2, 2, 0, rule2);
                                            experienceCoupons.add(experienceCoupon);
                                        }
                                    }

                                    if (sharingArray.length() > 0) {
                                        for (int i = 0; i < sharingArray.length(); i++) {
                                            JSONObject data3 = sharingArray.optJSONObject(i);
                                            int day3 = data3.optInt("sharingInterestPeriod");
                                            int num3 = data3.optInt("sharingScale");
                                            double start3 = data3.optDouble("sharingMoney");
                                            String end3 = data3.optString("receiveEndTime");
                                            String plateform3 = data3.optString("receiveCreateTime");
                                            int id3 = data3.optInt("sharingId");
                                            // Sharing coupons have no name and use type 3. Their
                                            // minimum is sharingScale times sharingMoney,
                                            // truncated to an int; for example, scale 4 and money
                                            // 50.0 give 200.
                                            InvestCoupon sharingCoupon = new InvestCoupon(start3, id3, plateform3, end3, day3, num3, "", 3, 0, (int) (num3 * start3));
                                            sharingCoupons.add(sharingCoupon);
                                        }
                                    }

                                    if (redArray.length() > 0) {
                                        for (int i = 0; i < redArray.length(); i++) {
                                            JSONObject data4 = redArray.optJSONObject(i);
                                            double num4 = data4.optDouble("redRule");
                                            String name4 = data4.optString("activityName");
                                            int id4 = data4.optInt("redId");
                                            double money4 = data4.optDouble("activityMoney");
                                            String end4 = data4.optString("overduTime");
                                            // Red coupons have 0 days, use type 4, and take
                                            // redRule both as rate and, truncated, as the minimum
                                            // amount.
                                            InvestCoupon redCoupon = new InvestCoupon(money4, id4, "", end4, 0, num4, name4, 4, 0, (int) num4);
                                            redCoupons.add(redCoupon);
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(NewBuyDetailActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(NewBuyDetailActivity.this, "服务器数据异常");
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * Recomputes the expected-profit label on every edit and refreshes the coupon list so its
     * bonus estimates follow the new amount.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty or zero amount shows the prompt instead of a figure, the same way the grab
            // button rejects it.
            if (s.toString().equals("")) {
                expectedProfitView.setText("请先输入投资金额");
            } else {
                int value = Integer.valueOf(s.toString());
                if (value == 0) {
                    expectedProfitView.setText("请先输入投资金额");
                } else if (value < startMoney) {
                    // The checks run in order: below the minimum first, then not a multiple of
                    // 100. With a minimum of 1000, "800" gets the minimum message and "1050" gets
                    // the multiple-of-100 message.
                    expectedProfitView.setText("起投金额为" + MoneyFormatter.formatTwoDecimals(Double.valueOf(startMoney), 0) + "元");
                } else if (value % 100 != 0) {
                    expectedProfitView.setText("投资金额必须为100的整数倍");
                } else {
                    // Profit is amount × rate/365/100 × maxDay; for example, 10000 at rate 8 over
                    // 90 days gives 10000 × 0.000219 × 90 ≈ 197.26 元.
                    expectedProfitView.setText(MoneyFormatter.formatTwoDecimals(MoneyFormatter.formatNumber(Double.valueOf(value * (rate / 365 / 100) * maxDay)), 1)+"元");
                }
            }
            // Skipped for an empty field, so clearing the amount leaves the coupon rows and label
            // at their last values.
            if(couponAdapter != null && !moneyInput.getText().toString().equals("")){
                couponAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                this.onBackPressed();
                break;
            case R.id.remove:
                // Steps down by 100 only while the result stays at or above the minimum. With
                // startMoney 1000, 1100 becomes 1000 but 1050 is refused.
                if (moneyInput.getText().toString().equals("") || moneyInput.getText().toString().equals("0")) {
                    ToastUtils.showToast(this, "投资金额已经为0了");
                } else {
                    if (Integer.valueOf(moneyInput.getText().toString()) >= startMoney + 100) {
                        moneyInput.setText(String.valueOf(Integer.valueOf(moneyInput.getText().toString()) - 100));
                    } else {
                        ToastUtils.showToast(this, "哎呀！起投金额不可以再低了哦~");
                    }
                }
                break;
            case R.id.addMoney:
                // The cap is the integer part of the displayed balance text; with "2345.67" the
                // cap is 2345, so 2200 can rise to 2300 but 2300 cannot rise to 2400.
                int balanceInt = Integer.parseInt(balanceView.getText().toString().split("\\.")[0]);
                if(moneyInput.getText().toString().equals("")){
                    // An empty field jumps straight to 100 without checking the balance or the
                    // minimum.
                    moneyInput.setText("100");
                }else if(Double.parseDouble(moneyInput.getText().toString())>=999999900){
                    ToastUtils.showToast(NewBuyDetailActivity.this, "已达到单笔最大投资额");
                }else {
                    if (Integer.valueOf(moneyInput.getText().toString()) + 100 <= balanceInt) {
                        moneyInput.setText(String.valueOf(Integer.valueOf(moneyInput.getText().toString()) + 100));
                    } else {
                        ToastUtils.showToast(this, "投资金额不能超过账户现有资金");
                    }
                }
                break;
            case R.id.coupon:
                // The chooser opens only if at least one coupon was loaded. The four lists go
                // under keys "1" to "4" with the current amount, which is 0 when the field is
                // empty.
                if (raiseCoupons.size() + experienceCoupons.size() + sharingCoupons.size() + redCoupons.size() == 0) {
                    ToastUtils.showToast(NewBuyDetailActivity.this, "暂无可用优惠券");
                } else {
                    Intent intent2 = new Intent(this, Coupon2Activity.class);
                    intent2.putParcelableArrayListExtra("1", raiseCoupons);
                    intent2.putParcelableArrayListExtra("2", experienceCoupons);
                    intent2.putParcelableArrayListExtra("3", sharingCoupons);
                    intent2.putParcelableArrayListExtra("4", redCoupons);
                    int sendMoney = moneyInput.getText().toString().length() == 0 ? 0 : Integer.valueOf(moneyInput.getText().toString());
                    intent2.putExtra("money", sendMoney);
                    // Request code 1 is the only case onActivityResult handles.
                    startActivityForResult(intent2, 1);
                }
                break;
            case R.id.all:
                // Fills the largest multiple of 100 within the displayed balance. "1234.56" gives
                // 1234, which is 12 hundreds, so the field becomes 1200 if the minimum is at most
                // 1200.
                int leftInt = Integer.parseInt(balanceView.getText().toString().split("\\.")[0]);
                int yu = leftInt / 100;
                if ((yu * 100) >= startMoney) {
                    moneyInput.setText(String.valueOf(Integer.valueOf(yu * 100)));
                } else {
                    ToastUtils.showToast(this, "起投金额不足" + MoneyFormatter.formatTwoDecimals(Double.valueOf(startMoney), 0) + "元");
                }
                break;
            case R.id.txt_qianggou:
                // Checks run in this order: amount present, at least the minimum, multiple of 100,
                // within balance, within the product's remaining amount, agreement checked. The
                // first failure shows a toast and stops.
                if (moneyInput.getText().toString().trim().length() == 0 || moneyInput.getText().toString().equals("0")) {
                    ToastUtils.showToast(this, "请先输入投资金额");
                } else {
                    if (Double.parseDouble(moneyInput.getText().toString()) < startMoney) {
                        ToastUtils.showToast(this, "投资金额不能小于起投金额" + MoneyFormatter.formatTwoDecimals(Double.valueOf(startMoney), 0) + "元");
                    } else if (Double.parseDouble(moneyInput.getText().toString()) % 100 != 0) {
                        ToastUtils.showToast(this, "投资金额必须为100的整数倍");
                    } else if (Double.parseDouble(moneyInput.getText().toString()) > balance) {
                        ToastUtils.showToast(this, "您的账户余额不足");
                    } else if (Double.parseDouble(moneyInput.getText().toString()) > leftMoney) {
                        ToastUtils.showToast(this, "该产品只剩" + MoneyFormatter.formatTwoDecimals(Double.valueOf(leftMoney), 0) + "元可投资");
                    } else if (!agreeCheckBox.isChecked()) {
                        ToastUtils.showToast(this, "阅读协议并同意");
                    } else {
                     // Only the first selected coupon's type picks the check. For types 1, 2 and 4
                     // its minimum is compared with the amount; for example, a raise coupon with
                     // rule 5000 blocks an amount of 3000.
                     if(selectedCoupons.size()>0&&selectedCoupons.get(0).getType()==1){
                          if(Integer.valueOf(moneyInput.getText().toString())<selectedCoupons.get(0).getRule()){
                                ToastUtils.showToast(NewBuyDetailActivity.this, "必须投资满"+selectedCoupons.get(0).getRule()+"才能使用该加息券");
                            }else{
                               checkPayPasswordSet();
                            }
                       } else if(selectedCoupons.size()>0&&selectedCoupons.get(0).getType()==2){
                                if(Integer.valueOf(moneyInput.getText().toString())<selectedCoupons.get(0).getRule()){
                                    ToastUtils.showToast(NewBuyDetailActivity.this, "必须投资满"+selectedCoupons.get(0).getRule()+"才能使用该体验金");
                                }else{
                                    checkPayPasswordSet();
                                }
                       } else if(selectedCoupons.size()>0&&selectedCoupons.get(0).getType()==3){
                               // For a sharing selection, the minimums of every selected entry are
                               // added; two with rule 200 require at least 400.
                               int needPrice=0;
                               for(int i=0;i<selectedCoupons.size();i++){
                                    needPrice=selectedCoupons.get(i).getRule()+needPrice;
                               }
                               if(Integer.valueOf(moneyInput.getText().toString())<needPrice){
                                    ToastUtils.showToast(NewBuyDetailActivity.this, "使用分享金已超过投资金额的25%，至少需投资("+needPrice+"元)");
                               }else{checkPayPasswordSet();}
                       }else if(selectedCoupons.size()>0&&selectedCoupons.get(0).getType()==4){
                                if(Integer.valueOf(moneyInput.getText().toString())<selectedCoupons.get(0).getRule()){
                                    ToastUtils.showToast(NewBuyDetailActivity.this, "必须投资满"+selectedCoupons.get(0).getRule()+"才能使用该红包");
                                }else{
                                    checkPayPasswordSet();
                                }
                       } else{
                               // With no coupon selected, a valid amount goes straight to the
                               // pay-password check.
                               checkPayPasswordSet();
                           }
                    }
                }
                break;
        }
    }

    //检查是否设置支付密码
    private void checkPayPasswordSet() {
        if (loadingDialog != null)
            loadingDialog.show();
        String httpUrl = ApiConstants.appBaseUrl+"isExistsPayPassword.do";
        // A GET request with the user id in the query string; unlike the purchase requests it
        // carries no signature.
        Request request = HttpUtils.getAsync(httpUrl + "?userId=" + userId);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(NewBuyDetailActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject allResult = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                // getString, unlike optString, throws when "code" is missing,
                                // which ends in the data-error toast.
                                String errorMsg = allResult.getString("code");
                                if (errorMsg.equals("-500")) {//未设置
                                    showSetPasswordDialog();
                                } else if (errorMsg.equals("0")) {//已经设置支付密码，弹出密码键盘
                                    if (payKeyboard != null) {
                                        // Shown under the tag "PasswordKeypad"; from here the
                                        // keypad listener in onCreate takes over the flow.
                                        payKeyboard.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(NewBuyDetailActivity.this, "服务器数据异常");
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Offers to open the pay-password setup screen. Either button closes the dialog, and the
     * purchase does not continue by itself afterwards.
     */
    private void showSetPasswordDialog() {
        passwordDialog = new ConfirmDialog(this);
        passwordDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        passwordDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(NewBuyDetailActivity.this, SheZhiZhiFuMiMaActivity.class);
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
     * Posts the entered digits with the user id, unsigned. "0" moves on to submitBuyProduct and
     * "-500" reports a wrong password on the keypad. Network, HTTP and parse failures also report
     * on the keypad rather than through a toast; any other code leaves the keypad unchanged.
     */
    private void verifyPayPassword(String password) {
        FormBody formBody = new FormBody.Builder().add("userId", userId)
                .add("payPassword", password).build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "judgePayPassword.do").post(formBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payKeyboard != null) {
                            payKeyboard.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject allResult = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String errorMsg = allResult.getString("code");
                                if (errorMsg.equals("0")) {//密码正确
                                    submitBuyProduct();
                                } else if (errorMsg.equals("-500")) {//密码错误
                                    if (payKeyboard != null) {
                                        payKeyboard.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (payKeyboard != null) {
                                    payKeyboard.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                } else {
                    NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (payKeyboard != null) {
                                payKeyboard.showResult(false, "连接失败，请重新输入");
                            }
                        }
                    });
                }
            }
        });


    }

    /**
     * Sends the purchase with one id field per coupon type, signed like loadBalanceAndCoupons. On
     * code "0" it stores the result and marks the keypad successful, which triggers the onSuccess
     * navigation.
     */
    private void submitBuyProduct() {
        sharingIds = new StringBuilder();
        raiseId = null;
        experienceId = null;
        redPacketId = null;
        Map<String, String> params = new TreeMap<>();
        // Each selected coupon goes to its type's field. For types 1, 2 and 4, a later entry of
        // the same type overwrites the earlier id; every other type is treated as sharing and
        // joined, with no comma before index 0, so ids 11 and 12 give "11,12".
        if (selectedCoupons.size() > 0) {
            for (int i = 0; i < selectedCoupons.size(); i++) {
                if (selectedCoupons.get(i).getType() == 1) {
                    raiseId = String.valueOf(selectedCoupons.get(i).getId());
                } else if (selectedCoupons.get(i).getType() == 2) {
                    experienceId = String.valueOf(selectedCoupons.get(i).getId());
                } else if (selectedCoupons.get(i).getType() == 4) {
                    redPacketId = String.valueOf(selectedCoupons.get(i).getId());
                } else {
                    if (i == 0) {
                        sharingIds.append(String.valueOf(selectedCoupons.get(i).getId()));
                    } else {
                        sharingIds.append(",").append(String.valueOf(selectedCoupons.get(i).getId()));
                    }
                }
            }
        }
        // The map repeats the form fields below, and only its entries go into the signature, so a
        // field added only to the form is not covered by sign.
        params.put("fPid", String.valueOf(fpId));
        params.put("redId", redPacketId == null ? "" : redPacketId);
        params.put("experienceSendId", experienceId == null ? "" : experienceId);
        params.put("raiseId", raiseId == null ? "" : raiseId);
        params.put("sharingId", sharingIds == null ? "" : sharingIds.toString());
        // buyMoney is the field's raw text, already checked by onClick to be a multiple of 100
        // within balance and remaining amount.
        params.put("buyMoney", moneyInput.getText().toString());
        String sign = SignUtils.signRequest(params,userId,token);
        FormBody formBody = new FormBody.Builder().add("userId", userId)
                .add("fPid", String.valueOf(fpId))
                .add("redId", redPacketId == null ? "" : redPacketId)
                .add("experienceSendId", experienceId == null ? "" : experienceId)
                .add("raiseId", raiseId == null ? "" : raiseId)
                .add("sharingId", sharingIds == null ? "" : sharingIds.toString())
                .add("buyMoney", moneyInput.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/toBuyProduct.do").post(formBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payKeyboard != null) {
                            payKeyboard.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply produces no message and leaves the keypad as it is.
                if (response.isSuccessful()) {
                    // The analytics event is logged for every HTTP-success reply before the code
                    // is checked, so purchases the server rejects are counted too.
                    MobclickAgent.onEvent(NewBuyDetailActivity.this,"BuyProduct");
                    final String body = response.body().string();
                    NewBuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject allResult = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String errorMsg = allResult.optString("code");
                                String message = allResult.optString("message");
                                if (errorMsg.equals("0")) {
                                    //投资成功  进入支付结果页面
                                    buyResult = allResult.optJSONObject("result");
                                    if (payKeyboard != null) {
                                        payKeyboard.setSuccess(true);
                                    }
                                } else {
                                    //返回错误
                                    if (payKeyboard != null) {
                                        // A rejected purchase shows the server's own message on
                                        // the keypad.
                                        payKeyboard.showResult(false, message);
                                    }
                                }
                            } catch (Exception e) {
                                if (payKeyboard != null) {
                                    payKeyboard.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a result-code check, so a chooser that finishes without setting a
        // result reaches this case as well.
        switch (requestCode) {
            case 1:
                ArrayList<InvestCoupon> arrayList = data.getParcelableArrayListExtra("data");
                // With no "data" list, the current selection is kept and redrawn only if it is
                // non-empty.
                if(arrayList == null){
                    if(selectedCoupons.size()>0){
                        couponListView.setAdapter(couponAdapter);
                        couponAdapter.notifyDataSetChanged();
                    }
                }else{
                        // Otherwise the returned list replaces the whole selection, including any
                        // preselected coupon.
                        selectedCoupons.clear();
                        pickedCoupons = data.getParcelableArrayListExtra("data");
                        selectedCoupons.addAll(pickedCoupons);

                        //判断是否使用默认红包
                        selectedCoupons.remove(defaultCoupon);
                        // The adapter is set here because onCreate attaches it only when a default
                        // coupon exists.
                        couponListView.setAdapter(couponAdapter);
                        couponAdapter.notifyDataSetChanged();
                   }
                break;
        }
    }

    /**
     * Draws selectedCoupons. As a side effect, every bound row writes its estimate into the shared
     * couponCountView, so that label shows whatever the last bound row wrote.
     */
    private class CouponAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public CouponAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty; the list is never reassigned here, so this in practice
            // returns its size.
            return selectedCoupons == null ? 0 : selectedCoupons.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedCoupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no recycled view, and keeps the three child views
            // in a ViewHolder tag so recycled rows skip the lookups.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_lquse_layout,parent,false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.qName);
                viewHolder.expectedView = (TextView) convertView.findViewById(R.id.qYuqi);
                viewHolder.cleanView = (ImageView) convertView.findViewById(R.id.clean);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final InvestCoupon coupon = selectedCoupons.get(position);

            // A coupon with an empty name shows its type's generic title instead; sharing coupons
            // always take this path because they are built with no name.
            if (coupon.getName().equals("")) {
                switch (selectedCoupons.get(position).getType()) {
                    case 1:
                        viewHolder.nameView.setText("加息券");
                        break;
                    case 2:
                        viewHolder.nameView.setText("体验金");
                        break;
                    case 3:
                        viewHolder.nameView.setText("分享金");
                        break;
                    case 4:
                        viewHolder.nameView.setText("红包");
                        break;
                }
            }else {
                viewHolder.nameView.setText(coupon.getName());
            }

            switch (coupon.getType()) {
                case 1:
                    // Raise coupon days are capped at the product term; a 60-day coupon on a
                    // 30-day product counts 30 days.
                    int day = 0;
                    if (coupon.getDay() >= maxDay) {
                        day = maxDay;
                    } else {
                        day = coupon.getDay();
                    }
                    couponCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    int amount = moneyInput.getText().toString().equals("") ? 0 : Integer.valueOf(moneyInput.getText().toString());
                    // The bonus is amount × money / 365 × days, with no /100 as is used for rate.
                    // For example, 10000 with money 0.05 over 30 days gives about 41.10 元.
                    couponCountView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(amount * coupon.getMoney() / 365 * day), 1) + "元");
                    viewHolder.expectedView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(day * (amount * coupon.getMoney() / 365)), 1) + "元");
                    break;
                case 2:
                    couponCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    // The experience bonus ignores the entered amount and is money × rate × days;
                    // for example, 10000 × 0.0005 × 3 = 15 元.
                    couponCountView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney() * coupon.getRate() * coupon.getDay()), 1) + "元");
                    viewHolder.expectedView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney() * coupon.getRate() * coupon.getDay()), 1) + "元");
                    break;
                case 3:
                    // The label shows the total over all selected coupons, while each row shows
                    // only its own part. For example, money 50 at rate 8 over 30 days is about
                    // 0.33 元.
                    double yuqi = 0;
                    for (int i = 0; i < selectedCoupons.size(); i++) {
                        yuqi += selectedCoupons.get(i).getMoney() * (rate / 365 / 100) * selectedCoupons.get(i).getDay();
                    }
                    couponCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    couponCountView.setText("预共计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(yuqi), 1) + "元");

                    viewHolder.expectedView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney() * (rate / 365 / 100) * coupon.getDay()), 1) + "元");
                    break;
                case 4:
                    couponCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    // Red coupons add rate-based interest on their own money over the full term
                    // plus their face value; 50 at rate 8 over 90 days shows "+0.99元+50红包".
                    couponCountView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney() * (rate / 365 / 100) * maxDay), 1) + "元+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney()), 0) + "红包");
                    viewHolder.expectedView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney() * (rate / 365 / 100) * maxDay), 1) + "元+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(coupon.getMoney()), 0) + "红包");
                    break;
            }

            // The listener captures this row's position, so it removes whatever entry sits at that
            // index when tapped.
            viewHolder.cleanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a sharing coupon, the label is recomputed before removal as the total
                    // minus the removed part. At zero or below it falls back to the available
                    // count in the reset colour.
                    if(selectedCoupons.get(position).getType() == 3){
                        double cancelMoney = selectedCoupons.get(position).getMoney();
                        double cancelExpected = (rate / 365 / 100) * cancelMoney * selectedCoupons.get(position).getDay();
                        double yuqi = 0;
                        for (int i = 0; i <selectedCoupons.size(); i++) {
                            yuqi += selectedCoupons.get(i).getMoney() * (rate / 365 / 100) * selectedCoupons.get(i).getDay();
                        }
                        couponCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        if((yuqi-cancelExpected)<=0){
                            couponCountView.setTextColor(ContextCompat.getColor(NewBuyDetailActivity.this,R.color.per));
                            if(( raiseCoupons.size()+ experienceCoupons.size()+ sharingCoupons.size()+ redCoupons.size())==0){
                                couponCountView.setText("暂无可用优惠券");
                            }else {
                                couponCountView.setText((raiseCoupons.size() + experienceCoupons.size() + sharingCoupons.size() +redCoupons.size())+"张可用");
                            }
                        }else{
                            couponCountView.setText("预计+" + MoneyFormatter.formatTwoDecimals(Double.valueOf(yuqi-cancelExpected), 1) + "元");
                        }
                        // Removing and notifying redraws the remaining rows, and their getView
                        // calls may overwrite the label set just above.
                        selectedCoupons.remove(selectedCoupons.get(position));
                        couponAdapter.notifyDataSetChanged();
                    }else{
                        selectedCoupons.remove(selectedCoupons.get(position));
                        couponAdapter.notifyDataSetChanged();
                        // For other types the label resets only once the selection is empty;
                        // otherwise the next getView pass rewrites it from the remaining rows.
                        if(selectedCoupons.size() == 0){
                            couponCountView.setTextColor(ContextCompat.getColor(NewBuyDetailActivity.this,R.color.per));
                            if(( raiseCoupons.size()+ experienceCoupons.size()+ sharingCoupons.size()+ redCoupons.size())==0){
                                couponCountView.setText("暂无可用优惠券");
                            }else {
                                couponCountView.setText((raiseCoupons.size() + experienceCoupons.size() + sharingCoupons.size() +redCoupons.size())+"张可用");
                            }
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's name, estimate and remove views between getView calls for the same
         * recycled row.
         */
        private class ViewHolder{
            TextView nameView,expectedView;
            ImageView cleanView;
        }
    }
}
