/*
 * Lists investment products fetched from the server and keeps flash-sale rows counting down to
 * their start. onResume and pull-to-refresh both call loadProducts, which posts the "source"
 * value, rebuilds productList in place, records the server clock from a response header together
 * with SystemClock.elapsedRealtime, and may start one CountDownTimer. Each tick rebinds the list,
 * and ProductAdapter.bindItem works out every row's state and its buyable flag from that clock.
 * The item click handler reads the flag to choose between the details screen, a sold-out toast and
 * the login prompt, while loadBottomText fills the footer line once on creation.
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
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProductInfo2;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MathUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SpaceItemDecoration;
import com.elriza.utils.ToastUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.StoreHouseHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明 所有产品
 */
public class AllProductActivity extends PermissionActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    /**
     * The adapter is built on this same list, so loads clear and refill this instance and then
     * call notifyDataSetChanged rather than assigning a new list.
     */
    private List<ProductInfo2> productList = new ArrayList<>();
    /**
     * One client serves both requests; OkHttp runs enqueue callbacks off the main thread, so every
     * view change is posted with runOnUiThread.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private RelativeLayout backButton;
    private PtrFrameLayout refreshLayout;
    private ProductAdapter productAdapter;

    /**
     * Shown in initViews before the first load and dismissed by either loadProducts callback, by
     * onStop or by onDestroy.
     */
    private Dialog loadingDialog;

    /**
     * Sent as the "source" form field; onCreate overwrites this default with the intent extra.
     */
    private String source = "0";

    /**
     * Recreated on every showLoginDialog call; both listeners dismiss it through this field.
     */
    private ConfirmDialog loginDialog;
    private TextView bottomText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_product);

        // Read before the first loadProducts, which onResume triggers after onCreate, so the first
        // request already posts the caller's value.
        source = getIntent().getStringExtra("source");

        // Must run before onResume's loadProducts, which uses productAdapter, refreshLayout and
        // loadingDialog.
        initViews();

        loadBottomText();
    }

    /**
     * Confirming opens LoginActivity and closes the dialog; cancelling only closes it. The item
     * click handler calls this when App.isLogin is false.
     */
    private void showLoginDialog() {
        loginDialog = new ConfirmDialog(this);
        loginDialog.setMessage("您还未登录，是否立即登录？");
        loginDialog.setConfirmButton("立即登录",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(AllProductActivity.this, LoginActivity.class);
                        startActivity(intent);
                        loginDialog.dismiss();
                    }
                });
        loginDialog.setCancelButton("取消",
                new ConfirmDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        loginDialog.dismiss();
                    }
                });
        loginDialog.show();
    }

    /**
     * Fetches the footer line once. Code "0" shows result.bottomWord; any other code, or JSON
     * lacking code or message (getString throws into the catch), shows the fixed fallback text. A
     * network failure or a non-2xx status leaves the layout's text unchanged.
     */
    private void loadBottomText() {
        String url = ApiConstants.appBaseUrl + "index/contentDetail.do";
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws
                    IOException {
                if (response.isSuccessful()) {
                    // The body is read on the callback thread; only the parsed result touches
                    // views, inside the posted runnable.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);

                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");

                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    String bottomWord = result.optString("bottomWord");
                                    String title = result.optString("title");

                                    bottomText.setText(bottomWord);
                                } else {
                                    bottomText.setText("账户安全由银行和保理公司共同保障");
                                }

                            } catch (JSONException e) {
                                bottomText.setText("账户安全由银行和保理公司共同保障");
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Posts "source" and rebuilds productList from "dataList". It then starts at most one
     * countdown for the flash-sale items that open soon. It runs from onResume and from
     * pull-to-refresh.
     */
    private void loadProducts() {
        FormBody body = new FormBody.Builder().add("source", source).build();

        String url = ApiConstants.appBaseUrl + "index/dynamicProductInformation.do";
        Request request = new Request.Builder().url(url).post(body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the dialog and refresh spinner are cleared and a toast is shown;
                // productList, dataLoaded and the timer stay as they were.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if (refreshLayout != null) {
                            refreshLayout.refreshComplete();
                        }

                        ToastUtils.showToast(AllProductActivity.this, "连接失败请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Posted before the status check so the dialog and spinner close for any HTTP
                // status; a non-2xx response then changes nothing else and shows no toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if (refreshLayout != null) {
                            refreshLayout.refreshComplete();
                        }
                    }
                });

                if (response.isSuccessful()) {
                    // The body is read here, off the main thread; the response object is still
                    // used inside the runnable for its header.
                    final String responseJson = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(responseJson);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    JSONArray dataArray = result.optJSONArray("dataList");

                                    // server time in milliseconds, sent in a response header
                                    lastServerTime = Long.valueOf(response.headers().get("TOKEN_PARAM"));
                                    // Pairs the server time with the monotonic clock so bindItem
                                    // can estimate the current server time as lastServerTime plus
                                    // the elapsedRealtime gained since this call, unaffected by
                                    // changes to the device's wall clock.
                                    lastServerTimeElapsed = SystemClock.elapsedRealtime();
                                    dataLoaded = false;
                                    // Cancelled on every successful load; the loop below starts a
                                    // new one only if some flash sale opens within 1800 seconds.
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer = null;
                                    }

                                    productList.clear();
                                    // Each dataList entry becomes one ProductInfo2; opt getters
                                    // turn missing ints into 0 and missing doubles into NaN.
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataObj = dataArray.optJSONObject(i);

                                        double fVipActRate = dataObj.optDouble("MemberRates");
                                        double vipYearRates = dataObj.optDouble("vipYearRates");

                                        int fpId = dataObj.optInt("FPid");
                                        int changeState = dataObj.optInt("changeState");
                                        int productsState = dataObj.optInt("FProductsState");
                                        int isSkill = dataObj.optInt("isSkill");
                                        String fProductName = dataObj.optString("FProductsName");
                                        int fyueActiMon = dataObj.optInt("investmentMoney");
                                        int fellMaxDate = dataObj.optInt("FProductsMaxDate");
                                        double investmentPro = dataObj.optDouble("investmentPro");

                                        String skillStartTime = dataObj.optString("startTime");
                                        String skillEndTime = dataObj.optString("endTime");
                                        int start = dataObj.optInt("start");

                                        ProductInfo2 info = new ProductInfo2(fVipActRate, vipYearRates, fpId, fProductName, fyueActiMon,
                                                fellMaxDate, changeState, productsState, isSkill, investmentPro,
                                                skillStartTime, skillEndTime, start);

                                        productList.add(info);
                                    }

                                    // Rows bind here against the new lastServerTime, which is why
                                    // both clock fields are set before this call.
                                    productAdapter.notifyDataSetChanged();

                                    dataLoaded = true;

                                    // The loop formats the unadjusted server time, since it was
                                    // just read, and compares it with each flash sale's start.
                                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    String lastServerTimeText = simpleDateFormat.format(new Date(lastServerTime));
                                    // Starting at -1 lets a wait of exactly 0 seconds still start
                                    // a timer. Example: waits of 300 and 900 seconds leave one
                                    // timer of 900 s + 10 s = 910,000 ms, while a wait of 2000
                                    // starts none.
                                    long longestWait = -1;
                                    for (int i = 0; i < productList.size(); i++) {

                                        //秒杀活动
                                        if (productList.get(i).getIsSkill() == 1) {
                                            long beginTime = getSecondsBetween(lastServerTimeText, productList.get(i).getStartTime());
                                            long endTime = getSecondsBetween(lastServerTimeText, productList.get(i).getEndTime());

                                            //半小时内开始
                                            if (beginTime <= 1800 && beginTime > longestWait) {
                                                // One timer rebinds every row. A product with a longer
                                                // wait replaces it, so it runs until the latest start.
                                                longestWait = beginTime;

                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    countDownTimer = null;
                                                }

                                                // The extra 10 seconds keep ticks running past the
                                                // start so rows are rebound into their on-sale
                                                // state; a wait of 0 still gives a 10 s timer.
                                                countDownTimer = new CountDownTimer(beginTime *
                                                        1000 + 10 * 1000, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {

                                                        // Each tick rebinds the whole list, and every row
                                                        // recomputes its countdown from the current clock.
                                                        productAdapter.notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onFinish() {

                                                    }
                                                };
                                                countDownTimer.start();
                                            }
                                        }
                                    }

                                } else {
                                    // A non-zero code shows the server message and re-enables
                                    // touches but keeps the previous list, since clear only runs
                                    // on code "0".
                                    ToastUtils.showToast(AllProductActivity.this, message);
                                    dataLoaded = true;
                                }

                            } catch (JSONException e) {
                                // Only the JSONObject constructor here can throw, so an
                                // unparseable body shows this toast with the list left as it was.
                                ToastUtils.showToast(AllProductActivity.this, "服务器数据异常");
                                dataLoaded = true;
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Wires the screen once; the loading dialog is shown at once and, being non-cancelable, stays
     * up until a loadProducts callback, onStop or onDestroy closes it.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.productLv);
        refreshLayout = (PtrFrameLayout) findViewById(R.id.refresh);
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        bottomText = (TextView) findViewById(R.id.resume);

        // Pull-to-refresh header that draws the given string in the primary colour with 15 dp
        // padding top and bottom; registering it as a UI handler lets it animate as the user
        // pulls.
        StoreHouseHeader headerView = new StoreHouseHeader(this);
        headerView.setPadding(0, PtrLocalDisplay.dp2px(15), 0,
                PtrLocalDisplay.dp2px(15));
        headerView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerView.initWithString("brightfund");

        refreshLayout.setHeaderView(headerView);
        refreshLayout.addPtrUIHandler(headerView);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh can start only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reuses loadProducts; refreshComplete in its callbacks ends the spinner.
                loadProducts();
            }
        });

        productAdapter = new ProductAdapter();
        productAdapter.openLoadAnimation(2);
        productAdapter.isFirstOnly(true);
        productAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // isBuyable is whatever the last bindItem call set, so a row responds only in the
                // state it currently shows: a non-flash product with stock, or a flash sale that
                // has started, not ended and has stock.
                if (productList != null && productList.size() > 0 && productList.get(position).isBuyable()) {

                    // When App.isLogin is false, the login prompt is shown instead of the
                    // details screen.
                    if (App.isLogin) {
                        // Same sold-out test as bindItem: no remaining proportion, no remaining
                        // amount, or a start value of 0.
                        if (productList.get(position).getInvestmentPro() <= 0 || productList.get(position).getInvestmentMoney() <= 0 || productList.get(position).getStart() == 0) {
                            ToastUtils.showToast(AllProductActivity.this, "此产品已售罄");
                        } else {
                            // Only the product id and name vary; actId, actMon, day, type and rule
                            // are always passed as zero.
                            Intent intent = new Intent(AllProductActivity.this, ProductDetailsActivity.class);
                            intent.putExtra("FPid", productList.get(position).getFpid());
                            intent.putExtra("actId", 0);
                            intent.putExtra("actMon", 0.0);
                            intent.putExtra("day", 0);
                            intent.putExtra("type", 0);
                            intent.putExtra("rule", 0);
                            intent.putExtra("proName", productList.get(position).getProductName());

                            startActivity(intent);
                        }

                    } else {
                        showLoginDialog();
                    }

                }
            }
        });
        recyclerView.setAdapter(productAdapter);

        // Returning true consumes every touch, blocking scrolls and clicks while dataLoaded is
        // false, which holds from creation until a 2xx response is handled; a failed or non-2xx
        // first load keeps it false until a later load is handled.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !dataLoaded;
            }
        });

        recyclerView.addItemDecoration(new SpaceItemDecoration(30, 30, 0, 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Returns to minus from in whole seconds, both parsed as yyyy-MM-dd HH:mm:ss; 10:00:00 to
     * 10:05:30 on the same day gives 330, the reverse gives -330. Slashes become dashes in from,
     * or in to only when from has none. A ParseException yields 0, which bindItem handles as a
     * start that has already passed.
     */
    private long getSecondsBetween(String from, String to) {
        long ret = 0;

        if (from.contains("/")) {
            from = from.replaceAll("/", "-");
        } else {
            if (to.contains("/")) {
                to = to.replaceAll("/", "-");
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date fromDate, toDate;
        try {
            fromDate = dateFormat.parse(from);
            toDate = dateFormat.parse(to);

            ret = (toDate.getTime() - fromDate.getTime()) / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Server time in milliseconds at the last handled load; bindItem unboxes it for flash-sale
     * rows, and the list is empty until a load has set it.
     */
    private Long lastServerTime;
    /**
     * elapsedRealtime taken when lastServerTime was read; the difference to the current
     * elapsedRealtime advances the server time.
     */
    private long lastServerTimeElapsed;
    /**
     * Gate for the RecyclerView touch listener.
     */
    private boolean dataLoaded;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to the screen as well as after onCreate, so coming back from login
        // or details refreshes stock and the server clock.
        loadProducts();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the dialog once the screen is no longer visible; onDestroy repeats the same
        // check.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A single timer shared by all rows. It is cancelled on each load and when a longer wait replaces it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Binds productList rows into item_product_layout; bindItem also writes each item's buyable
     * flag, which the click handler relies on.
     */
    class ProductAdapter extends BaseQuickAdapter {
        public ProductAdapter() {
            super(R.layout.item_product_layout, productList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            ProductInfo2 productInfo = (ProductInfo2) item;
            bindItem(helper, productInfo);
        }

        protected void bindItem(BaseViewHolder holder, ProductInfo2 info) {

            // Progress is investmentPro × 100 truncated to int: 0.756 gives 75.
            holder
                    .setText(R.id.proName, info.getProductName())
                    .setText(R.id.days, String.valueOf(info.getMaxDate()))
                    .setText(R.id.rate,
                            MoneyFormatter.formatTwoDecimals(info.getMemberRates(), 1))
                    .setProgress(R.id.proProgress,
                            (int) MathUtils.multiply(100.0, info.getInvestmentPro()))

                    .setText(R.id.leftRate, MoneyFormatter.formatTwoDecimals(MathUtils.multiply(100.0, info.getInvestmentPro()), 1) + "%");

            MoneyFormatter.setAmountText(info.getInvestmentMoney(),
                    (TextView) holder.getView(R.id.leftMoney), null);

            // Boxed so equals can match NaN: Double.equals treats NaN as equal to NaN, unlike ==,
            // so a missing vipYearRates shows 0.00.
            Double line = info.getVipYearRates();
            if (line.equals(Double.NaN)) {
                holder.setText(R.id.vipRate, "0.00");
            } else {
                holder.setText(R.id.vipRate, MoneyFormatter.formatTwoDecimals(line, 1));
            }

            if (info.getChangeState() == 0) {
                holder.setVisible(R.id.conversion, true);
            } else {
                holder.setVisible(R.id.conversion, false);
            }

            // Badge images exist for product states 1 to 4; any other state hides the badge.
            if (info.getProductsState() == 4) {
                holder.setVisible(R.id.newEr, true)
                        .setImageResource(R.id.newEr, R.mipmap.xs_huoqi);
            } else if (info.getProductsState() == 3) {
                holder.setVisible(R.id.newEr, true)
                        .setImageResource(R.id.newEr, R.mipmap.xs_p);
            } else if (info.getProductsState() == 2) {
                holder.setVisible(R.id.newEr, true)
                        .setImageResource(R.id.newEr, R.mipmap.jixs_p);
            } else if (info.getProductsState() == 1) {
                holder.setVisible(R.id.newEr, true)
                        .setImageResource(R.id.newEr, R.mipmap.dingqi_p);
            } else {
                holder.setVisible(R.id.newEr, false);
            }

            // Exact == on doubles: the vip label and divider hide only when both rates are
            // identical.
            if (info.getMemberRates() == info.getVipYearRates()) {
                holder.setVisible(R.id.vip, false)
                        .setVisible(R.id.view_linear, false);

            } else {
                holder.setVisible(R.id.vip, true)
                        .setVisible(R.id.view_linear, true);
            }

            if (info.getIsSkill() == 1) {
                holder.setVisible(R.id.ms, true);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat
                        ("yyyy-MM-dd HH:mm:ss");

                // The reference clock is the server time from the last load plus the real time
                // elapsed since then.
                String lastServerTimeText = simpleDateFormat.format(new Date(lastServerTime + SystemClock.elapsedRealtime() - lastServerTimeElapsed));

                // Seconds from the estimated current server time to the start and end; each turns
                // negative once that moment has passed.
                long beginTime = getSecondsBetween(lastServerTimeText, info.getStartTime());
                long endTime = getSecondsBetween(lastServerTimeText, info.getEndTime());

                // Four flash-sale states: opening within 1800 s shows the countdown; start and end
                // both passed shows ended or sold out; started but not ended is on sale if in
                // stock; otherwise the start is over 1800 s away and the row shows "即将开售". Only
                // the in-stock on-sale branch makes the row buyable.
                if (beginTime <= 1800 && beginTime > 0) {
                    holder.setVisible(R.id.buy, false)
                            .setVisible(R.id.daojishi, true);

                    // Countdown rows are never buyable; the timer's ticks keep rebinding them
                    // until the start passes.
                    info.setBuyable(false);

                    // Example: beginTime 754 gives minute 12 and second 34; 65 gives "01" and "05"
                    // after zero padding.
                    long msTime = beginTime * 1000;
                    int minute = (int) (msTime / 1000 / 60);
                    int second = (int) (msTime / 1000 % 60);

                    if (minute < 10) {
                        holder.setText(R.id.minute, "0" + minute);
                    } else {
                        holder.setText(R.id.minute, "" + minute);
                    }

                    if (second < 10) {
                        holder.setText(R.id.second, "0" + second);
                    } else {
                        holder.setText(R.id.second, "" + second);
                    }

                } else if (beginTime <= 0 && endTime <= 0) {
                    holder.setVisible(R.id.daojishi, false)
                            .setVisible(R.id.buy, true)
                            .setVisible(R.id.maiwan, true);

                    info.setBuyable(false);

                    // Both ended labels use the same grey background; the text only tells sold out
                    // apart from a finished sale.
                    if (info.getInvestmentPro() <= 0 || info.getInvestmentMoney() <= 0 || info.getStart() == 0) {
                        holder.setText(R.id.buy, "售罄")
                                .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);

                    } else {
                        holder.setText(R.id.buy, "抢购结束")
                                .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);
                    }

                } else if (beginTime <= 0 && endTime > 0) {

                    holder.setVisible(R.id.daojishi, false)
                            .setVisible(R.id.buy, true);

                    if (info.getInvestmentPro() <= 0 || info.getInvestmentMoney() <= 0 || info.getStart() == 0) {
                        holder.setVisible(R.id.maiwan, true)
                                .setText(R.id.buy, "售罄")
                                .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);

                        info.setBuyable(false);

                    } else {
                        holder.setVisible(R.id.maiwan, false)
                                .setText(R.id.buy, "立即抢购")
                                .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape5);
                        info.setBuyable(true);
                    }

                } else {

                    holder.setVisible(R.id.daojishi, false)
                            .setVisible(R.id.buy, true)
                            .setVisible(R.id.maiwan, false)
                            .setText(R.id.buy, "即将开售")
                            .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);

                    info.setBuyable(false);
                }

            } else {
                // Non-flash rows depend only on stock, using the same three-part sold-out test.
                holder.setVisible(R.id.ms, false)
                        .setVisible(R.id.daojishi, false)
                        .setVisible(R.id.buy, true);

                if (info.getInvestmentPro() <= 0 || info.getInvestmentMoney() <= 0 || info.getStart() == 0) {
                    holder.setVisible(R.id.maiwan, true)
                            .setText(R.id.buy, "售罄")
                            .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape6);

                    info.setBuyable(false);

                } else {
                    holder.setVisible(R.id.maiwan, false)
                            .setText(R.id.buy, "立即抢购")
                            .setBackgroundRes(R.id.buy, R.drawable.buy_baoxian_shape5);

                    info.setBuyable(true);
                }
            }
        }
    }
}
