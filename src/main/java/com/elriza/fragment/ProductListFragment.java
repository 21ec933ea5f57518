/*
 * Shows a pull-to-refresh list of investment products fetched as JSON from the server, with a live
 * countdown for flash-sale products whose sale starts within thirty minutes. loadProducts runs on
 * every resume, when the fragment is shown again and on each pull; its OkHttp callbacks hop to the
 * UI thread to rebuild the shared products list, which is also the adapter's backing list. The
 * same callback records the server time from a response header together with the device's
 * elapsed-time clock, and the adapter's convert combines the two to decide each flash-sale row's
 * state. convert also writes each item's buyable flag, which the item click handler reads before
 * opening the details screen.
 */
package com.elriza.fragment;

import okhttp3.Response;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProductInfo2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.MathUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.SpaceItemDecoration;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends CommonBase {
    private RecyclerView productList;
    private PtrFrameLayout refreshLayout;
    private ProductAdapter adapter;
    /**
     * Row backgrounds cycle through these five images by row position modulo the array length, so
     * row 7 gets index 7 % 5 = 2, the third image.
     */
    private int[] skinBackgrounds = {R.mipmap.skin_product_bg_1, R.mipmap.skin_product_bg_2, R.mipmap.skin_product_bg_3, R.mipmap.skin_product_bg_4
            , R.mipmap.skin_product_bg_5};
    /**
     * The adapter is built on this same instance, so clear, add and notifyDataSetChanged on it
     * update the visible list; it is only modified inside runOnUiThread blocks.
     */
    private List<ProductInfo2> products = new ArrayList<>();
    private Dialog loadingDialog;
    /**
     * A connect or read that takes longer than 13 seconds fails the call into onFailure, which
     * shows a message asking the user to pull to refresh.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(13L, TimeUnit.SECONDS)
            .readTimeout(13L, TimeUnit.SECONDS)
            .build();

    /**
     * A single timer is shared by all rows and across loads; every rebuild cancels it before the
     * list is cleared.
     */
    private CountDownTimer countDownTimer; //计时器


    /**
     * Starts false, so the list consumes touches until the first response has been parsed; each
     * parsed outcome sets it back to true.
     */
    private boolean loadDone;
    /**
     * Null until the first successful load; it is filled from the TOKEN_PARAM response header and
     * used as epoch milliseconds by new Date(serverTime).
     */
    private Long serverTime; //服务器时间
    /**
     * elapsedRealtime counts from boot and is not affected by changes to the device's wall clock,
     * so subtracting this value gives the real time passed since serverTime was read.
     */
    private long serverTimeElapsed; //取得服务器时间时的开机时长


    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static ProductListFragment newInstance() {

        Bundle args = new Bundle();

        ProductListFragment fragment = new ProductListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_li_cai, container, false);
        initViews(view);
        return view;
    }

    /**
     * Builds the header, the refresh handler, the adapter and the loading dialog; no request
     * starts here, the first load comes from onResume.
     */
    protected void initViews(View view) {
        RelativeLayout statusBarFix = (RelativeLayout) view.findViewById(R.id.status_bar_fix);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusBarFix.getLayoutParams();
        // Pushes the title area down by the status bar height so it does not sit underneath the
        // status bar.
        lp.setMargins(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        statusBarFix.setLayoutParams(lp);

        TextView title = (TextView) view.findViewById(R.id.txt_title);
        title.setText("理财产品");

        view.findViewById(R.id.back).setVisibility(View.GONE);
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.status_bar), R.color.colorPrimary, R.mipmap.skin_statusbar);

        productList = (RecyclerView) view.findViewById(R.id.productLv);
        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.refresh);
        // The StoreHouse header draws the given string; it is registered both as the header view
        // and as a UI handler so its animation follows the pull.
        in.srain.cube.views.ptr.header.StoreHouseHeader header = new in.srain.cube.views.ptr.header.StoreHouseHeader(getActivity());
        header.setPadding(0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F), 0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F));
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.initWithString("finbox");
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // A pull starts a refresh only when the library's default check reports that the
                // content can be pulled down.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // The refresh indicator is closed by refreshComplete in both the failure and the
                // response callbacks.
                loadProducts();
            }
        });
        adapter = new ProductAdapter();
        adapter.openLoadAnimation(2);
        // Limits the item load animation to the first time each row appears, so the one-second
        // rebinds during a countdown do not replay it.
        adapter.isFirstOnly(true);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clicks are gated by the state that convert last computed for the row, not by
                // fresh server data.
                if (products != null && products.size() > 0) {
                    // convert sets buyable to false for countdown, ended, upcoming and sold-out
                    // rows, so a click on them is ignored without any message.
                    if(!products.get(position).isBuyable()){
                        return;
                    }
                    // Uses the same sold-out test as convert: no remaining progress, no remaining
                    // money or a product state of 0.
                    if (products.get(position).getProgress() <= 0.00f || products.get(position).getLeftMoney() <= 0 || products.get(position).getProductState() == 0) {
                        if (getActivity() != null) ToastUtils.showToast(getActivity(), "此产品已售罄");
                        return;
                    }
                    // Only the product id and product name come from the item; the other extras
                    // are always zero.
                    Intent i = new Intent(getActivity(), ProductDetailsActivity.class);
                    i.putExtra("FPid", products.get(position).getProductId());
                    i.putExtra("actId", 0);
                    i.putExtra("actMon", 0.00d);
                    i.putExtra("day", 0);
                    i.putExtra("type", 0);
                    i.putExtra("rule", 0);
                    i.putExtra("proName", products.get(position).getProductName());
                    startActivity(i);
                }
            }
        });
        productList.addItemDecoration(new SpaceItemDecoration(30, 30, 0, 0));
        productList.setLayoutManager(new LinearLayoutManager(getActivity()));
        productList.setAdapter(adapter);

        // Returning true consumes the event, so scrolling and taps are blocked while loadDone is
        // false.
        productList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !loadDone; //加载数据期间拦截触摸操作
            }
        });

        // Not cancelable, so it stays up until a load callback dismisses it or onDestroy does.
        loadingDialog = DialogUtil.createLoadingDialog(getActivity(), "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Sends an asynchronous GET whose callbacks run on an OkHttp background thread, so every view
     * change is posted with runOnUiThread and skipped when getActivity() is null because the
     * fragment is no longer attached.
     */
    private void loadProducts() {
        httpClient.newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl + "index/dynamicProductInformation.do"))
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, final IOException e) {
                        // When the fragment has no activity the failure is dropped without a
                        // message.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) loadingDialog.dismiss();
                                    if (refreshLayout != null) refreshLayout.refreshComplete();
                                    // The type of the IOException picks the toast: no connection,
                                    // timeout, or any other network error.
                                    if (e instanceof ConnectException) { //无互联网连接
                                        if (getActivity() != null) ToastUtils.showToast(getActivity(), "连接失败，请下拉刷新页面~");
                                    } else if (e instanceof SocketTimeoutException) { //连接超时
                                        if (getActivity() != null) ToastUtils.showToast(getActivity(), "连接超时，请下拉刷新页面~");
                                    } else {
                                        if (getActivity() != null) ToastUtils.showToast(getActivity(), "连接异常，请下拉刷新页面~");
                                    }
                                }
                            });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                        // The dialog and the refresh indicator are closed for every response,
                        // whatever its HTTP status; a non-2xx response ends here with no toast and
                        // loadDone unchanged.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) loadingDialog.dismiss();
                                    if (refreshLayout != null) refreshLayout.refreshComplete();
                                }
                            });
                        if (response.isSuccessful()) {
                            // The body is read on the background thread because string() does
                            // blocking I/O and can be read only once; the UI runnable receives the
                            // finished string.
                            final String body = response.body().string();
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject object = new JSONObject(body);
                                            String code = object.optString("code");
                                            String message = object.optString("message");
                                            // A code of "0" means success; any other code shows
                                            // the server's own message.
                                            if (code.equals("0")) {
                                                JSONObject result = object.optJSONObject("result");
                                                JSONArray dataList = result.optJSONArray("dataList");

                                                // The server time comes from a response header
                                                // rather than the JSON body.
                                                String token = response.headers().get("TOKEN_PARAM");
                                                serverTime = Long.valueOf(token); //服务器时间
                                                // Recorded at the same moment as serverTime so that
                                                // convert can move the server time forward by the
                                                // real time that has passed since.
                                                serverTimeElapsed = SystemClock.elapsedRealtime();

                                                // Blocks touches and stops the old timer before
                                                // clearing the list, so no tick rebinds rows while
                                                // the data is being replaced.
                                                loadDone = false;
                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    countDownTimer = null;
                                                }
                                                products.clear();

                                                if (dataList != null && dataList.length() > 0) {

                                                    // The footer is added only once; the count check
                                                    // stops reloads from stacking duplicate footers.
                                                    if (adapter.getFooterLayoutCount() == 0) {
                                                        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.linear_bottom, null);
                                                        adapter.setFooterView(footer);
                                                    }

                                                    for (int i = 0; i < dataList.length(); i++) {
                                                        JSONObject json = dataList.optJSONObject(i);
                                                        // optDouble returns NaN for a missing key; only
                                                        // vipYearRates is normalised to 0, for NaN or
                                                        // MAX_VALUE, while MemberRates is passed on as read.
                                                        double MemberRates = json.optDouble("MemberRates");
                                                        double vipYearRate = json.optDouble("vipYearRates");
                                                        if (vipYearRate == Double.MAX_VALUE || Double.isNaN(vipYearRate)) {
                                                            vipYearRate = 0f;
                                                        }
                                                        int FPid = json.optInt("FPid");
                                                        int flag = json.optInt("changeState");
                                                        int FProductsState = json.optInt("FProductsState");
                                                        int isEr = json.optInt("isSkill");
                                                        String proName = json.optString("FProductsName");
                                                        int leftMoney = json.optInt("investmentMoney");
                                                        int proDays = json.optInt("FProductsMaxDate");
                                                        double progress = json.optDouble("investmentPro");
                                                        String startTime = json.optString("startTime");
                                                        String endTime = json.optString("endTime");
                                                        int start = json.optInt("start");

                                                        ProductInfo2 p = new ProductInfo2(MemberRates, vipYearRate, FPid,
                                                                proName, leftMoney, proDays, flag, FProductsState, isEr, progress,
                                                                startTime, endTime, start);

                                                        products.add(p);

                                                    }

                                                    // The adapter is notified before loadDone turns
                                                    // true, so touches are only released once the new
                                                    // rows are bound.
                                                    adapter.notifyDataSetChanged();
                                                    loadDone = true;

                                                    // Formats the server time with the same pattern that
                                                    // secondsBetween parses, so it can be compared with
                                                    // the product start and end strings.
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    Date nowTime = new Date(serverTime);
                                                    String startTimeStr = sdf.format(nowTime);

                                                    // Starting at -1 lets a product that starts in
                                                    // exactly 0 seconds still qualify. For example,
                                                    // flash sales starting in 300 s and 1200 s first
                                                    // create a 310 s timer, which is then replaced by a
                                                    // 1210 s timer.
                                                    long longestWait = -1;
                                                    for (int i = 0; i < products.size(); i++) {
                                                        if (products.get(i).getFlashSaleFlag() == 1) {
                                                            long seconds=secondsBetween(startTimeStr,products.get(i).getStartTime());
                                                            secondsBetween(startTimeStr,products.get(i).getEndTime());
                                                            // Products whose start has already passed give a
                                                            // negative value and never start a timer.
                                                            if(seconds <= 30 * 60 && seconds > longestWait ){
                                                                // One timer rebinds every row. A product with a
                                                                // longer wait replaces it, so it runs until the
                                                                // latest start in the window.
                                                                longestWait = seconds;
                                                                if (countDownTimer != null) {
                                                                    countDownTimer.cancel();
                                                                    countDownTimer = null;
                                                                }
                                                                // The timer runs 10 seconds past the start it waits
                                                                // for, so rows get rebound after the start and
                                                                // switch out of the countdown state; for example,
                                                                // 600 s gives 610000 ms with one tick per second.
                                                                countDownTimer = new CountDownTimer(1000*seconds+1000*10,1000) {
                                                                    @Override
                                                                    public void onTick(long millisUntilFinished) {
                                                                        // Each tick rebinds the whole list, and every row
                                                                        // recomputes its countdown from the current clock.
                                                                        adapter.notifyDataSetChanged();
                                                                    }

                                                                    @Override
                                                                    public void onFinish() {
                                                                    }
                                                                }.start();
                                                            }
                                                        }
                                                    }

                                                } else { //产品全部下架

                                                    // products has already been cleared; the toast tells
                                                    // the user that every product has been taken off
                                                    // sale.
                                                    loadDone = true;
                                                    if (getActivity() != null)
                                                        ToastUtils.showToast(getActivity(), "产品已全部下架");
                                                }
                                            } else {

                                                loadDone = true;
                                                if (getActivity() != null)
                                                    ToastUtils.showToast(getActivity(), message);
                                            }

                                        } catch (JSONException e) {
                                            // Malformed JSON still releases touches so the user
                                            // can pull to retry.
                                            loadDone = true;
                                            if (getActivity() != null) ToastUtils.showToast(getActivity(), "服务器数据异常");
                                        }
                                    }
                                });
                        }
                    }
                });

    }

    /**
     * Binds each ProductInfo2 to a row and writes the item's buyable flag back, so binding is
     * where the purchase state is decided for clicks.
     */
    class ProductAdapter extends BaseQuickAdapter<ProductInfo2, BaseViewHolder> {

        public ProductAdapter() {
            super(R.layout.item_product_layout, products);
        }

        @Override
        protected void convert(BaseViewHolder helper, ProductInfo2 item) {
            // The progress bar and its label both show 100 minus the item's progress; a progress
            // of 35 gives a bar at 65 and a label built from 65 with a percent sign.
            helper.setText(R.id.proName, item.getProductName())
                    .setText(R.id.days, String.valueOf(item.getDays()))
                    .setText(R.id.rate, MoneyFormatter.formatTwoDecimals(item.getRate(), 1))
                    .setProgress(R.id.proProgress, (int) MathUtils.subtract(100, item.getProgress()))
                    .setText(R.id.leftRate, MoneyFormatter.formatTwoDecimals(MathUtils.subtract(100, item.getProgress()), 1) + "%");

            MoneyFormatter.setAmountText(item.getLeftMoney(), (TextView) helper.getView(R.id.leftMoney), null);

            // The background image follows the row's layout position, using the modulo over the
            // five images.
            SkinUtils.setSkinBackground(getActivity(), helper.getView(R.id.img_skin_bg), android.R.color.transparent,
                    skinBackgrounds[helper.getLayoutPosition() % skinBackgrounds.length]);
            SkinUtils.setSkinBackground(getActivity(), helper.getView(R.id.skin_linear), R.drawable.textview_shape8, android.R.color.transparent);

            Double vipRate = item.getVipRate();
            // Double.equals treats NaN as equal to NaN, unlike ==, so this check does detect a NaN
            // rate.
            if (vipRate.equals(Double.NaN)) {
                helper.setText(R.id.vipRate, "0.00");
            } else {
                helper.setText(R.id.vipRate, MoneyFormatter.formatTwoDecimals(vipRate, 1));
            }
            // Both branches set visibility because recycled rows keep whatever state they were
            // last given.
            if (item.getConversionState() == 0) {
                helper.setVisible(R.id.conversion, true);
            } else {
                helper.setVisible(R.id.conversion, false);
            }
            // Product types 1 to 4 each choose a badge image; any other type hides the badge.
            if (item.getProductType() == 4) {
                helper.setVisible(R.id.newEr, true).setImageResource(R.id.newEr, R.mipmap.xs_huoqi);
            } else if (item.getProductType() == 3) {
                helper.setVisible(R.id.newEr, true).setImageResource(R.id.newEr, R.mipmap.xs_p);
            } else if (item.getProductType() == 2) {
                helper.setVisible(R.id.newEr, true).setImageResource(R.id.newEr, R.mipmap.jixs_p);
            } else if (item.getProductType() == 1) {
                helper.setVisible(R.id.newEr, true).setImageResource(R.id.newEr, R.mipmap.dingqi_p);
            } else {
                helper.setVisible(R.id.newEr, false);
            }

            // The VIP rate views are shown only when the VIP rate differs from the base rate.
            if (item.getRate() == item.getVipRate()) {
                helper.setVisible(R.id.vip, false).setVisible(R.id.view_linear, false);
            } else {
                helper.setVisible(R.id.vip, true).setVisible(R.id.view_linear, true);
            }
            // Flash-sale rows have four states, based on how far away the start and the end are
            // from the current server time.
            if (item.getFlashSaleFlag() == 1){
                helper.setVisible(R.id.ms, true);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The current server time is the server time from the last load plus the real time
                // elapsed since then. The list is only filled after serverTime is set, so this never
                // unboxes null.
                Date nowTime = new Date(serverTime + SystemClock.elapsedRealtime() - serverTimeElapsed);
                String startTimeStr = sdf.format(nowTime);

                // Both values are positive while the start or end is still in the future and zero
                // or negative once it has been reached.
                long seconds=secondsBetween(startTimeStr,item.getStartTime());
                long secon=secondsBetween(startTimeStr,item.getEndTime());

                // The countdown state covers starts between 1 s and 30 min away. With the current
                // time at 10:00:00 and a start at 10:05:30, seconds is 330, so m = 5 and s = 30,
                // shown zero-padded as 05 and 30.
                if(seconds<=30*60 && seconds>0){
                    helper.setVisible(R.id.buy, false).setVisible(R.id.daojishi, true).setVisible(R.id.maiwan, false);
                    item.setBuyable(false);
                    int m=(int)(seconds/60);
                    int s=(int)(seconds%60);
                    if(m < 10){
                        helper.setText(R.id.minute,"0"+m);
                    }else{
                        helper.setText(R.id.minute,""+m);
                    }
                    if(s < 10){
                        helper.setText(R.id.second,"0"+s);
                    }else{
                        helper.setText(R.id.second,""+s);
                    }

                }else if(seconds <= 0 && secon <= 0){
                    // Both start and end have passed: the button reads sold out if no stock is
                    // left, otherwise sale ended, and the row is not buyable in either case.
                    helper.setVisible(R.id.daojishi, false).setVisible(R.id.buy, true).setVisible(R.id.maiwan, true);
                    item.setBuyable(false);
                    if (item.getProgress() <= 0.00f || item.getLeftMoney() <= 0 || item.getProductState() == 0) {
                        helper.setText(R.id.buy, "售罄").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                    }else{
                        helper.setText(R.id.buy, "抢购结束").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                    }

                }else if(seconds <=0 && secon > 0){
                    // The sale has started and not yet ended: the row is buyable only while stock
                    // remains.
                    helper.setVisible(R.id.daojishi, false).setVisible(R.id.buy, true);
                    if (item.getProgress() <= 0.00f || item.getLeftMoney() <= 0 || item.getProductState() == 0) {
                        helper.setVisible(R.id.maiwan, true).setText(R.id.buy, "售罄").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                        item.setBuyable(false);
                    }else{
                        helper.setVisible(R.id.maiwan, false).setText(R.id.buy, "立即抢购").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape5);
                        item.setBuyable(true);
                    }

                }else{
                    // Reached only when the start is more than 30 minutes away; the row shows
                    // coming soon without a countdown and is not buyable.
                    helper.setVisible(R.id.daojishi, false).setVisible(R.id.buy, true).setVisible(R.id.maiwan, false)
                            .setText(R.id.buy, "即将开售").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                    item.setBuyable(false);
                }
            }else{
                // Regular products use only the stock test: they are buyable unless sold out.
                helper.setVisible(R.id.ms, false);
                helper.setVisible(R.id.daojishi, false).setVisible(R.id.buy, true);
                if (item.getProgress() <= 0.00f || item.getLeftMoney() <= 0 || item.getProductState() == 0) {
                    helper.setVisible(R.id.maiwan, true).setText(R.id.buy, "售罄").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                    item.setBuyable(false);
                }else{
                    helper.setVisible(R.id.maiwan, false).setText(R.id.buy, "立即抢购").setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape5);
                    item.setBuyable(true);
                }
            }
        }


    }

    /**
     * Parses two "yyyy-MM-dd HH:mm:ss" strings and returns date2 minus date1 in whole seconds,
     * positive when date2 is later; for example, 10:00:00 to 10:05:30 gives 330.
     */
    private long secondsBetween(String date1, String date2)
    {
        // 把 '/' 分隔的日期转换为 '-' 分隔
        if(date1.contains("/")){
            date1 = date1.replaceAll("/", "-");
        }
        else if(date2.contains("/")){
            date2 = date2.replaceAll("/","-");
        }


        // Both strings are parsed with the same formatter and time zone, so the time zone cancels
        // out in the difference.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // If either string fails to parse, 0 is returned, and convert treats 0 as a start or end
        // that has already been reached.
        long seconds = 0;

        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            // Integer division truncates, so a difference of 1500 ms gives 1 second and one of
            // -1500 ms gives -1.
            seconds = (d2.getTime() - d1.getTime()) / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return seconds;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads whenever the fragment is shown again after being hidden, for example when
        // switching tabs with show and hide.
        if(!hidden){
            loadProducts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, and so provides the initial load behind the
        // dialog shown in initViews.
        loadProducts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it does not outlive the fragment's window.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}
