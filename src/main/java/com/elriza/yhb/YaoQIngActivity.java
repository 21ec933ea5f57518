/*
 * Shows the logged-in user's invite screen. On creation it reads the saved login values, loads the
 * avatar and posts a signed request whose reply fills the total amount, the invite count and the
 * distributor level, and only then reveals the main layout. The level from that reply is kept in a
 * field and passed to the screens the click handler opens, so a click before the reply arrives
 * passes 0. The invite button starts a second signed request, whose reply supplies title,
 * subtitle, image and link for the share sheet; the user's phone is added to that link as the
 * parent parameter. Both requests finish on OkHttp's background threads and switch to the UI
 * thread with runOnUiThread before touching views.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀請好友
 */

public class YaoQIngActivity extends PermissionActivity implements
        View.OnClickListener
{

    private RelativeLayout backLayout;

    private TextView inviteFriendView, shaiShouYiView, wechatView,
            promoteView;

    private ImageView headImage;

    /**
     * Login values read from the "loginInfo" preferences in onCreate, each falling back to an
     * empty string when missing. userId and token go into the signature of both requests, and
     * phone is appended to the shared link.
     */
    private String phone, token, userId, headImageUrl;

    /**
     * Sorted map passed as the extra parameters when signing the broadcast request. Nothing in
     * this class adds entries to it, so that signature covers only userId and token, unlike the
     * local map in loadUrlMessage which carries type 6.
     */
    private Map<String, String> params = new TreeMap<>();

    /**
     * One client shared by both requests made from this screen.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private TextView sumMoneyView, countView;

    private LinearLayout thirdLevelLayout, firstLevelLayout, secondLevelLayout,
            mainLayout;

    /**
     * Stays 0 until a successful broadcast reply sets it, and that 0 is what the click handler
     * forwards if a button is pressed earlier.
     */
    private int distributorLevel;// 经销商等级，1:一级经销商，2:两级经销商,3:三级经销商

    private String sumMoney;//经销商总金额

    /**
     * Created in initViews, shown at the start of each request and dismissed in each failure and
     * response callback, so any new callback branch has to dismiss it too.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yao_qing);

        // initViews runs first because it binds headImage, which the avatar load below writes
        // into, and creates loadingDialog, which loadBroadcastInfo shows.
        initViews();

        userId = getSharedPreferences("loginInfo",
                Context.MODE_PRIVATE).getString(
                "userId", "");
        phone = getSharedPreferences("loginInfo",
                Context.MODE_PRIVATE).getString(
                "phone", "");
        token = getSharedPreferences("loginInfo",
                Context.MODE_PRIVATE).getString("token", "");
        headImageUrl = getSharedPreferences("loginInfo",
                Context.MODE_PRIVATE).getString("headImage", "");
        ImageLoader.loadAvatar(YaoQIngActivity.this,
                headImageUrl, headImage);
        // Starts the asynchronous load; mainLayout, hidden in initViews, becomes visible only when
        // this request succeeds with code "0".
        loadBroadcastInfo();
    }

    private void loadBroadcastInfo()
    {
        if (loadingDialog != null)
            loadingDialog.show();

        // The form carries userId, the signature and a timestamp in whole seconds: 1700000000123
        // ms divided by 1000 with integer division gives 1700000000, which is sent as a string.
        final FormBody requestBody = new FormBody.Builder().add(
                "userId", userId).add(
                "sign",
                SignUtils.signRequest(params, userId, token)).add(
                "timestamp", "" + System.currentTimeMillis() / 1000).build();
        final Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/BroadCast.do").post(
                requestBody).build();
        httpClient.newCall(request).enqueue(
                new Callback()
                {

                    @Override
                    public void onFailure(Call arg0,
                                  IOException arg1)
                    {
                        // Failure callbacks arrive off the main thread, so dismissing the dialog
                        // and showing the toast are posted to the UI thread.
                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                ToastUtils
                                        .showToast(
                                                YaoQIngActivity.this,
                                                "请求失败");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call arg0,
                                  final Response response) throws IOException
                    {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        // When isSuccessful() is false nothing is shown. The dialog has already been
                        // dismissed, and mainLayout stays hidden.
                        if (response.isSuccessful())
                        {
                            // The body is read here on the network thread because string() does
                            // blocking I/O and a response body can be consumed only once; only the
                            // resulting string crosses into the UI runnable.
                            final String body = response.body().string();
                            runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The reply text goes through decodeBase64, then decrypt,
                                        // and the result is parsed as JSON. getString,
                                        // getJSONObject and getInt throw JSONException when a key
                                        // is missing, which ends in the catch below with the
                                        // generic server-data toast and leaves mainLayout hidden.
                                        JSONObject obj = new JSONObject(
                                                AesUtils.decrypt(
                                                        AesUtils.decodeBase64(body)));
                                        String code = obj.getString("code");
                                        String message = obj.getString("message");
                                        // Only code "0" fills the views; any other code shows the
                                        // server's message as a toast.
                                        if (code.equals("0"))
                                        {
                                            final JSONObject result = obj.getJSONObject("result");
                                            // The reply's "userAgent" holds the total amount shown in
                                            // sumMoneyView.
                                            sumMoney = result.getString("userAgent");
                                            sumMoneyView
                                                    .setText(MoneyFormatter
                                                            .formatTwoDecimals(
                                                                    sumMoney,
                                                                    1));
                                            // useCount is shown as a plain integer, and
                                            // distributorLvl both picks the level panel and is
                                            // stored for the click handler.
                                            int count = result.getInt("useCount");
                                            countView
                                                    .setText(count + "");
                                            distributorLevel = result.getInt("distributorLvl");
                                            updateDistributorLevel(distributorLevel);
                                            // Revealed last, so the panel appears only after the
                                            // amount, count and level panel are all set; an
                                            // exception earlier in this block keeps it hidden.
                                            mainLayout.setVisibility(View.VISIBLE);
                                        }
                                        else
                                            ToastUtils.showToast(
                                                    YaoQIngActivity.this, message);
                                    }
                                    catch (JSONException e)
                                    {
                                        ToastUtils
                                                .showToast(YaoQIngActivity.this,
                                                        "服务器数据异常");
                                    }
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Binds the views and registers this activity as the click listener for the back, promote,
     * earnings, invite and WeChat views. It hides mainLayout until data arrives and creates the
     * loading dialog without showing it.
     */
    private void initViews()
    {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        promoteView = (TextView) findViewById(R.id.tuiguang);
        promoteView.setOnClickListener(this);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.GONE);

        headImage = (ImageView) findViewById(R.id.headImage);
        shaiShouYiView = (TextView) findViewById(R.id.shaishouyi);
        shaiShouYiView.setOnClickListener(this);
        inviteFriendView = (TextView) findViewById(R.id.yaoqinghaoyou);
        inviteFriendView.setOnClickListener(this);
        wechatView = (TextView) findViewById(R.id.wechat);
        wechatView.setOnClickListener(this);

        thirdLevelLayout = (LinearLayout) findViewById(R.id.xingji);
        firstLevelLayout = (LinearLayout) findViewById(R.id.yiji);
        secondLevelLayout = (LinearLayout) findViewById(R.id.erji);
        countView = (TextView) findViewById(R.id.renshu);
        sumMoneyView = (TextView) findViewById(R.id.sumMoney);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
    }

    /**
     * Shows exactly one of the three level panels for levels 1, 2 or 3 and hides the other two.
     * Any other value, including the initial 0, leaves all three panels as the layout set them.
     * The null check covers a call made before initViews has bound them.
     */
    private void updateDistributorLevel(int level)
    {
        if (firstLevelLayout != null &&
                secondLevelLayout != null &&
                thirdLevelLayout != null)
        {
            switch (level)
            {
                case 1:
                    firstLevelLayout
                            .setVisibility(View.VISIBLE);
                    secondLevelLayout
                            .setVisibility(View.GONE);
                    thirdLevelLayout
                            .setVisibility(View.GONE);
                    break;

                case 2:
                    secondLevelLayout
                            .setVisibility(View.VISIBLE);
                    firstLevelLayout
                            .setVisibility(View.GONE);
                    thirdLevelLayout
                            .setVisibility(View.GONE);
                    break;

                case 3:
                    secondLevelLayout
                            .setVisibility(View.GONE);
                    firstLevelLayout
                            .setVisibility(View.GONE);
                    thirdLevelLayout
                            .setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // One Intent is prepared up front; only the branches that open another screen configure
        // and start it.
        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.shaishouyi:
                intent.setClass(YaoQIngActivity.this,
                        ShaiShouYiActivity.class);
                // The earnings screen receives the current level, which is 0 if the broadcast
                // reply has not arrived yet.
                intent.putExtra("distributorLvl",
                        distributorLevel);
                startActivity(intent);
                break;

            case R.id.yaoqinghaoyou:
                // Invite does not navigate directly; it first fetches the share content from the
                // server, and the share sheet opens only if that reply has code "0".
                loadUrlMessage();
                break;

            case R.id.wechat:
                intent.setClass(YaoQIngActivity.this,
                        NewErActivity.class);
                // NewErActivity serves two buttons: the "num" extra (4 here, 5 for promote) tells
                // it which one, and the promote path also passes the current level.
                intent.putExtra("num", 4);
                startActivity(intent);
                break;

            case R.id.tuiguang:
                intent.setClass(YaoQIngActivity.this,
                        NewErActivity.class);
                intent.putExtra("num", 5);
                intent.putExtra("level", distributorLevel);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * 获取分享的东西
     */
    private void loadUrlMessage()
    {

        if (loadingDialog != null)
            loadingDialog.show();
        // A local map, separate from the params field, so that type 6 is included in the
        // signature. The same value is also sent as a form field, so the signed and sent
        // parameters match.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("type", "6");
        String sign = SignUtils.signRequest(
                params, userId, token);

        final FormBody requestBody = new FormBody.Builder().add(
                "userId", userId).add("type", "6").add("sign", sign).add(
                "timestamp", System.currentTimeMillis() / 1000 + "").build();
        final Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/urlMessage.do").post(
                requestBody).build();

        httpClient.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException arg1)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(
                                YaoQIngActivity.this,
                                "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call,
                          final Response response) throws IOException
            {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // As in the broadcast request, an unsuccessful HTTP status only dismisses the
                // dialog and shows nothing further.
                if (response.isSuccessful())
                {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                JSONObject obj = new JSONObject(
                                        AesUtils.decrypt(
                                                AesUtils.decodeBase64(body)));
                                // The opt getters do not throw on missing keys, so a reply without
                                // "code" falls to the else branch instead of the catch block.
                                String code = obj.optString("code");
                                String message = obj.optString(
                                        "message");
                                if (code.equals("0"))
                                {
                                    JSONObject jo = obj
                                            .optJSONObject(
                                                    "result");
                                    // Fields missing from the result object arrive as empty
                                    // strings because of optString, and are passed to the share
                                    // sheet as they are.
                                    String image = jo
                                            .optString("image");
                                    String subTitle = jo
                                            .optString("subTitle");
                                    String title = jo
                                            .optString("title");
                                    String url = jo
                                            .optString("url");
                                    showShare(title,
                                            subTitle, url,
                                            image);
                                }
                                else
                                {
                                    ToastUtils
                                            .showToast(
                                                    YaoQIngActivity.this,
                                                    message);
                                }
                            }
                            catch (JSONException e)
                            {
                                ToastUtils
                                        .showToast(
                                                YaoQIngActivity.this,
                                                "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 分享功能
     */
    private void showShare(String title,
                           String text, String weburl, String imageUrl)
    {
        // Builds the one-key share sheet. The title is also used as the comment, the subtitle is
        // the share text, the site name comes from the app_name resource, and the three link
        // setters all receive the same link tagged with the user's phone.
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // text是分享文本
        oks.setText(text);
        oks.setComment(title);
        oks.setImageUrl(imageUrl);
        oks.setSite(getString(R.string.app_name));
        // The separator depends on whether the link already has a query string: "page?id=1"
        // becomes "page?id=1&parent=" followed by the phone, while "page" becomes "page?parent="
        // followed by the phone.
        if (weburl.contains("?"))
        {
            oks.setTitleUrl(weburl + "&parent=" + phone);
            oks.setSiteUrl(weburl + "&parent=" + phone);
            oks.setUrl(weburl + "&parent=" + phone);
        }
        else
        {
            oks.setTitleUrl(weburl + "?parent=" + phone);
            oks.setSiteUrl(weburl + "?parent=" + phone);
            oks.setUrl(weburl + "?parent=" + phone);
        }
        oks.show(this);
    }
}
