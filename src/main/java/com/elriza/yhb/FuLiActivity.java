/*
 * Shows the user's welfare-fund page. On create it reads the login info, posts a signed,
 * timestamped form to the welfare endpoint, and fills the money fields, the sign-in entry and the
 * scrolling notices from the decrypted JSON reply. Each request follows the same path: build a
 * TreeMap of extra parameters, sign it with the user id and token, post it with OkHttp, read the
 * body on the callback thread, then decrypt, parse and update views inside runOnUiThread.
 * Withdrawing first checks the bound bank card, and sharing first fetches the share content. A
 * completed Moments share claims a reward, shows a scratch card, and reloads the welfare data once
 * the card closes.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.paradoxie.autoscrolltextview.VerticalTextview;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.GuaGuaKa;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    福利金页面
 */

public class FuLiActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Login identity read from the loginInfo preferences in onCreate, with an empty string when a
     * key is absent; userId and token go into every SignUtils.signRequest call on this page.
     */
    private String userId;
    private String token;

    /**
     * Written only by loadWelfare; the other requests keep their signature in a local variable
     * instead of this field.
     */
    private String sign;
    /**
     * Sent as userName when fetching share content, and appended as the parent parameter to the
     * shared link.
     */
    private String phone;
    private String bankName;
    private String bankNumber;
    private String bankLogo;
    /**
     * Review state of the last card in the getBank list, compared against 0, 1 and 2 in
     * loadBankCard to choose the next step.
     */
    private int bankPassStatus;
    /**
     * A value of 1 from the welfare reply hides the sign-in entry; any other value shows it.
     */
    private int signStatus;
    private ConfirmDialog confirmDialog;
    private PopupWindow popupWindow;
    /**
     * Balance from the latest successful loadWelfare reply. The withdraw flow passes it to the
     * withdrawal page, so it stays at the default 0.0 until a load has succeeded.
     */
    private double leftMoney;
    /**
     * Optional notice passed in by the launching intent, shown in resumeText instead of the fixed
     * text.
     */
    private String resumeMessage;
    private Button shareButton,withdrawButton;
    private TextView signText,ruleText,todaySumMoneyText,countMoneyText,todayShareMoneyText,investMoneyText,registerMoneyText,registerCountText,clientInvestMoneyText,leftMoneyText,drawMoneyText,resumeText,redMoneyText;
    /**
     * A single client serves every request on the page, so onDestroy can cancel all of them
     * together through its dispatcher.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private VerticalTextview verticalTextView;
    /**
     * Reused list that each welfare load clears and refills before handing it to the scrolling
     * text view.
     */
    private ArrayList<String> scrollTexts = new ArrayList<>();
    private LinearLayout detailsLayout,mainLayout;
    private RelativeLayout backLayout;
    /**
     * Created and shown in initViews, so the first welfare request starts with it visible. The
     * share and bank requests show it again, and each of their callbacks dismisses it.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fu_li);

        // Must run before anything below it. It binds resumeText and the other views that these
        // lines and the request callbacks write to, and it shows the loading dialog that
        // loadWelfare later dismisses.
        initViews();

        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
        phone = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("phone", "");

        // An absent or empty message extra falls back to the fixed security notice in the else
        // branch.
        resumeMessage = getIntent().getStringExtra("message");
        if (resumeMessage == null || resumeMessage.length() == 0) {
            resumeText.setText("账户安全由银行和保理公司共同保障");
        } else {
            resumeText.setText(resumeMessage);
        }
        // Fires the first data load. The main layout stays hidden until this reply comes back
        // successfully.
        loadWelfare();
    }

    /*
       查询福利中心今日收益详情
    */
    private void loadWelfare() {
        // 参数1：签名需要添加的参数 参数2：用户id
        sign = SignUtils.signRequest(new TreeMap<String, String>(), userId, token);
        // The signature is computed over an empty map plus the user id and token. The timestamp is
        // in whole seconds, e.g. 1700000000123 ms / 1000 gives 1700000000.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/dayWelfare.do")
                .post(formBody)
                .build();
        // enqueue runs the call on OkHttp's worker threads, so both callbacks hand any view work
        // to runOnUiThread rather than touching views directly.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FuLiActivity.this, "连接失败,请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the status is checked, so a non-2xx reply also
                // clears it; such a reply shows no other feedback.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read here on the worker thread, because string() performs I/O
                    // and can be consumed only once. The final copy is then captured by the UI
                    // runnable.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64 text wrapping AES-encrypted JSON. A JSON
                                // parse error lands in the catch below and shows the server-data
                                // toast.
                                String data = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject jsonObject = new JSONObject(data);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                // A code of "0" means success. Any other code shows the server's
                                // message and leaves the main layout in whatever visibility it
                                // already had.
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    // Kept in a field as well as displayed, because the withdrawal
                                    // page later receives this raw number rather than the
                                    // formatted text.
                                    leftMoney = result.optDouble("leftMoney");
                                    leftMoneyText.setText(MoneyFormatter.formatTwoDecimals(leftMoney, 1)); // 福利金账户余额
                                    drawMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("drawMoney"), 1)); // 提现中
                                    countMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("countMoney"), 1)); // 累计收益
                                    todayShareMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("todayShareMoney"), 1)); // 今日转入福利金
                                    clientInvestMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("clientInvestMoney"), 1)); // 已赚充值额
                                    todaySumMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("todaySumMoney"), 1)); // 今日收益总额
                                    investMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("investMoney"), 1)); // 投资理财
                                    registerMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("registerMoney"), 1)); // 新用户返利
                                    registerCountText.setText(result.optString("registerCount")); // 新用户人数
                                    redMoneyText.setText(MoneyFormatter.formatTwoDecimals(result.optString("todayRedMoney"), 1)); // 今日红包金额

                                    // Each reload re-applies the sign-in visibility, so returning
                                    // from the sign-in page and reloading updates it.
                                    signStatus = result.optInt("is_Sign");
                                    if (signStatus == 1) {
                                        signText.setVisibility(View.GONE);
                                    } else {
                                        signText.setVisibility(View.VISIBLE);
                                    }

                                    JSONArray redList = result.optJSONArray("rollRedAndSignShare"); // 滚动显示列表
                                    // Cleared first, so a reload after the scratch card closes
                                    // replaces the notices instead of appending to them.
                                    scrollTexts.clear();
                                    for (int i = 0; i < redList.length(); i++) {
                                        String str = redList.getString(i);
                                        scrollTexts.add(str);
                                    }
                                    verticalTextView.setTextList(scrollTexts);
                                    // The page content is revealed only after a successful reply
                                    // has filled every field above.
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(FuLiActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FuLiActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /*
        获取分享页面内容
     */
    private void loadShareContent() {
        // Shows the shared loading dialog again. initViews has already created it, and each
        // callback below dismisses it.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // userName and userId are both signed here and sent as form fields. The timestamp is sent
        // in the form but is not passed to the signer.
        Map<String, String> treeMap = new TreeMap<>();
        treeMap.put("userName", phone);
        treeMap.put("userId", userId);
        String sign = SignUtils.signRequest(treeMap, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userName", phone)
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getAppShareContent.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FuLiActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed on the worker thread before the status check, mirroring the welfare
                // request; a non-2xx reply shows nothing else.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                        @Override
                        public void run() {
                            try {
                                // Uses the same decrypt-then-parse path as the welfare reply. A
                                // parse failure shows the server-data toast and no share panel.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    String title = result.optString("title");
                                    String url = result.optString("url");
                                    String image = result.optString("image");
                                    String subTitle = result.optString("subTitle");
                                    String shareMoney;
                                    // optString returns an empty string rather than null for a
                                    // missing key, so the length check is what sends "0" on. For
                                    // example, a reply with no shareMoney yields "0", and a later
                                    // claim posts shareMoney=0.
                                    if (result.optString("shareMoney") != null && result.optString("shareMoney").length() != 0) {
                                        shareMoney = result.optString("shareMoney");
                                    } else {
                                        shareMoney = "0";
                                    }
                                    String level = result.optString("level");
                                    // The share panel opens only after this reply succeeds,
                                    // because its title, link, image and reward amount all come
                                    // from it.
                                    showShareDialog(title, url, image, subTitle, shareMoney, level);
                                } else {
                                    ToastUtils.showToast(FuLiActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FuLiActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /*
        获得绑定的银行卡
     */
    private void loadBankCard() {
        // Shown before the card lookup; the callbacks dismiss it whatever the outcome.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The map is empty, so the signature covers only the user id and token.
        TreeMap<String, String> treeMap = new TreeMap<>(); // 排序Map
        String sign = SignUtils.signRequest(treeMap, userId, token); // 签名

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId) // userId
                .add("sign", sign) // 签名
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getBank.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(FuLiActivity.this, "连接失败");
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
                    runOnUiThread(new Runnable() { // 切换到主线程进行 UI 更新
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                // Unlike the other replies, success here is judged by the message
                                // text rather than a code. getString throws on a missing key,
                                // which falls to the catch. Any message other than the success
                                // text shows nothing.
                                String message = json.getString("message");
                                if (message.equals("成功")) {
                                    JSONObject o = json.getJSONObject("result");
                                    JSONArray jsonArray = o.getJSONArray("dataList");
                                    // 判断是否绑定银行卡
                                    if (jsonArray.length() == 0) {
                                        // 未绑定银行卡
                                        showBindBankDialog();
                                    } else {
                                        // 已有绑定的银行卡
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Each entry overwrites the four bank fields, so with
                                            // several cards the last one in the list decides the
                                            // status check and the data passed on.
                                            JSONObject j = jsonArray.getJSONObject(i);
                                            bankName = j.getString("bankName");
                                            bankNumber = j.getString("bankNumber");
                                            bankLogo = j.getString("logo");
                                            bankPassStatus = j.getInt("isPass");
                                        }
                                        // 0待审核，1审核通过，2审核拒绝
                                        if (bankPassStatus == 1) {
                                            // Opens the withdrawal page only for an approved card,
                                            // passing the card details and the balance from the
                                            // last welfare load.
                                            Intent intent = new Intent(FuLiActivity.this, FuLiDetailsActivity.class);
                                            intent.putExtra("bankName", bankName);
                                            intent.putExtra("bankNumber", bankNumber);
                                            // The balance travels as text built by String.valueOf,
                                            // e.g. a balance of 12.5 becomes "12.5".
                                            intent.putExtra("money", String.valueOf(leftMoney));
                                            intent.putExtra("logo", bankLogo);
                                            startActivity(intent);
                                        } else if (bankPassStatus == 2) {
                                            ToastUtils.showToast(FuLiActivity.this, "银行卡审核失败");
                                        } else if (bankPassStatus == 0) {
                                            ToastUtils.showToast(FuLiActivity.this, "银行卡审核中");
                                        } else {
                                            // Any isPass value other than 0, 1 or 2 ends up here.
                                            ToastUtils.showToast(FuLiActivity.this, "请检查银行卡");
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(FuLiActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds every view and click target, configures the scrolling notice, and creates and shows
     * the loading dialog. It must run before any request or lifecycle callback uses these fields.
     */
    private void initViews() {
        resumeText = (TextView) findViewById(R.id.resume);

        shareButton = (Button) findViewById(R.id.share); // 分享
        shareButton.setOnClickListener(this);

        todaySumMoneyText = (TextView) findViewById(R.id.todaySumMoney); // 今日收益金额
        countMoneyText = (TextView) findViewById(R.id.countMoney); // 累计收益
        todayShareMoneyText = (TextView) findViewById(R.id.todayShareMoney); // 今日转入福利金
        investMoneyText = (TextView) findViewById(R.id.investMoney); // 投资理财
        registerMoneyText = (TextView) findViewById(R.id.registerMoney); // 新用户返利
        registerCountText = (TextView) findViewById(R.id.registerCount); // 新用户人数
        clientInvestMoneyText = (TextView) findViewById(R.id.clientInvestMoney); // 已赚取充值额
        redMoneyText = (TextView) findViewById(R.id.redMoney); // 今日红包金额

        leftMoneyText = (TextView) findViewById(R.id.leftMoney); // 福利金账户余额
        drawMoneyText = (TextView) findViewById(R.id.drawMoney);// 提现中
        verticalTextView = (VerticalTextview) findViewById(R.id.verticalTextView);
        // Sets up the notice text before the timings below. Scrolling only starts in onResume,
        // after this view is bound.
        verticalTextView.setText(15, 5, Color.WHITE);
        // 设置停留时长间隔
        verticalTextView.setTextStillTime(3000);
        // 设置进入和退出的动画时间
        verticalTextView.setAnimTime(800);

        // The withdraw, rule, details, back and sign-in views all route their clicks to this
        // activity's onClick, which dispatches by view id.
        withdrawButton = (Button) findViewById(R.id.tixian); // 提现
        withdrawButton.setOnClickListener(this);

        ruleText = (TextView) findViewById(R.id.guize); // 规则
        ruleText.setOnClickListener(this);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        detailsLayout = (LinearLayout) findViewById(R.id.details); // 收益明细
        detailsLayout.setOnClickListener(this);

        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        signText = (TextView) findViewById(R.id.sign); // 签到
        signText.setOnClickListener(this);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Made non-cancelable so the back key cannot close it while the first load is pending;
        // only the request callbacks and onDestroy close it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /*
        展示刮刮卡
     */
    private void showGuaGuaKa(String money) {
        // When the scratch popup is already on screen, the call does nothing, so a repeated
        // successful claim cannot stack a second popup.
        if (popupWindow != null && popupWindow.isShowing()) {

        } else {
            // Each call inflates a fresh popup layout, so the scratch card always starts covered.
            final LayoutInflater inflater = LayoutInflater.from(this);
            // 引入窗口配置文件
            final View view = inflater.inflate(R.layout.guaguaka_layout, null);
            // 关闭
            ImageView cancel = (ImageView) view.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup field is checked before dismissing, since the field is assigned
                    // only further down this method.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            // 刮奖
            GuaGuaKa guaguaka = (GuaGuaKa) view.findViewById(R.id.guaguaka);
            // The hidden text embeds the amount, e.g. money "5" gives 获得5元福利金。
            guaguaka.setContent("获得" + money + "元福利金。");
            guaguaka.setOnGuaGuaKaFinishListener(new GuaGuaKa.OnFinishListener() {
                @Override
                public void onFinish(String paramString) {
                }
            });
            // 创建PopupWindow对象
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // Closing the popup, whether by the cancel icon or otherwise, reloads the welfare data
            // from the server so the page shows the figures after the claim.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    loadWelfare();
                }
            });
            View parent = LayoutInflater.from(this).inflate(R.layout.activity_fu_li, null);
            // The popup fills the screen in both dimensions and is focusable, so it takes input
            // away from the page until it is dismissed.
            popupWindow.showAsDropDown(parent);
        }
    }

    /*
        未绑卡提示
     */
    private void showBindBankDialog() {
        // A new dialog is built on each call and kept in the field, so both button listeners can
        // dismiss it.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("您还没有绑定银行卡，是否立即绑定银行卡？");
        confirmDialog.setPositiveButton("立即绑卡", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(FuLiActivity.this, AddBankActivity.class);
                // size 0 is passed because this path runs only when the card list came back empty.
                intent.putExtra("size", 0);
                startActivity(intent);
                // The dialog is dismissed after the bind page is started, so returning leaves the
                // page without the prompt.
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setNegativeButton("等等再说", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Handles all six click targets registered in initViews; each branch either starts a
        // request or opens another page.
        switch (v.getId()) {
            case R.id.back: // 返回
                onBackPressed();
                break;
            case R.id.tixian: // 提现
                // Withdrawal first fetches the bound card; the next step is chosen in
                // loadBankCard's callback.
                loadBankCard();
                break;
            case R.id.details: // 收益明细
                Intent intent2 = new Intent(FuLiActivity.this, FuLiMingXiActivity.class);
                startActivity(intent2);
                break;
            case R.id.share: // 分享
                // Sharing starts with a network request; the share panel itself opens from that
                // request's success callback.
                loadShareContent();
                break;
            case R.id.guize: // 规则
                Intent intent4 = new Intent(FuLiActivity.this, FuLiGuiActivity.class);
                startActivity(intent4);
                break;
            case R.id.sign: // 签到
                Intent intent = new Intent(FuLiActivity.this, SignActivity.class);
                startActivity(intent);
                break;
        }
    }

    /*
        生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Notices scroll only while the page is in the foreground; onPause stops them again.
        verticalTextView.startAutoScroll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        verticalTextView.stopAutoScroll();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpClient != null) {
            // Cancels the queued and running calls of this client when the page is destroyed.
            httpClient.dispatcher().cancelAll();
        }
        // Closes the loading dialog if a request was still pending when the page went away.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /*
        打开 ShareSDK
     */
    private void showShareDialog(String title, String url, String image, String subTitle, final String shareMoney,final String level) {
        // Builds a one-key share panel from the fetched content. shareMoney and level are final
        // because the callback below reads them after the panel has been shown.
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(title);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(subTitle);
        // 微信好友和QQ好友时分享评论
        oks.setComment(title);
        // imageUrl是图片网络路径，Linked-In以外的平台都支持此参数
        oks.setImageUrl(image);
        // The site name shown with the share is the app's own name resource.
        oks.setSite(getString(R.string.app_name));
        // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
        if (url.contains("?")) {
            oks.setTitleUrl(url + "&parent=" + phone + "&level=" + level);
            oks.setUrl(url + "&parent=" + phone + "&level=" + level);
            oks.setSiteUrl(url + "&parent=" + phone + "&level=" + level);
        } else {
            oks.setTitleUrl(url + "?parent=" + phone + "&level=" + level);
            oks.setUrl(url + "?parent=" + phone + "&level=" + level);
            oks.setSiteUrl(url + "?parent=" + phone + "&level=" + level);
        }
        // Only onComplete does work; the error and cancel callbacks are empty, so a failed or
        // abandoned share gives no feedback.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(final Platform platform, int i, HashMap<String, Object> hashMap) {
                // Only a completed share to WechatMoments claims the reward; completed shares to
                // other platforms do nothing further.
                if (platform.getName().equals(WechatMoments.NAME)) {
                    // The claimed amount is signed and also sent as a form field, next to the user
                    // id and timestamp.
                    Map<String, String> map = new TreeMap<>();
                    map.put("shareMoney", shareMoney);
                    String signature = SignUtils.signRequest(map, userId, token);
                    FormBody formBody = new FormBody.Builder()
                            .add("userId", userId)
                            .add("shareMoney", shareMoney)
                            .add("sign", signature)
                            .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                            .build();
                    Request request = new Request.Builder()
                            .url(ApiConstants.appBaseUrl + "acmain/getSignShare.do")
                            .post(formBody)
                            .build();
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed claim request only shows a toast asking the user to share
                            // again; no dialog was shown, so none is dismissed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(FuLiActivity.this, "获取红包失败，请重新分享试试");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The Umeng Share event is logged for any successful HTTP reply,
                            // before the body is decrypted or its code is checked.
                            if (response.isSuccessful()) {
                                // 友盟分享统计
                                MobclickAgent.onEvent(FuLiActivity.this, "Share");
                                final String body = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String data = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                            JSONObject jsonObject = new JSONObject(data);
                                            String code = jsonObject.optString("code");
                                            String message = jsonObject.optString("message");
                                            if (code.equals("0")) {
                                                // On success the scratch popup is shown and the
                                                // scratch web page is opened with the same amount in
                                                // its query, e.g. shareMoney "5" adds money=5.
                                                showGuaGuaKa(shareMoney);
                                                Intent intent = new Intent(FuLiActivity.this, OfficialWebActivity.class);
                                                intent.putExtra("type", 13);
                                                intent.putExtra("url", "http://www.welfare-site.example/m-web/guaguacard.html?money=" + shareMoney);
                                                startActivity(intent);
                                            } else {
                                                // A non-zero code shows the server's message, and
                                                // neither the scratch popup nor the web page opens.
                                                ToastUtils.showToast(FuLiActivity.this, message);
                                            }
                                        } catch (JSONException e) {
                                            ToastUtils.showToast(FuLiActivity.this, "服务器数据异常");
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });
        // 启动分享
        oks.show(this);
    }
}
