/*
 * Builds the home screen: a banner carousel, a scrolling title with a line of bottom text, and one
 * featured product shown either as a promoted card or as a timed sale with a countdown and a
 * progress bar. onCreateView looks up the views in initView, then starts asynchronous OkHttp calls
 * whose callbacks move to the UI thread to fill them, and pull-to-refresh repeats those calls. For
 * a timed sale, loadIndexProduct derives startCountdown and endCountdown in seconds from server
 * time strings, and two Handler runnables tick them down once a second, reloading the product when
 * a phase ends. Popups for an activity, a ten-second pre-sale countdown and a new-user gift appear
 * depending on server replies, and a SharedPreferences flag carries the gift check across a trip
 * to the login screen.
 */
package com.elriza.fragment;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beiing.flikerprogressbar.FlikerProgressBar;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.model.BannerItem;
import com.elriza.myview.CircleProgressView2;
import com.elriza.myview.ConfirmDialog;
import com.elriza.myview.CustomPtrClassicFrameLayout;
import com.elriza.myview.MarqueTextView;
import com.elriza.myview.RadarView;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.FriendsActivity;
import com.elriza.yhb.FuLiActivity;
import com.elriza.yhb.HotActActivity;
import com.elriza.yhb.LoginActivity;
import com.elriza.yhb.NewLiActivity;
import com.elriza.yhb.OfficialWebActivity;
import com.elriza.yhb.ProductDetailsActivity;
import com.elriza.yhb.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 首页
 */
public class HomeFragment extends CommonBase implements View.OnClickListener {

    /**
     * Entry rows and the two product panels; zhutuiLayout and qiangLayout are toggled by each
     * product reply so that exactly one of them is visible.
     */
    private LinearLayout safeLayout, friendsLayout, fuLiLayout, liBaoLayout, changLayout, zhutuiLayout, qiangLayout;
    private RelativeLayout mainProLayout;
    /**
     * Replaced by a new ConfirmDialog on every showLoginDialog call; the button listeners dismiss
     * whichever instance the field holds at that moment.
     */
    private ConfirmDialog loginDialog;
    private ImageView huodongImage;
    private TextView rate2Text;//投资百分比
    private CircleProgressView2 circleProgress;//圆形进度条
    private TextView productText;
    private TextView miaoshuText;
    private TextView lilvText;
    private TextView dateText;
    private TextView renshuText;
    private TextView leftMoneyText;
    private TextView resumeText;
    private String productName;
    private ImageView buyImage;
    private CustomPtrClassicFrameLayout ptrLayout;
    private LinearLayout mainLayout;
    private SharedPreferences loginPrefs;
    private Dialog loadingDialog;
    /**
     * timer and timerTask drive the digit in the pre-sale popup; a new pair is created each time
     * showCountdownPopup opens a fresh popup.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Server time strings from the last product reply; timeDifference measures them against
     * nowTime to derive startCountdown and endCountdown.
     */
    private String startTime, endTime;
    private ImageView stateImage;
    /**
     * Product id from the last reply, passed as the FPid extra when onClick opens
     * ProductDetailsActivity.
     */
    private int fpId;
    /**
     * Each popup field is reused only while its popup is showing; the show methods replace it with
     * a new PopupWindow whenever it is null or already dismissed.
     */
    private PopupWindow showPopup;
    private PopupWindow actPopup;
    private PopupWindow sharedPopup;
    /**
     * Sale progress bar whose state number and enabled flag encode the sale phase; clicks on it
     * open the product details screen.
     */
    private FlikerProgressBar progressBar;
    private TextView proNameText;
    private TextView rateText;
    private TextView sumMoneyText;
    private TextView maxDateText;
    private TextView unitText;
    private MarqueTextView titleText;
    /**
     * Server-side current time from the last product reply; countdowns are measured from it, not
     * from the device clock, so a wrong phone clock does not shift them.
     */
    private String nowTime;
    private TextView countdownText;
    /**
     * Bottom text from loadContentDetail; besides filling resumeText it is forwarded to
     * FuLiActivity as its message extra.
     */
    private String bottomWord;
    private ConvenientBanner banner;
    /**
     * Countdown fields as filled by both runnables: time4Text shows days, time1Text hours,
     * time2Text minutes and time3Text seconds, each padded to two digits.
     */
    private TextView time1Text, time2Text, time3Text, time4Text;
    /**
     * Seconds until sale start and sale end; a positive value means that moment is still ahead.
     * The runnables subtract one per tick, and every timed-sale product reply sets both afresh.
     */
    private long startCountdown, endCountdown;
    /**
     * Share of the product already invested, as sent by the server. It is cast to int before being
     * compared with 100, so 99.9 counts as not full.
     */
    private double investmentPercent;
    /**
     * Cleared and refilled on every banner reply; BannerHolder reads each page's image from it by
     * position.
     */
    private List<BannerItem> bannerList = new ArrayList<>();//轮播集合
    private String productState = "";
    /**
     * Shared by every request in the fragment. Connect and read each give up after 13 seconds,
     * which loadIndexProduct reports as a timeout in its failure path.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(13L, TimeUnit.SECONDS)
            .readTimeout(13L, TimeUnit.SECONDS)
            .build();
    /**
     * Digit shown in the pre-sale popup. showCountdownPopup sets it to 9 before its timer starts,
     * so the initial 11 is never displayed.
     */
    private int countdown = 11;//倒计时

    /**
     * Cleared by the first code-0 product reply, so the countdown restart and the new-user check
     * in that branch run once per fragment instance.
     */
    private boolean firstLoad = true;//是否首次加载


    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //获取布局
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // initView has to run first: it looks up every view that the loaders and runnables write
        // to, and it shows loadingDialog, which the product callbacks later dismiss.
        initView(view);//填坑
        loadBanner();//获取轮播
        // The start runnable posted next may run before this reply arrives; with startCountdown
        // still 0 it takes its else branch, loading the product again and scheduling endRunnable.
        // The first parsed reply then removes both and reposts the start runnable, so only one
        // chain survives.
        loadIndexProduct();//获取首页产品信息
        //倒计时
        handler.postDelayed(startRunnable, 1000);
        //获取滚动标题和底部文字
        loadContentDetail();
        //活动查询
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after view creation, on the view's own message queue; the popup
                // appears only when the server reports openState 1.
                loadActivityHint();
            }
        }, 1000);

        // Assigned after the requests above have started, yet before any of their UI-thread
        // callbacks run, because those are posted to the main thread, which is still busy
        // executing this method.
        loginPrefs = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // App.isLogin is set from the stored isLogin flag; the friends and welfare entries check
        // it on click.
        App.isLogin = loginPrefs.getBoolean("isLogin", false);
        // Pull-to-refresh header that animates the given text in the primary colour with 15 dp of
        // vertical padding. It is also added as a UI handler so that it receives pull progress and
        // animates.
        in.srain.cube.views.ptr.header.StoreHouseHeader header = new in.srain.cube.views.ptr.header.StoreHouseHeader(getActivity());
        header.setPadding(0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F), 0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F));
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.initWithString("xingchen");
        ptrLayout.setHeaderView(header);
        ptrLayout.addPtrUIHandler(header);
        ptrLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // Refresh is allowed only when the content is scrolled to its top, using the
                // library's default check.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every branch refetches the title text, the product and the banner; the branches
                // differ only in how they restart the countdown chains, since both runnables stop
                // reposting themselves once their count reaches 0.
                loadContentDetail();
                //刷新
                if (endCountdown <= 0) {

                    // Sale over, or no timed sale at all: the start runnable is posted again.
                    // Finding startCountdown at or below 0, it reloads the product and schedules
                    // endRunnable, which restarts the chain.
                    handler.postDelayed(startRunnable, 1000);
                    loadIndexProduct();
                    loadBanner();

                } else if (startCountdown <= 0) {

                    // Sale running: posts created by Handler.post carry what 0, so
                    // removeMessages(0) drops the pending endRunnable. The start runnable,
                    // reposted here, then schedules a single new end chain once it has reloaded.
                    handler.postDelayed(startRunnable, 1000);
                    timerHandler.removeMessages(0);
                    loadIndexProduct();
                    loadBanner();

                } else {
                    // Sale not started yet: the start runnable is already ticking, so only the
                    // data is reloaded.
                    loadIndexProduct();
                    loadBanner();
                }


            }
        });

        return view;
    }

    /**
     * Called by startRunnable when 10 seconds remain before the sale. Nothing happens while an
     * earlier popup is still showing. Its own timer shows 9 one second after opening and counts
     * down once a second, so 0 appears as the start countdown runs out and startRunnable dismisses
     * the popup.
     */
    private void showCountdownPopup() {
        if (showPopup == null || !showPopup.isShowing()) {

            countdown = 9;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View showContent = inflater.inflate(R.layout.act_pop, null);

            // -1 for width and height is MATCH_PARENT, so the popup fills the screen; the final
            // true makes it focusable.
            showPopup = new PopupWindow(showContent, -1, -1, true);
            showPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Lets the popup window extend past the screen bounds instead of being clipped to
            // them.
            showPopup.setClippingEnabled(false);

            RadarView radarViewMp = showContent.findViewById(R.id.radar_view);
            // Starts the radar sweep animation for as long as the popup is shown.
            radarViewMp.setSearching(true);

            countdownText = showContent.findViewById(R.id.daojishi);

            ImageView closeImage = showContent.findViewById(R.id.close);
            // Timer runs its task on a background thread, so every tick posts the text change to
            // the UI thread.
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownText.setText(countdown + "");
                            countdown--;
                            if (countdown < 0) {
                                // Cancelling the task after 0 has been shown stops further ticks;
                                // e.g. ticks one through ten show 9 down to 0, and the eleventh
                                // never runs.
                                timerTask.cancel();
                            }
                        }
                    });

                }
            };

            countdown = 9;

            // First tick after 1000 ms, then one every 1000 ms.
            timer.schedule(timerTask, 1000, 1000);

            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup.dismiss();

                }
            });

            //弹出窗口出现的位置
            View main = LayoutInflater.from(getActivity()).inflate(R.layout.activity_main, null);

            // Anchored to a freshly inflated copy of the activity layout rather than to a view
            // already on screen.
            showPopup.showAsDropDown(main);
        }
    }

    /**
     * Full-screen promotional popup built from loadActivityHint's result. Tapping the image closes
     * the popup and opens OfficialWebActivity as type 3 with the url, using the image and the
     * share name as share extras; the close button only dismisses.
     */
    private void showActivityPopup(String url, String img, String shareName) {

        if (actPopup == null || !actPopup.isShowing()) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View showContent = inflater.inflate(R.layout.pop_act, null);

            actPopup = new PopupWindow(showContent, -1, -1, true);
            actPopup.setClippingEnabled(false);

            ImageView iamge = showContent.findViewById(R.id.iamge);
            ImageView close = showContent.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actPopup.dismiss();
                }
            });

            // Loads the remote promotional image into the popup's image view.
            ImageLoader.loadImageFull(getActivity(), img, iamge);

            iamge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    actPopup.dismiss();

                    Intent intent = new Intent(getActivity(), OfficialWebActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("url", url);
                    intent.putExtra("shareImg", img);
                    intent.putExtra("shareName", shareName);
                    intent.putExtra("subTitle", shareName);
                    startActivity(intent);
                }
            });

            //弹出窗口出现的位置
            View main = LayoutInflater.from(getActivity()).inflate(R.layout.activity_main, null);

            actPopup.showAsDropDown(main);

        }
    }

    /**
     * Posts the stored userId to the new-user endpoint. Only a reply with code 0 and result.status
     * 1 leads to action: type "0", used after the first product load, shows the gift popup in its
     * type "1" form, and any other type, used by onResume after login, opens NewLiActivity
     * directly. Network failures, non-2xx replies and JSON errors are silently ignored.
     */
    private void checkNewUserShare(final String type) {
        FormBody params = new FormBody.Builder()
                .add("userId", loginPrefs.getString("userId", ""))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/getNisNShare.do")
                .post(params)
                .build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here on the callback thread because reading it is network
                    // I/O; only parsing and UI work move to the main thread.
                    String json = response.body().string();
                    // The fragment may be detached by the time the reply arrives; in that case the
                    // result is dropped.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unlike the other endpoints in this fragment, this reply is
                                // Base64 text of an AES-encrypted JSON object, so it is decoded
                                // and decrypted before parsing.
                                JSONObject data = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(json)));
                                String status = data.getString("code");
                                if (status.equals("0")) {
                                    JSONObject result = data.getJSONObject("result");
                                    String isNew = result.getString("status");
                                    if (isNew.equals("1")) {
                                        if (type.equals("0")) {
                                            showSharedPopup("1");
                                        } else {
                                            Intent intent = new Intent(getActivity(), NewLiActivity.class);
                                            HomeFragment.this.startActivity(intent);
                                        }
                                    }
                                }

                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Type "1" uses share_lingqu_2, and its button opens NewLiActivity. Any other type uses
     * share_lingqu_1, and its button opens LoginActivity. It also sets shared_xslb to "1", so that
     * onResume() later runs checkNewUserShare("1") once a userId is stored.
     */
    private void showSharedPopup(String type) {

        // Does nothing while this popup is still showing, so repeated triggers do not stack
        // popups.
        if (sharedPopup == null || !sharedPopup.isShowing()) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View showContent = inflater.inflate(R.layout.pop_shared, null);

            // Full screen and focusable; unlike the other two popups, clipping is left enabled.
            sharedPopup = new PopupWindow(showContent, -1, -1, true);

            ImageView lingquImage = showContent.findViewById(R.id.btn_lingqu);
            TextView closeText = showContent.findViewById(R.id.btn_close);

            if (type.equals("1")) {
                // Glide loads the image matching the type into the claim button, centre-cropped.
                com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(R.mipmap.share_lingqu_2)).centerCrop().into(lingquImage);
            } else {
                com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(R.mipmap.share_lingqu_1)).centerCrop().into(lingquImage);
            }

            lingquImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (type.equals("1")) {
                        Intent intent = new Intent(getActivity(), NewLiActivity.class);
                        startActivity(intent);
                        sharedPopup.dismiss();

                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        // onResume() reads this flag, resets it to "0" and then checks new-user status.
                        getActivity().getSharedPreferences("shared_xslb", Context.MODE_PRIVATE).edit().putString("shared_xslb", "1").apply();
                        sharedPopup.dismiss();
                    }
                }
            });

            closeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    sharedPopup.dismiss();
                }
            });

            //弹出窗口出现的位置
            View main = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main, null);
            // Anchored to a freshly inflated copy of the fragment layout rather than to a view on
            // screen.
            sharedPopup.showAsDropDown(main);
        }
    }

    /**
     * Fetches the scrolling title and the bottom text. On code 0 a blank title falls back to the
     * default slogan; a non-zero code or malformed JSON sets both default texts. Network failures
     * and non-2xx replies leave the current texts unchanged.
     */
    private void loadContentDetail() {

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/contentDetail.do")
                .get().build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String json = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject newsJson = new JSONObject(json);

                                    if (newsJson.getString("code").equals("0")) {
                                        JSONObject result = newsJson.optJSONObject("result");
                                        bottomWord = result.optString("bottomWord");

                                        // Blank is tested after trimming, so a title of "  " falls
                                        // back to the slogan, while a non-blank title is shown
                                        // untrimmed.
                                        String title = result.optString("title").trim().length() == 0 ? "惠生活惠理财，理财就上星辰。" : result.optString("title");

                                        titleText.setText(title);
                                        resumeText.setText(bottomWord);
                                    } else {
                                        titleText.setText("惠生活惠理财，理财就上星辰。");
                                        resumeText.setText("账户安全由银行和保理公司共同保障");
                                    }
                                } catch (JSONException e) {
                                    titleText.setText("惠生活惠理财，理财就上星辰。");
                                    resumeText.setText("账户安全由银行和保理公司共同保障");
                                }
                            }
                        });


                    }
                }
            }
        });

    }

    /**
     * 查询活动
     */
    private void loadActivityHint() {

        // Asks the server for a current activity. On code 0 with openState 1 it shows
        // showActivityPopup with the returned url, image and share name; other codes, network
        // failures and non-2xx replies are ignored, and malformed JSON shows a toast.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/activityHint.do")
                .get().build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String json = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject newsJson = new JSONObject(json);

                                    if (newsJson.optString("code").equals("0")) {
                                        JSONObject result = newsJson.optJSONObject("result");

                                        String openState = result.optString("openState");
                                        String img = result.optString("image");
                                        String shareName = result.optString("shareName");
                                        String url = result.optString("url");

                                        if (openState.equals("1")) {
                                            showActivityPopup(url, img, shareName);
                                        }

                                    }
                                } catch (JSONException e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    //轮播
    private void loadBanner() {
        //轮播
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "index/getBannerPage.do").build();
        // Fetches the banner list and rebuilds the carousel. The body is parsed whatever the HTTP
        // status: a body that is not JSON ends in the data-error toast, and a non-zero code shows
        // the server's message.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                //请求失败

            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                final String json = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject data = new JSONObject(json);
                                String code = data.optString("code");
                                String message = data.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = data.getJSONObject("result");
                                    JSONArray dataList = result.getJSONArray("dataList");
                                    //清除集合中所有数据
                                    bannerList.clear();
                                    // Each entry becomes one BannerItem; absent fields become
                                    // empty strings through optString.
                                    for (int i = 0; i < dataList.length(); i++) {
                                        JSONObject object = dataList.getJSONObject(i);
                                        String image = object.optString("image");
                                        String url = object.optString("url");
                                        String shareName = object.optString("shareName");
                                        String shareImg = object.optString("shareImg");
                                        String subTitle = object.optString("subTitle");
                                        BannerItem item = new BannerItem(image, shareName, url, shareImg, subTitle);
                                        bannerList.add(item);

                                    }
                                    /**
                                     * 设置轮播效果
                                     */
                                    if (banner != null) {
                                        // setPages is called again on every reply with the same
                                        // list object, so the carousel is rebuilt rather than
                                        // extended; the creator returns a new BannerHolder
                                        // whenever the library asks for one.
                                        banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
                                            public BannerHolder createHolder() {
                                                return new BannerHolder();
                                            }
                                        }, bannerList)
                                                //设置指示器图片和位置
                                                .setPageIndicator(new int[]{R.mipmap.ic_page_unfouce, R.mipmap.ic_page_fouce})
                                                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), message);
                                    }
                                }
                            } catch (JSONException e) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the featured product and drives the whole product area. Both callbacks first close
     * the loading dialog and end any refresh animation. On code 0, state 0 fills the promoted
     * card; any other state fills the timed-sale panel, derives both countdowns from the server's
     * nowTime and sets the progress bar for the current phase. The first such reply also restarts
     * the start runnable and runs the new-user check.
     */
    private void loadIndexProduct() {

        httpClient.newCall(HttpUtils.buildRequest(ApiConstants.appBaseUrl + "index/getIndexPro.do")).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException exception) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (ptrLayout != null) {
                                ptrLayout.refreshComplete();
                            }
                            // A failed connection, a timeout after httpClient's 13 seconds and any
                            // other I/O error each get their own message; all three ask the user
                            // to pull down to retry.
                            if (exception instanceof ConnectException) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接失败，请下拉刷新页面~");
                                }
                            } else if (exception instanceof SocketTimeoutException) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接超时，请下拉刷新页面~");
                                }
                            } else {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接异常，请下拉刷新页面~");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Posted for every reply, successful or not, so the dialog and the refresh
                // indicator close even on an HTTP error status.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (ptrLayout != null) {
                                ptrLayout.refreshComplete();
                            }
                        }
                    });
                }
                // Non-2xx replies stop here without a toast, leaving the panels as they were.
                if (response.isSuccessful()) {
                    final String json = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject(json);
                                    String code = object.optString("code");
                                    String message = object.optString("message");
                                    if (code.equals("0")) {
                                        JSONObject result = object.optJSONObject("result");
                                        // Absent keys fall back to org.json defaults: NaN from
                                        // optDouble, 0 from optInt and an empty string from
                                        // optString, so a sparse result still fills the views.
                                        double yearRate = result.optDouble("yearRates");//利率
                                        fpId = result.optInt("FPid");
                                        double sumMoney = result.optDouble("sumMoney");//项目总额
                                        productName = result.optString("FProductsName");
                                        productState = result.optString("FProductsState");
                                        int count = result.optInt("count");//投资人数
                                        endTime = result.optString("endtime");//结束时间
                                        int maxDate = result.optInt("FProductsMaxDate");//期限
                                        investmentPercent = result.optDouble("investmentPro");//投资进度
                                        startTime = result.optString("starttime");//开始时间
                                        double remainMoney = result.optDouble("remainMoney");//剩余可投
                                        nowTime = result.optString("nowTime");//服务器时间
                                        // Only state 0 selects the promoted card; every other
                                        // value is treated as a timed sale.
                                        int state = result.optInt("state");
                                        if (state == 0) {//主推产品
                                            qiangLayout.setVisibility(View.GONE);
                                            zhutuiLayout.setVisibility(View.VISIBLE);
                                            //赋值
                                            productText.setText(productName);
                                            //产品描述
                                            miaoshuText.setText(productName);
                                            //投资百分比
                                            rate2Text.setText("投资百分比: " + MoneyFormatter.formatTwoDecimals(investmentPercent, 1) + "%");
                                            //期限
                                            dateText.setText(String.valueOf(maxDate));
                                            //设置进度
                                            circleProgress.setProgress((int) investmentPercent);
                                            lilvText.setText(MoneyFormatter.formatTwoDecimals(yearRate, 1));
                                            renshuText.setText(count + "人");
                                            leftMoneyText.setText(MoneyFormatter.formatTwoDecimals(remainMoney, 0) + "元");
                                            //设置剩余可投金额样式
                                            MoneyFormatter.setAmountText(remainMoney, leftMoneyText, null);


                                        } else {//抢购进中/即将开始

                                            zhutuiLayout.setVisibility(View.GONE);
                                            qiangLayout.setVisibility(View.VISIBLE);

                                            // Each countdown is target minus nowTime in whole
                                            // seconds: with nowTime 10:00:00 and starttime
                                            // 10:05:00, startCountdown is 300. A time already past
                                            // gives a negative value, which the phase tests below
                                            // treat like 0.
                                            startCountdown = timeDifference(nowTime, startTime);
                                            endCountdown = timeDifference(nowTime, endTime);
                                            rateText.setText(MoneyFormatter.formatTwoDecimals(yearRate, 1));
                                            proNameText.setText(productName);
                                            maxDateText.setText(String.valueOf(maxDate));
                                            //设置项目总额样式
                                            MoneyFormatter.setAmountText(sumMoney, sumMoneyText, unitText);


                                            // Bar state by phase. When both countdowns are over,
                                            // the bar is disabled, in state 1 if full or state 3
                                            // with the progress drawn otherwise. When the sale has
                                            // started but not ended, it is disabled in state 1 if
                                            // full, or else enabled in state 2. When the sale has
                                            // not started, it is disabled in state 0. Each
                                            // setState is skipped when progressBar.isState(n) already
                                            // returns true for that state.
                                            if (startCountdown <= 0 && endCountdown <= 0) {//开始和结束倒计时都已结束
                                                progressBar.setEnabled(false);
                                                if ((int) investmentPercent == 100) {
                                                    if (!progressBar.isState(1)) {
                                                        progressBar.setState(1);
                                                    }
                                                } else {
                                                    progressBar.setProgress((int) investmentPercent);
                                                    if (!progressBar.isState(3)) {
                                                        progressBar.setState(3);
                                                    }
                                                }

                                            } else if (startCountdown <= 0 && endCountdown > 0) {
                                                if ((int) investmentPercent == 100) {
                                                    progressBar.setEnabled(false);
                                                    if (!progressBar.isState(1)) {
                                                        progressBar.setState(1);
                                                    }
                                                } else {
                                                    progressBar.setEnabled(true);
                                                    // progressBar.reset() runs before the new value is set,
                                                    // and only when the percent has dropped below the
                                                    // bar's current progress.
                                                    if (investmentPercent < progressBar.getProgress()) {
                                                        progressBar.reset();
                                                    }
                                                    progressBar.setProgress((int) investmentPercent);
                                                    if (!progressBar.isState(2)) {
                                                        progressBar.setState(2);
                                                    }
                                                }
                                            } else if (startCountdown > 0) {
                                                // Not started: the progress value is left untouched,
                                                // and startRunnable keeps the bar disabled in state
                                                // 0 while it ticks.
                                                progressBar.setEnabled(false);
                                                if (!progressBar.isState(0)) {
                                                    progressBar.setState(0);
                                                }
                                            }

                                        }

                                        // Made visible only by a code-0 reply; error replies never
                                        // change it.
                                        mainLayout.setVisibility(View.VISIBLE);

                                        if (firstLoad) {
                                            firstLoad = false;
                                            // Restart the countdown chain now that the first values are known.
                                            handler.removeCallbacks(startRunnable);
                                            // The pending endRunnable must go too: the start
                                            // runnable may already have taken its else branch and
                                            // scheduled one, and keeping it would leave two end
                                            // chains once the reposted start runnable schedules
                                            // another.
                                            timerHandler.removeCallbacks(endRunnable);
                                            handler.postDelayed(startRunnable, 1000);
                                            // Type "0" means that a new user gets the gift popup
                                            // over the home screen, once per fragment instance.
                                            checkNewUserShare("0");
                                        }


                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
                                        }
                                    }

                                } catch (JSONException e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });

                    }

                }
            }
        });
    }

    /**
     * Returns endTime1 minus startTime in whole seconds, after turning every "/" into "-" so that
     * slash-separated dates also match yyyy-MM-dd HH:mm:ss; e.g. 10:00:00 to 10:01:30 on one day
     * gives 90. If either string fails to parse, 0 is returned, which callers treat as a countdown
     * already over. Here the parameter startTime shadows the field; callers pass nowTime.
     */
    private long timeDifference(String startTime, String endTime1) {

        long time = 0;
        //判断时间分隔符，转换格式
        if (startTime.contains("/")) {
            startTime = startTime.replaceAll("/", "-");
        }
        if (endTime1.contains("/")) {
            endTime1 = endTime1.replaceAll("/", "-");
        }
        //格式化时间对象
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = format.parse(startTime);
            Date date2 = format.parse(endTime1);
            //当前时间
            long minuteNow = date1.getTime();
            //结束时间
            long minuteEnd = date2.getTime();
            // Integer division truncates toward zero, so -1500 ms gives -1 rather than -2.
            time = (minuteEnd - minuteNow) / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Looks up the views, sizes them for the screen width and the current skin, and shows the
     * loading dialog. The banner spans the full width at 0.53 of it in height, e.g. 1080 px wide
     * gives 572 px.
     */
    private void initView(View view) {

        final WindowManager wimanager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wimanager.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;


        banner = view.findViewById(R.id.myBan);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(width, (int) (width * 0.53));
        banner.setLayoutParams(params3);
        titleText = view.findViewById(R.id.title);
        mainLayout = view.findViewById(R.id.mainLayout);
        // The user cannot cancel the loading dialog. It is closed by loadIndexProduct's callbacks
        // or in onDestroy().
        loadingDialog = DialogUtil.createLoadingDialog(getActivity(), "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        unitText = view.findViewById(R.id.txt_danwei);
        rateText = view.findViewById(R.id.rate);
        proNameText = view.findViewById(R.id.proName);
        maxDateText = view.findViewById(R.id.maxDate);
        safeLayout = view.findViewById(R.id.safe);
        sumMoneyText = view.findViewById(R.id.sumMoney);
        safeLayout.setOnClickListener(this);
        friendsLayout = view.findViewById(R.id.friends);
        friendsLayout.setOnClickListener(this);
        liBaoLayout = view.findViewById(R.id.liBao);
        liBaoLayout.setOnClickListener(this);
        fuLiLayout = view.findViewById(R.id.fuLi);
        fuLiLayout.setOnClickListener(this);

        // A fixed 175 dp square for the promoted card's container and 190 dp for the circular
        // progress view, each centred in its RelativeLayout parent; params2 is applied to
        // circleProgress further down.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DialogUtil.dp2px(getActivity(), 175.0F), DialogUtil.dp2px(getActivity(), 175.0F));

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DialogUtil.dp2px(getActivity(), 190.0F), DialogUtil.dp2px(getActivity(), 190.0F));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainProLayout = view.findViewById(R.id.mainPro);
        mainProLayout.setLayoutParams(params);


        resumeText = view.findViewById(R.id.resume);
        ptrLayout = view.findViewById(R.id.ptr);
        View linear1 = view.findViewById(R.id.linear1);
        View linear2 = view.findViewById(R.id.linear2);
        View linear3 = view.findViewById(R.id.linear3);

        huodongImage = view.findViewById(R.id.img_huodong);
        huodongImage.setOnClickListener(this);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.skin_bg), android.R.color.transparent, R.mipmap.skin_shouye_bg);
        LinearLayout skinBgLayout = view.findViewById(R.id.skin_bg);
        // Skin type 1 shows the activity image: skin_huodong when skin_banner is "0", otherwise
        // skin_huodong_lingqu. The separators become 1 x 20 dp and the background block is sized
        // around the image.
        if (SkinUtils.skinType.equals("1")) {
            if (SkinUtils.getPreference(getActivity(), "skin_banner", "0").equals("0")) {
                com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(R.mipmap.skin_huodong)).centerCrop().into(huodongImage);
            } else {
                com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(R.mipmap.skin_huodong_lingqu)).centerCrop().into(huodongImage);
            }
            huodongImage.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams hengtiaoParams = new LinearLayout.LayoutParams(DialogUtil.dip2px(getActivity(), 1.0F), DialogUtil.dip2px(getActivity(), 20.0F));

            linear1.setLayoutParams(hengtiaoParams);
            linear2.setLayoutParams(hengtiaoParams);
            linear3.setLayoutParams(hengtiaoParams);

            // Image width is the screen width minus 40 dp of side margins, and its height is 0.372
            // of that; e.g. 1080 px at density 3 gives 960 x 357 px.
            int imageWidth = width - DialogUtil.dip2px(getActivity(), 40.0F);
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(imageWidth, (int) (imageWidth * 0.372));
            params4.setMargins(DialogUtil.dip2px(getActivity(), 20.0F), DialogUtil.dip2px(getActivity(), 20.0F), DialogUtil.dip2px(getActivity(), 20.0F), DialogUtil.dip2px(getActivity(), 20.0F));
            huodongImage.setLayoutParams(params4);

            // The background block is the image height plus 143 dp, so it grows with the image.
            LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (imageWidth * 0.372) + DialogUtil.dip2px(getActivity(), 143.0F));
            skinBgLayout.setLayoutParams(bgParams);

        } else {
            // Any other skin hides the activity image, stretches the separators to full height and
            // lets the background wrap its content.
            huodongImage.setVisibility(View.GONE);

            LinearLayout.LayoutParams hengtiaoParams = new LinearLayout.LayoutParams(DialogUtil.dip2px(getActivity(), 1.0F), LinearLayout.LayoutParams.MATCH_PARENT);

            linear1.setLayoutParams(hengtiaoParams);
            linear2.setLayoutParams(hengtiaoParams);
            linear3.setLayoutParams(hengtiaoParams);

            LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skinBgLayout.setLayoutParams(bgParams);
        }

        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.ivHom), R.mipmap.hom, R.mipmap.skin_hom);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.skin_laba_bg), R.color.white, R.color.TRANSLUCENT);
        SkinUtils.setSkinTextColor(getActivity(), view.findViewById(R.id.title), R.color.colorPrimary, R.color.white);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.skin_hengtiao_bg), R.color.white, android.R.color.transparent);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_safep), R.mipmap.safep, R.mipmap.skin_safep);
        SkinUtils.setSkinLayoutSize(getActivity(), view.findViewById(R.id.img_safep), 38, 46, 50, 60);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_yqhy), R.mipmap.yqhy, R.mipmap.skin_yqhy);
        SkinUtils.setSkinLayoutSize(getActivity(), view.findViewById(R.id.img_yqhy), 38, 46, 50, 60);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_newerlb), R.mipmap.newerlb, R.mipmap.skin_newerlb);
        SkinUtils.setSkinLayoutSize(getActivity(), view.findViewById(R.id.img_newerlb), 38, 46, 50, 60);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_evedfl), R.mipmap.evedfl, R.mipmap.skin_evedfl);
        SkinUtils.setSkinLayoutSize(getActivity(), view.findViewById(R.id.img_evedfl), 38, 46, 50, 60);


        time1Text = view.findViewById(R.id.tvtime1);
        time2Text = view.findViewById(R.id.tvtime2);
        time3Text = view.findViewById(R.id.tvtime3);
        time4Text = view.findViewById(R.id.tvtime4);
        progressBar = view.findViewById(R.id.flikerProgress);
        // The bar starts disabled in state 0 until a product reply or the start runnable sets its
        // phase.
        progressBar.setEnabled(false);
        progressBar.setState(0);
        progressBar.setOnClickListener(this);
        stateImage = view.findViewById(R.id.state);
        changLayout = view.findViewById(R.id.changLin);
        changLayout.setOnClickListener(this);

        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.biaoqian), R.mipmap.jplc, R.mipmap.skin_jplc);
        SkinUtils.setSkinTextColor(getActivity(), view.findViewById(R.id.proName), R.color.per, R.color.linecolor);

        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.qiang_bg), R.color.white, R.mipmap.skin_shouye);

        zhutuiLayout = view.findViewById(R.id.zhutui);
        qiangLayout = view.findViewById(R.id.qiang);
        rate2Text = view.findViewById(R.id.rate2);
        circleProgress = view.findViewById(R.id.circleProgressbar);
        circleProgress.setLayoutParams(params2);
        productText = view.findViewById(R.id.product);
        miaoshuText = view.findViewById(R.id.miaoshu);
        lilvText = view.findViewById(R.id.lilv);
        dateText = view.findViewById(R.id.tvDate);
        buyImage = view.findViewById(R.id.buy);
        buyImage.setOnClickListener(HomeFragment.this);
        renshuText = view.findViewById(R.id.renshu);
        leftMoneyText = view.findViewById(R.id.leftMoney);

        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.lc), R.mipmap.jplc, R.mipmap.skin_jplc);
    }

    //格式化时间
    public String formatTime(Long second) {
        // Splits a seconds count into day, hour, minute and second fields joined by the full-width
        // colon "：", the separator the runnables split on; e.g. 90061 gives "1：1：1：1". Nothing is
        // padded here, and intValue keeps only the low 32 bits of counts larger than an int.
        int s = second.intValue();
        int minite = 0;
        int day = 0;
        int hour = 0;
        //将秒数转化成分钟
        if (s > 59) {
            minite = s / 60;
            s = s % 60;
        }
        //将分钟转化成小时
        if (minite > 59) {
            hour = minite / 60;
            minite = minite % 60;
        }
        //将小时转化成天
        if (hour > 23) {
            day = hour / 24;
            hour = hour % 24;
        }
        return day + "：" + hour + "：" + minite + "：" + s;
    }

    /**
     * Both handlers bind to the looper of the thread that constructs the fragment, normally the
     * main thread, so the runnables may touch views. handler carries startRunnable and
     * timerHandler carries endRunnable, which lets refresh clear one chain without touching the
     * other.
     */
    Handler handler = new Handler();
    Handler timerHandler = new Handler();
    //开始时间
    Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            // While startCountdown is positive, each run subtracts one second, shows the
            // remainder, marks the panel with the start image, keeps the bar disabled in state 0
            // and reposts itself a second later. At 0 or below it stops reposting: it reloads the
            // product, recomputes endCountdown, hands over to endRunnable and closes the pre-sale
            // popup.
            if (startCountdown > 0) {
                startCountdown--;

                String time = formatTime(startCountdown);
                String[] timeArray = time.split("：");

                for (int i = 0; i < timeArray.length; i++) {
                    if (i == 0) {
                        // Pads single digits: 7 becomes "07", while 12 stays "12".
                        if (Integer.valueOf(timeArray[0]) >= 10) {
                            time4Text.setText(timeArray[0]);
                        } else {
                            time4Text.setText("0" + timeArray[0]);
                        }
                    }
                    if (i == 1) {
                        if (Integer.valueOf(timeArray[1]) >= 10) {
                            time1Text.setText(timeArray[1]);
                        } else {
                            time1Text.setText("0" + timeArray[1]);
                        }
                    }
                    if (i == 2) {
                        if (Integer.valueOf(timeArray[2]) >= 10) {
                            time2Text.setText(timeArray[2]);
                        } else {
                            time2Text.setText("0" + timeArray[2]);
                        }
                    }
                    if (i == 3) {
                        if (Integer.valueOf(timeArray[3]) >= 10) {
                            time3Text.setText(timeArray[3]);
                        } else {
                            time3Text.setText("0" + timeArray[3]);
                        }
                    }
                }

                changLayout.setVisibility(View.VISIBLE);
                if(getActivity()!=null){
                    stateImage.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(),R.mipmap.start));
                }
                progressBar.setEnabled(false);//进度条不可点击
                if (!progressBar.isState(0)) {//设置第0状态
                    progressBar.setState(0);
                }
                handler.postDelayed(this, 1000);
            } else {
                //开始倒计时结束，调用接口
                loadIndexProduct();
                //计算结束倒计时
                if (endTime != null) {
                    // Uses nowTime from the last reply, not the present moment; the reload above
                    // sets both countdowns again when its reply arrives.
                    endCountdown = timeDifference(nowTime, endTime);
                }
                timerHandler.postDelayed(endRunnable, 1000);
                //倒计时弹窗消失
                if (showPopup != null && showPopup.isShowing()) {
                    showPopup.dismiss();
                }
            }

            // Tested after the decrement, so the popup opens on the tick that leaves exactly 10
            // seconds. Its own digit then shows 9 a second later and reaches 0 as the sale starts.
            if (startCountdown == 10) {
                //倒计时剩10秒时弹出提示窗
                showCountdownPopup();
            }


        }
    };

    //结束时间
    Runnable endRunnable = new Runnable() {

        @Override
        public void run() {
            // Counterpart of startRunnable for the selling phase. While endCountdown is positive
            // it ticks, shows the remaining time with the end image, and holds the bar disabled in
            // state 1 if sold out or enabled in state 2 with the current percent. When the count
            // runs out it hides the countdown row, sets the final state and reloads the product.
            if (endCountdown > 0) {
                endCountdown--;

                String time = formatTime(endCountdown);
                String[] timeArray = time.split("：");

                for (int i = 0; i < timeArray.length; i++) {
                    if (i == 0) {
                        if (Integer.valueOf(timeArray[0]) >= 10) {
                            time4Text.setText(timeArray[0]);
                        } else {
                            time4Text.setText("0" + timeArray[0]);
                        }
                    }
                    if (i == 1) {
                        if (Integer.valueOf(timeArray[1]) >= 10) {
                            time1Text.setText(timeArray[1]);
                        } else {
                            time1Text.setText("0" + timeArray[1]);
                        }
                    }
                    if (i == 2) {
                        if (Integer.valueOf(timeArray[2]) >= 10) {
                            time2Text.setText(timeArray[2]);
                        } else {
                            time2Text.setText("0" + timeArray[2]);
                        }
                    }
                    if (i == 3) {
                        if (Integer.valueOf(timeArray[3]) >= 10) {
                            time3Text.setText(timeArray[3]);
                        } else {
                            time3Text.setText("0" + timeArray[3]);
                        }
                    }
                }

                changLayout.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    stateImage.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.mipmap.jieshu));
                }

                if ((int) investmentPercent == 100) {
                    progressBar.setEnabled(false);
                    if (!progressBar.isState(1)) {
                        progressBar.setState(1);
                    }
                } else {
                    progressBar.setEnabled(true);
                    progressBar.setProgress((int) investmentPercent);
                    if (investmentPercent < progressBar.getProgress()) {
                        progressBar.reset();
                    }
                    if (!progressBar.isState(2)) {
                        progressBar.setState(2);
                    }
                }
                // Reposted on timerHandler, so a refresh's removeMessages(0) can drop it.
                timerHandler.postDelayed(endRunnable, 1000);
            } else {
                // Final state: 1 when the percent truncates to 100, otherwise 3 with the percent
                // drawn.
                changLayout.setVisibility(View.GONE);
                progressBar.setEnabled(false);
                if ((int) investmentPercent == 100) {
                    if (!progressBar.isState(1)) {
                        progressBar.setState(1);
                    }
                } else {
                    progressBar.setProgress((int) investmentPercent);
                    if (!progressBar.isState(3)) {
                        progressBar.setState(3);
                    }
                }
                // Reloads without reposting, so this chain ends here until a pull-to-refresh
                // restarts it.
                loadIndexProduct();
            }
        }
    };

    /**
     * Renders one carousel page as an image; the library creates holders through the creator given
     * to setPages and calls UpdateUI with each page's position and item.
     */
    public class BannerHolder implements com.bigkoo.convenientbanner.holder.Holder<BannerItem> {

        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            return imageView;
        }

        @Override
        public void UpdateUI(final Context context, int position, final BannerItem item) {
            // Reads the image from bannerList at the given position, showing the placeholder while
            // it loads and the same drawable if loading fails.
            com.bumptech.glide.Glide.with(context)
                    .load(bannerList.get(position).getImage())
                    .centerCrop().error(R.mipmap.logo_zwt)
                    .placeholder(R.mipmap.logo_zwt)
                    .into(imageView);

            // The listener is set again on every bind, so a recycled page view always opens the
            // item it currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty url makes the slide do nothing on tap.
                    if (item.getUrl() != null && !"".equals(item.getUrl())) {
                        Intent intent = new Intent(getActivity(), OfficialWebActivity.class);

                        // Any url containing mall/index.html is replaced by the host's mall page
                        // with the stored userId appended and opened as type 9; other urls open as
                        // type 3 with the item's share extras.
                        if (item.getUrl().contains("mall/index.html")) {
                            intent.putExtra("url", ApiConstants.defaultHostUrl + "/mall/index.html?userId=" +
                                    loginPrefs.getString("userId", ""));
                            intent.putExtra("type", 9);
                            HomeFragment.this.startActivity(intent);

                        } else {
                            intent.putExtra("type", 3);
                            intent.putExtra("url", item.getUrl());
                            intent.putExtra("shareImg", item.getShareImg());
                            intent.putExtra("shareName", item.getShareName());
                            intent.putExtra("subTitle", item.getSubTitle());

                            HomeFragment.this.startActivity(intent);
                        }

                    }
                }
            });

        }
    }

    /**
     * Handles every view registered with this fragment as its listener. The details intent is
     * built up front with the current fpId and productName and zero defaults, but only the
     * progress bar and the buy button use it. The friends and welfare entries require App.isLogin
     * and otherwise show the login dialog.
     */
    @Override
    public void onClick(View view) {
        //跳转详情
        Intent detailsIntent = new Intent(getActivity(), ProductDetailsActivity.class);
        detailsIntent.putExtra("FPid", fpId);
        detailsIntent.putExtra("actId", 0);
        detailsIntent.putExtra("actMon", 0.00);
        detailsIntent.putExtra("type", 0);
        detailsIntent.putExtra("day", 0);
        detailsIntent.putExtra("rule", 0);
        detailsIntent.putExtra("proName", productName);

        switch (view.getId()) {
            // Dismisses the pre-sale popup if it is showing.
            case R.id.close:
                if (showPopup != null && showPopup.isShowing()) {
                    showPopup.dismiss();
                }
                break;
            case R.id.safe://安全保障
                Intent safeIntent = new Intent(getActivity(), OfficialWebActivity.class);
                safeIntent.putExtra("type", 2);
                safeIntent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/m-aqbz.html");
                startActivity(safeIntent);

                break;
            case R.id.friends://邀请好友
                if (App.isLogin) {
                    Intent friendIntent = new Intent(getActivity(), FriendsActivity.class);

                    startActivity(friendIntent);
                } else {
                    showLoginDialog();
                }

                break;
            case R.id.liBao://新人礼包
                Intent libaoIntent = new Intent(getActivity(), NewLiActivity.class);
                startActivity(libaoIntent);
                break;
            case R.id.fuLi://福利
                if (App.isLogin) {
                    Intent fuLiIntent = new Intent(getActivity(), FuLiActivity.class);
                    fuLiIntent.putExtra("message", bottomWord);
                    startActivity(fuLiIntent);
                } else {
                    showLoginDialog();
                }

                break;

            // With skin_banner "0" the image opens the hot-activity list; otherwise the stored
            // skin_bannerUrl opens in the web screen as type 14, falling back to the list when
            // that url is empty.
            case R.id.img_huodong:
                if (SkinUtils.getPreference(getActivity(), "skin_banner", "0").equals("0")) {
                    Intent hotActIntent = new Intent(getActivity(), HotActActivity.class);
                    startActivity(hotActIntent);
                } else {
                    String url = SkinUtils.getPreference(getActivity(), "skin_bannerUrl", "");
                    if (url.equals("")) {
                        Intent hotActIntent = new Intent(getActivity(), HotActActivity.class);
                        startActivity(hotActIntent);
                    } else {
                        Intent intent = new Intent(getActivity(), OfficialWebActivity.class);
                        intent.putExtra("type", 14);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }

                break;

            case R.id.flikerProgress://进度条
                startActivity(detailsIntent);
                break;
            case R.id.buy://购买

                startActivity(detailsIntent);
                break;
        }

    }

    /**
     * Builds a fresh confirm dialog on each call. Confirming opens LoginActivity and then
     * dismisses the dialog; cancelling only dismisses it.
     */
    private void showLoginDialog() {

        loginDialog = new ConfirmDialog(getActivity());
        loginDialog.setMessage("您还未登录，是否立即登录？");
        loginDialog.setPositiveButton("立即登录", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
            }
        });

        loginDialog.setNegativeButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {

                if (loginDialog != null) {
                    loginDialog.dismiss();
                }

            }
        });
        loginDialog.show();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Restarts carousel paging every 4000 ms, then consumes the shared_xslb flag set by the gift
     * popup. The flag is reset to "0" before the check, so the check runs at most once for each
     * time the flag is set, and only when a userId is now stored, e.g. after the user logged in
     * from that popup.
     */
    @Override
    public void onResume() {
        super.onResume();
        //开始轮播
        banner.startTurning(4000);

        if (getActivity().getSharedPreferences("shared_xslb", Context.MODE_PRIVATE).getString("shared_xslb", "0").equals("1")) {
            // commit writes synchronously, so the flag is already cleared when the check below
            // starts its request.
            getActivity().getSharedPreferences("shared_xslb", Context.MODE_PRIVATE).edit().putString("shared_xslb", "0").commit();
            if (loginPrefs.getString("userId", "").length() > 0) {
                checkNewUserShare("1");
            }
        }
    }

    /**
     * Stops carousel auto-paging; onResume starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        //停止轮播
        banner.stopTurning();
    }

    /**
     * Removes the pending ticks of both countdown chains and closes the loading dialog if it is
     * still showing because no product reply has arrived.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startRunnable);
        timerHandler.removeCallbacks(endRunnable);

        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

}
