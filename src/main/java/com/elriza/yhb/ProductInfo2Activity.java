/*
 * Shows the details of one purchased product: the name, rate and amounts passed in by the
 * launching screen, plus a pie chart of where its earnings came from, fetched from the server.
 * onCreate reads the login values and intent extras, binds the views through initViews, fills the
 * text fields, sends the signed history request and sets up the chart. The asynchronous response
 * is decrypted and parsed on the UI thread. It is turned into five ratios and amounts and handed
 * to updatePieChart. onClick opens the transfer, agreement and income-detail screens with the same
 * product id, or goes back.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the four clickable layouts itself, which initViews registers, so onClick must
 * cover each of their ids.
 */
public class ProductInfo2Activity extends PermissionActivity implements View.OnClickListener {
    private PieChart pieChart;
    private LinearLayout transferLayout, agreementLayout, detailLayout;
    private RelativeLayout backLayout;
    private TextView tvProName, tvRate, tvBuyMoney, tvFrozenMoney, tvCountRateMoney, tvRemainIncome, tvYesterday;
    /**
     * Values copied from the intent or stored login data in onCreate; any extra that is absent
     * leaves its string null.
     */
    private String proName, buyMoney, freezeMoney, countRateMoney, rate, userId, token;
    /**
     * An int extra that is absent defaults to 0, so fpid 0 and state 0 are possible. A state other
     * than 2 hides the transfer entry.
     */
    private int remainIncome, fpid, state;
    private ProgressBar progressBar;
    /**
     * One client for this screen; loadHistoryDetail is its only caller.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created and shown in initViews, and dismissed by either callback of the history request,
     * whether it succeeds or fails.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info2);
        // Both login values fall back to an empty string, so the sign and the form are still built
        // when the user is not logged in.
        token = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE).getString("userId", "");
        proName = getIntent().getStringExtra("proName");
        buyMoney = getIntent().getStringExtra("buyMoney");
        freezeMoney = getIntent().getStringExtra("FreezeMoney");
        remainIncome = getIntent().getIntExtra("RemainIncome", 0);
        countRateMoney = getIntent().getStringExtra("CountRateMoney");
        rate = getIntent().getStringExtra("rate");
        // The extra is read under the key "fPuid", and onClick later passes it on to other screens
        // as a string under "fpid".
        fpid = getIntent().getIntExtra("fPuid", 0);
        state = getIntent().getIntExtra("state", 0);
        // Must come before the setText calls below, because it assigns every TextView that they
        // use. It also shows the blocking loading dialog.
        initViews();
        tvProName.setText(proName);
        // Rate and the two earnings fields pass 1 as the second argument, while the purchase and
        // frozen amounts pass 0.
        tvRate.setText(MoneyFormatter.formatTwoDecimals(rate, 1)+"%");
        tvBuyMoney.setText(MoneyFormatter.formatTwoDecimals(buyMoney, 0));
        tvFrozenMoney.setText(MoneyFormatter.formatTwoDecimals(freezeMoney, 0));
        tvCountRateMoney.setText(MoneyFormatter.formatTwoDecimals(countRateMoney, 1));
        tvRemainIncome.setText(MoneyFormatter.formatTwoDecimals(remainIncome, 1));

        // Only enqueues the request. Its UI work is posted back to this main thread, so it runs
        // after onCreate returns, and by then initPieChart has assigned pieChart.
        loadHistoryDetail();
        initPieChart();
    }

    private void loadHistoryDetail() {
        // A TreeMap keeps the keys in sorted order, so SignUtils receives FPuid before
        // Fproductsbuymoney on every call.
        Map<String, String> params = new TreeMap<>();
        params.put("FPuid", String.valueOf(fpid));
        params.put("Fproductsbuymoney", buyMoney);
        // Only these two fields go into the signature. userId and token are given to the signer
        // separately, and timestamp is sent but not signed.
        String sign = SignUtils.signRequest(params, userId, token);
        // The form repeats the signed values exactly, plus userId, the sign and a Unix timestamp
        // in seconds. A null buyMoney would be passed straight into both the map and the form.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("FPuid", String.valueOf(fpid))
                .add("Fproductsbuymoney", buyMoney)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/userHistoryDetail.do")
                .post(formBody)
                .build();
        // OkHttp calls onFailure or onResponse on a background thread, so every view update below
        // is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors dismiss the dialog and show a "connection failed" toast. No retry
                // is attempted and the chart stays empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ProductInfo2Activity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Dismisses for any HTTP status. This happens before the body is read, so the
                // screen is unblocked even when nothing is drawn.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A non-2xx status only closes the dialog, with no toast and no chart.
                if (response.isSuccessful()) {
                    // The body is read here on the background thread, because string() does
                    // blocking I/O and can only be consumed once. The final copy is then posted to
                    // the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = null;
                            try {
                                // The response text is Base64, and decoding it and then decrypting
                                // it must yield the JSON text. A failure to parse it lands in the
                                // JSONException handler.
                                jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                // The server signals success with code "0". Any other code shows
                                // the server's message as a toast.
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    // The breakdown sits under result.map. If either object is
                                    // missing, optJSONObject returns null and the next line throws
                                    // a NullPointerException, which the catch below does not
                                    // handle.
                                    JSONObject map = result.optJSONObject("map");
                                    String coupon = map.optString("coupan");
                                    String capital = map.optString("capital");
                                    String allHistoryMoney = map.optString("allHistoryMoney");
                                    String experienceMoney = map.optString("experienceMoney");
                                    String shareMoney = map.optString("shareMoney");
                                    // redMoney is the only part read as a number. optDouble yields
                                    // NaN when the key is missing, so the red-packet slice would
                                    // then be NaN rather than an exception.
                                    double redMoney = map.optDouble("redMoney");
                                    // The total history income also fills the yesterday field,
                                    // with the unit 元 appended.
                                    tvYesterday.setText(MoneyFormatter.formatTwoDecimals(allHistoryMoney, 1) + "元");
                                    // 准备两组数据:比率和金额
                                    double[] details = new double[6];
                                    // Index order is coupon, experience money, red packet, share
                                    // money, capital, then the placeholder slot 5. updatePieChart
                                    // relies on this order to pair each value with its label and
                                    // color.
                                    double[] detailsMoney = new double[6];
                                    // An empty total skips the chart entirely, leaving it undrawn
                                    // with no message.
                                    if(!allHistoryMoney.equals("") && allHistoryMoney != null) {
                                        // A zero or negative total cannot serve as a divisor. The
                                        // chart then becomes one full placeholder slice of 100 and
                                        // every amount is 0.
                                        if (Double.valueOf(allHistoryMoney) <= 0) {
                                            details[0] = 0;
                                            details[1] = 0;
                                            details[2] = 0;
                                            details[3] = 0;
                                            details[4] = 0;
                                            details[5] = 100;
                                            detailsMoney[0] = 0;
                                            detailsMoney[1] = 0;
                                            detailsMoney[2] = 0;
                                            detailsMoney[3] = 0;
                                            detailsMoney[4] = 0;
                                            detailsMoney[5] = 0;
                                            // The total is passed as a string so that
                                            // updatePieChart can choose the same branch again by
                                            // parsing it.
                                            updatePieChart(details, detailsMoney, allHistoryMoney);
                                        } else {
                                            // Each part becomes a fraction of the total. For
                                            // example, a coupon of 20 out of a total of 200 gives
                                            // 0.1. Double.valueOf throws NumberFormatException on
                                            // an empty or non-numeric part, and the handler below
                                            // catches it.
                                            double couponRatio = Double.valueOf(coupon) / Double.valueOf(allHistoryMoney);
                                            double experienceRatio = Double.valueOf(experienceMoney) / Double.valueOf(allHistoryMoney);
                                            double redRatio = redMoney / Double.valueOf(allHistoryMoney);
                                            double shareRatio = Double.valueOf(shareMoney) / Double.valueOf(allHistoryMoney);
                                            double capitalRatio = Double.valueOf(capital) / Double.valueOf(allHistoryMoney);
                                            details[0] = couponRatio;
                                            details[1] = experienceRatio;
                                            details[2] = redRatio;
                                            details[3] = shareRatio;
                                            details[4] = capitalRatio;
                                            detailsMoney[0] = Double.valueOf(coupon);
                                            detailsMoney[1] = Double.valueOf(experienceMoney);
                                            detailsMoney[2] = redMoney;
                                            detailsMoney[3] = Double.valueOf(shareMoney);
                                            detailsMoney[4] = Double.valueOf(capital);
                                            // Slot 5 stays 0 here and is not used by this branch
                                            // of updatePieChart.
                                            updatePieChart(details, detailsMoney, allHistoryMoney);
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(ProductInfo2Activity.this, message);
                                }
                            } catch (JSONException | NumberFormatException e) {
                                // Covers a failed JSON parse and any non-numeric amount string.
                                // Both show one generic "server data error" toast.
                                ToastUtils.showToast(ProductInfo2Activity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        transferLayout = (LinearLayout) findViewById(R.id.zhuanchu);
        // The transfer-out entry appears only for state 2. For every other state it is GONE, so
        // its click can't happen.
        if (state == 2) {
            transferLayout.setVisibility(View.VISIBLE);
        } else {
            transferLayout.setVisibility(View.GONE);
        }
        agreementLayout = (LinearLayout) findViewById(R.id.xieYi);
        detailLayout = (LinearLayout) findViewById(R.id.detail);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        transferLayout.setOnClickListener(this);
        agreementLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        tvYesterday = (TextView) findViewById(R.id.yesterday);
        tvProName = (TextView) findViewById(R.id.proName);
        tvRate = (TextView) findViewById(R.id.rate);
        tvBuyMoney = (TextView) findViewById(R.id.buyMoney);
        tvFrozenMoney = (TextView) findViewById(R.id.dongjie);
        tvCountRateMoney = (TextView) findViewById(R.id.sy);
        tvRemainIncome = (TextView) findViewById(R.id.dsy);
        progressBar = (ProgressBar) findViewById(R.id.proProgress);
        tvRate = (TextView) findViewById(R.id.rate);
        // The dialog can't be dismissed by the user. It stays up until a callback of the history
        // request closes it.
        loadingDialog = DialogUtil.createLoadingDialog(ProductInfo2Activity.this, "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void initPieChart() {
        pieChart = (PieChart) findViewById(R.id.pie);
        // Slices are sized by their raw values, and the chart divides each one by the sum of all
        // entries. For example, ratios of 0.1, 0.15, 0.05, 0.2 and 0.5 take 36, 54, 18, 72 and 180
        // degrees.
        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setBackgroundColor(Color.WHITE);
        // The wide left offset of 80 leaves room for the legend, which is drawn inside the chart
        // at the same X offset.
        pieChart.setExtraOffsets(80, 0, 10, 20);
        //设置摩擦系数
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        //设置初始旋转角度
        pieChart.setRotationAngle(0);
        // 触摸旋转
        pieChart.setRotationEnabled(false);
        // Rotation is off, so a tap only highlights a slice, pushed out by the data set's
        // selection shift.
        pieChart.setHighlightPerTapEnabled(true);
        //动画
        pieChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
        //设置数据标签
        pieChart.setDrawEntryLabels(false);
        //文字
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(10f);
        //空心饼图
        pieChart.setDrawHoleEnabled(true);
        // The hole radius and the transparent ring radius are percentages of the pie radius, so
        // the ring shows as a 3 percent band around the hole.
        pieChart.setHoleRadius(28f);
        pieChart.setTransparentCircleRadius(31f);
        pieChart.setTransparentCircleAlpha(50);
        pieChart.setHoleColor(Color.WHITE);

        Legend mLegend = pieChart.getLegend(); //设置比例图
        mLegend.setEnabled(true); //设置显示

        mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);  //垂直方向显示位置
        mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);   // 水平方向显示的位置
        mLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
        mLegend.setForm(Legend.LegendForm.SQUARE);  //图标什么形状

        mLegend.setTextSize(10f); //设置字体大小
        mLegend.setFormSize(10f); // 创建缩放来增加图例xy轴的间距

        mLegend.setWordWrapEnabled(false);//是否换行显示
        mLegend.setDrawInside(true); //图就在字的左侧
        mLegend.setXOffset(80f); //水平方向和上个控件的距离
        mLegend.setYOffset(10f);    //右个控件的距离
        mLegend.setXEntrySpace(10f);    //设置 图例实体之间延X轴的间隔  如水平则是左右间隔
        mLegend.setYEntrySpace(10f);  //设置图例实体之间延Y轴的间隔（垂直方向）
        mLegend.setFormToTextSpace(14f); //y轴方向上的偏差
        mLegend.setTextColor(Color.parseColor("#999999")); //设置所有图例实体的文字颜色
    }


    /**
     * Builds entries from details (slice sizes) and detailsMoney (amounts shown in labels). A
     * positive total draws five slices. A zero or negative total adds a sixth, "暂无收益" slice. Entry
     * labels are switched off, so the names and amounts appear only in the legend.
     */
    private void updatePieChart(double[] details, double[] detailsMoney, String allHistoryMoney) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> ints = new ArrayList<>();

        // A total that doesn't parse throws NumberFormatException here. The caller's handler then
        // catches it, because this runs inside its try block.
        if (Double.valueOf(allHistoryMoney) <= 0) {
            ints.add(Color.parseColor("#68c1ff"));
            ints.add(Color.parseColor("#ffc868"));
            ints.add(Color.parseColor("#ff6868"));
            ints.add(Color.parseColor("#ffa468"));
            ints.add(Color.parseColor("#ff99cc00"));
            // The sixth color pairs with the sixth, "暂无收益" entry. Colors are applied by entry
            // index, so this list must match the entry order.
            ints.add(Color.parseColor("#cccccc"));
            PieEntry x1 = new PieEntry((float) details[0], "加息券" + MoneyFormatter.formatTwoDecimals(detailsMoney[0], 1));
            PieEntry x2 = new PieEntry((float) details[1], "体验金" + MoneyFormatter.formatTwoDecimals(detailsMoney[1], 1));
            PieEntry x3 = new PieEntry((float) details[2], "红包" + MoneyFormatter.formatTwoDecimals(detailsMoney[2], 1));
            PieEntry x4 = new PieEntry((float) details[3], "分享金" + MoneyFormatter.formatTwoDecimals(detailsMoney[3], 1));
            PieEntry x5 = new PieEntry((float) details[4], "本金" + MoneyFormatter.formatTwoDecimals(detailsMoney[4], 1));
            // This entry has a value of 100 and the other five are 0, so it fills the whole
            // circle. The legend still lists the five categories with their zero amounts.
            PieEntry x6 = new PieEntry((float) details[5], "暂无收益");
            entries.add(x1);
            entries.add(x2);
            entries.add(x3);
            entries.add(x4);
            entries.add(x5);
            entries.add(x6);
            // 新建饼图数据集
            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(0.5f);//设置饼块之间的间隔
            dataSet.setSelectionShift(10f);//饼图上点和饼图之间的连线长度
            // 设置饼状图里每一项的颜色
            dataSet.setColors(ints);
            // 新建一个饼图数据对象
            PieData data = new PieData(dataSet);
            // Values are not drawn on the slices, so the value color, text size and percent
            // formatter that follow have no visible effect while this stays false.
            data.setDrawValues(false);
            data.setValueTextColor(Color.BLUE);
            data.setValueTextSize(12f);
            data.setValueFormatter(new PercentFormatter());
            // 使用视图显示数据
            pieChart.setData(data);
            // 设置高亮显示为 null
            pieChart.highlightValues((Highlight[]) null);//若想显示多个则传入多个Highlight对象即可
            // 刷新视图
            pieChart.invalidate();
        } else {
            // Five colors for five entries. The sixth color is left out because there is no
            // placeholder slice in this branch.
            ints.add(Color.parseColor("#68c1ff"));
            ints.add(Color.parseColor("#ffc868"));
            ints.add(Color.parseColor("#ff6868"));
            ints.add(Color.parseColor("#ffa468"));
            ints.add(Color.parseColor("#ff99cc00"));
            PieEntry x1 = new PieEntry((float) details[0], "加息券" + MoneyFormatter.formatTwoDecimals(detailsMoney[0], 1));
            PieEntry x2 = new PieEntry((float) details[1], "体验金" + MoneyFormatter.formatTwoDecimals(detailsMoney[1], 1));
            PieEntry x3 = new PieEntry((float) details[2], "红包" + MoneyFormatter.formatTwoDecimals(detailsMoney[2], 1));
            PieEntry x4 = new PieEntry((float) details[3], "分享金" + MoneyFormatter.formatTwoDecimals(detailsMoney[3], 1));
            PieEntry x5 = new PieEntry((float) details[4], "本金" + MoneyFormatter.formatTwoDecimals(detailsMoney[4], 1));
            entries.add(x1);
            entries.add(x2);
            entries.add(x3);
            entries.add(x4);
            entries.add(x5);
            // 新建饼图数据集
            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(0.5f);//设置饼块之间的间隔
            dataSet.setSelectionShift(10f);//饼图上点和饼图之间的连线长度
            // 设置饼状图里每一项的颜色
            dataSet.setColors(ints);
            // 新建一个饼图数据对象
            PieData data = new PieData(dataSet);
            data.setDrawValues(false);
            data.setValueTextColor(Color.BLUE);
            data.setValueTextSize(12f);
            data.setValueFormatter(new PercentFormatter());
            // 使用视图显示数据
            pieChart.setData(data);
            // 设置高亮显示为 null
            pieChart.highlightValues((Highlight[]) null);//若想显示多个则传入多个Highlight对象即可
            // 刷新视图
            pieChart.invalidate();
        }

    }


    /**
     * The same Intent is reused for each case. A click on any other view id just discards it.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Passes the login values along explicitly as extras, with the product id as a string.
            case R.id.zhuanchu:
                intent.setClass(ProductInfo2Activity.this, ShenQingActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("token", token);
                intent.putExtra("fpid", String.valueOf(fpid));
                startActivity(intent);
                break;
            // Type 7 and a contract page URL with the product id in its query string are passed to
            // the web screen.
            case R.id.xieYi:
                intent.setClass(ProductInfo2Activity.this, OfficialWebActivity.class);
                intent.putExtra("type", 7);
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/m-user-contract.html?fpuId=" + String.valueOf(fpid));
                startActivity(intent);
                break;
            // Uses the same extras as the transfer screen, in a different order.
            case R.id.detail:
                intent.setClass(ProductInfo2Activity.this, ShouYIMingXiActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("fpid", String.valueOf(fpid));
                intent.putExtra("token", token);
                startActivity(intent);
                break;
        }
    }

}
