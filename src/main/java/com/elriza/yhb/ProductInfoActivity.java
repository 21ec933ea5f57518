/*
 * Shows one purchased product's figures and a pie chart of yesterday's income by source. onCreate
 * reads the product values from the launching Intent and the login token and userId from the
 * "loginInfo" preferences, fills the views, then sends a signed POST and sets up the chart. The
 * OkHttp callback posts its work to the UI thread; there it decrypts the reply, shows yesterday's
 * income, turns the parts into slice fractions and hands them to updatePieChart. The reply also
 * stores breakRate, which onClick later passes to the transfer screen, so that value stays null
 * until a successful reply has been handled.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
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
 * Implements OnClickListener so the back, transfer, agreement and detail layouts all route through
 * the single onClick switch below.
 */
public class ProductInfoActivity extends PermissionActivity implements View.OnClickListener{


    private LinearLayout transferLayout,agreementLayout,detailLayout;
    private RelativeLayout backLayout;
    private TextView freezeMoneyView,earningsView,remainIncomeView,
            rateView,proNameView,dateView,buyMoneyView,yesterdayIncomeView;

    private ProgressBar progressBar;
    /**
     * token and userId fall back to an empty string when no login is stored; the other strings
     * come from Intent extras and are null if an extra is absent.
     */
    private String token,userId,proName,message,buyMoney,freezeMoney,rate;
    /**
     * progress is a fraction, scaled by 100 before it reaches the progress bar.
     */
    private double countRateMoney,progress;
    /**
     * Defaults to 0 when the launching Intent carries no "fPuid" extra; it is sent to the server
     * and forwarded to every screen opened from here.
     */
    private int fPuid;
    private PieChart pieChart;
    /**
     * Each instance of this activity owns its own client, used only for the single detail request.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * breakRate is written only inside the success branch of the detail response.
     */
    private String breakRate,remainIncome;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        proName = getIntent().getStringExtra("proName");
        message = getIntent().getStringExtra("message");
        buyMoney = getIntent().getStringExtra("buyMoney");
        freezeMoney = getIntent().getStringExtra("FreezeMoney");
        remainIncome = getIntent().getStringExtra("RemainIncome");
        // The "CountRateMoney" extra must be a numeric string: Double.valueOf throws
        // NumberFormatException on text and NullPointerException when the extra is missing, and
        // nothing here catches either.
        countRateMoney = Double.valueOf(getIntent().getStringExtra("CountRateMoney")); //累计收益在这里
        token = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("token","");
        userId = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("userId","");
        fPuid = getIntent().getIntExtra("fPuid",0);
        rate = getIntent().getStringExtra("rate");
        progress = getIntent().getDoubleExtra("progress",0.0);
        // Must run before any of the setText calls below, since those fields are null until
        // findViewById assigns them.
        initViews();
        proNameView.setText(proName);
        // The cast truncates, so a progress of 0.375 becomes 37 and not 38.
        progressBar.setProgress((int)(progress*100));
        dateView.setText(message);
        rateView.setText(com.elriza.utils.MoneyFormatter.formatTwoDecimals(rate,1)+"%");
        buyMoneyView.setText(com.elriza.utils.MoneyFormatter.formatTwoDecimals(buyMoney,0));
        freezeMoneyView.setText(MoneyFormatter.formatTwoDecimals(freezeMoney,0));
        earningsView.setText(com.elriza.utils.MoneyFormatter.formatTwoDecimals(Double.valueOf(countRateMoney),1));
        remainIncomeView.setText(com.elriza.utils.MoneyFormatter.formatTwoDecimals(remainIncome,1));
        // The request is asynchronous, so setupPieChart still runs first: the callback's runnable
        // is posted to the main thread and cannot run until onCreate returns, which means pieChart
        // is already assigned when updatePieChart uses it.
        loadBuyDetail();
        setupPieChart();

    }
    //请求购买详情并更新收益图表
    private void loadBuyDetail() {
        // TreeMap iterates its keys in sorted order; only fPuid goes into this map, while userId
        // and token are handed to the signer separately.
        Map<String, String> params = new TreeMap<>();
        params.put("fPuid", String.valueOf(fPuid));
        // The timestamp added below is not in the signed params map and is taken after the
        // signature is computed.
        String sign = SignUtils.signRequest(params, userId, token);

        // 构建表单
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("fPuid", String.valueOf(fPuid))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000)) // 当前时间戳，单位秒
                .build();

        // 构建请求
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/userBuyDetail.do")
                .post(formBody)
                .build();

        // 发起请求
        httpClient.newCall(request).enqueue(new Callback() {
            // OkHttp calls this on a background thread, so the toast is posted to the UI thread.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(ProductInfoActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx status is handled; any other status ends here with no message and no
                // UI change.
                if (response.isSuccessful()) {
                    // The body is read here on the background thread because string() does I/O and
                    // can consume the body only once; the final String is then captured by the
                    // runnable.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is Base64 text that is decoded, then AES-decrypted, and
                                // only the result is parsed as JSON.
                                JSONObject js = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = js.optString("code");
                                String message = js.optString("message");
                                // A code of "0" means success; any other code shows the server's
                                // message as a toast.
                                if (code.equals("0")) {
                                    JSONObject results = js.optJSONObject("result");
                                    // getString throws JSONException when "breakrate" is missing,
                                    // which lands in the catch below and leaves breakRate unset.
                                    breakRate = results.getString("breakrate");
                                    JSONObject map = results.optJSONObject("map");
                                    // 获取字段的值
                                    String capital = map.optString("capital");
                                    String coupan = map.optString("coupan");
                                    String experienceMoney = map.optString("experienceMoney");
                                    String shareMoney = map.optString("shareMoney");
                                    String yesterDay = map.optString("earningsYesterday");
                                    // optDouble returns NaN when "redMoney" is missing, so a NaN
                                    // fraction and amount would reach the chart.
                                    double redMoney = map.optDouble("redMoney");//红包

                                    yesterdayIncomeView.setText(MoneyFormatter.formatTwoDecimals(yesterDay,1)+"元");

                                    double[] values;
                                    double[] valuesAmount;
                                    // Zero or negative income draws a placeholder chart: the five
                                    // part slices are 0 and only the sixth, grey "暂无收益" slice has
                                    // a value (100), so it fills the whole ring.
                                    if(Double.valueOf(yesterDay) <=0){
                                        values =new double[] { 0,0.00,0, 0,0, 100 };
                                        valuesAmount = new double[]{0.00,0.00,0,0,0,0.00};

                                        String btTotal = yesterDay;
                                        updatePieChart(values,valuesAmount,btTotal);
                                    }else{
                                        // Each slice is its part divided by yesterday's total,
                                        // e.g. coupan 0.50 with yesterday 2.00 gives 0.25; the
                                        // five fractions add up to 1 only if the server's parts
                                        // add up to the total.
                                        double d = Double.valueOf(coupan) / Double.valueOf(yesterDay);
                                        double d1 = Double.valueOf(experienceMoney) / Double.valueOf(yesterDay);
                                        double d2 = redMoney / Double.valueOf(yesterDay);
                                        double d3 = Double.valueOf(shareMoney) / Double.valueOf(yesterDay);
                                        double d4 = Double.valueOf(capital) / Double.valueOf(yesterDay);
                                        // The trailing 0 fills index 5 so both branches pass six
                                        // values, but the positive branch of updatePieChart reads
                                        // only indices 0 to 4.
                                        values =new double[] { d,d1, d2, d3,d4, 0 };
                                        valuesAmount = new double[]{Double.valueOf(coupan),
                                                Double.valueOf(experienceMoney),redMoney,
                                                Double.valueOf(shareMoney),
                                                Double.valueOf(capital), 0};
                                        // Passing the same yesterday string lets updatePieChart
                                        // choose the same branch as the test above.
                                        String btTotal = yesterDay;
                                        updatePieChart(values,valuesAmount,btTotal);
                                    }

                                } else {
                                    ToastUtils.showToast(ProductInfoActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ProductInfoActivity.this, "服务器数据异常");
                            } catch (NumberFormatException e) {
                                ToastUtils.showToast(ProductInfoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The ids are tied to the layout set in onCreate, so this has to run after setContentView.
     */
    private void initViews() {
     transferLayout = (LinearLayout)findViewById(R.id.zhuanchu);
     agreementLayout = (LinearLayout) findViewById(R.id.xieYi);
     detailLayout = (LinearLayout) findViewById(R.id.detail);
     backLayout = (RelativeLayout)findViewById(R.id.back);
     transferLayout.setOnClickListener(this);
     agreementLayout.setOnClickListener(this);
     detailLayout.setOnClickListener(this);
     backLayout.setOnClickListener(this);

     yesterdayIncomeView = (TextView)findViewById(R.id.yesterday);
     proNameView = (TextView)findViewById(R.id.proName);
     dateView = (TextView)findViewById(R.id.date);
     buyMoneyView = (TextView)findViewById(R.id.buyMoney);
     freezeMoneyView = (TextView)findViewById(R.id.dongjie);
     earningsView = (TextView)findViewById(R.id.sy);
     remainIncomeView = (TextView)findViewById(R.id.dsy);
     progressBar = (ProgressBar)findViewById(R.id.proProgress);
     rateView = (TextView)findViewById(R.id.rate);
 }

    /**
     * Only appearance is set here; the chart has no data until updatePieChart supplies it.
     */
    private void setupPieChart() {
        pieChart = (PieChart) findViewById(R.id.pie);
        // With percent values off, slices are drawn in proportion to the raw values, so the
        // fractions from the response are used as they are.
        pieChart.setUsePercentValues(false);//这里设置图表内的显示数值是那种状态
        pieChart.getDescription().setEnabled(false);
        pieChart.setBackgroundColor(Color.WHITE);

        pieChart.setExtraOffsets(80f, 0f, 10f, 20f);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setRotationAngle(0f);// 初始旋转角度
        pieChart.setRotationEnabled(false);// 禁止手动旋转
        pieChart.setHighlightPerTapEnabled(true);// 点击时高亮显示

        // 添加动画 1500毫秒
        pieChart.animateY(1500,com.github.mikephil.charting.animation.Easing.EasingOption.EaseInOutQuad);

        // Slice labels are not drawn on the ring, so the label strings with their amounts show
        // only in the legend.
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(10f);

        pieChart.setDrawHoleEnabled(true); //显示空心区域
        pieChart.setHoleRadius(28f); //空心区域
        pieChart.setTransparentCircleRadius(31f);
        pieChart.setTransparentCircleAlpha(50);

        pieChart.setHoleColor(Color.WHITE); //空心区域颜色

        com.github.mikephil.charting.components.Legend legend = pieChart.getLegend(); //图例
        legend.setEnabled(true); // 显示图例(label)
        legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);//上下位置设置
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);//水平左右位置设置
        legend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.VERTICAL); //水平还是竖直摆放
        // This size is overridden by the setTextSize(10f) call a few lines below; the last call
        // wins.
        legend.setTextSize(5f);
        legend.setForm(com.github.mikephil.charting.components.Legend.LegendForm.SQUARE); //图例形状
        legend.setTextSize(10f);
        legend.setFormSize(10f);
        legend.setWordWrapEnabled(false);
        // The legend is drawn inside the chart area, anchored top-left by the alignment settings
        // above and shifted by the X and Y offsets below.
        legend.setDrawInside(true);
        legend.setXOffset(80f);
        legend.setYOffset(10f);
        legend.setXEntrySpace(10f);
        legend.setYEntrySpace(10f);
        legend.setFormToTextSpace(14f);
        legend.setTextColor(Color.parseColor("#999999"));//这里设置图表文字的颜色
    }

    //更新图表数据
    private void updatePieChart(double[] array ,double[] arrayAmout, String btotal) {

        // Entries and colors pair by index, so the order of the adds sets both each slice's
        // position around the centre and its color.
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.
        if(Double.valueOf(btotal) <=0){
            colors.add(Color.parseColor("#68c1ff"));
            colors.add(Color.parseColor("#ffc868"));
            colors.add(Color.parseColor("#ff6868"));
            colors.add(Color.parseColor("#ffa468"));
            // An eight-digit string is read by Color.parseColor as alpha followed by RGB.
            colors.add(Color.parseColor("#ff99cc00"));
            // The grey sixth color belongs to the "暂无收益" slice that exists only in this branch.
            colors.add(Color.parseColor("#cccccc"));
            PieEntry x1 = new PieEntry((float)array[0],"加息券"+ MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[0]),1));
            PieEntry x2 = new PieEntry((float)array[1],"体验金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[1]),1));
            PieEntry x3 = new PieEntry((float)array[2], "红包"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[2]),1));
            PieEntry x4 = new PieEntry((float)array[3], "分享金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[3]),1));
            PieEntry x5 = new PieEntry((float)array[4], "本金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[4]),1));
            // The placeholder slice has no amount in its label, unlike the five part slices.
            PieEntry x6 = new PieEntry((float)array[5], "暂无收益");

            entries.add(x1);
            entries.add(x2);
            entries.add(x3);
            entries.add(x4);
            entries.add(x5);
            entries.add(x6);

            PieDataSet dataSet = new PieDataSet(entries, "");

            dataSet.setSliceSpace(0.5f);
            dataSet.setSelectionShift(10f);

// add many colors
            dataSet.setColors(colors);
            PieData data = new PieData(dataSet);
            // Values are not drawn on the slices, so the amounts are visible only through the
            // legend labels.
            data.setDrawValues(false);
            data.setValueTextColor(Color.BLUE); //文字颜色
            data.setValueTextSize(12f);   //字体大小
            data.setValueFormatter(new PercentFormatter()); //文字标签格式


            pieChart.setData(data);
            // Clears any slice highlighted by a tap on earlier data before the new data is drawn.
            pieChart.highlightValues((com.github.mikephil.charting.highlight.Highlight[]) null); // undo all highlights
            // invalidate forces the chart to redraw with the data just set.
            pieChart.invalidate();
        }else{
            // Five colors here for the five entries below; the grey placeholder color is left out
            // because this branch has no sixth slice.
            colors.add(Color.parseColor("#68c1ff"));
            colors.add(Color.parseColor("#ffc868"));
            colors.add(Color.parseColor("#ff6868"));
            colors.add(Color.parseColor("#ffa468"));
            colors.add(Color.parseColor("#ff99cc00"));

            PieEntry x1 = new PieEntry((float)array[0],"加息券"+ MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[0]),1));
            PieEntry x2 = new PieEntry((float)array[1],"体验金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[1]),1));
            PieEntry x3 = new PieEntry((float)array[2], "红包"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[2]),1));
            PieEntry x4 = new PieEntry((float)array[3], "分享金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[3]),1));
            PieEntry x5 = new PieEntry((float)array[4], "本金"+MoneyFormatter.formatTwoDecimals(Double.valueOf(arrayAmout[4]),1));

            entries.add(x1);
            entries.add(x2);
            entries.add(x3);
            entries.add(x4);
            entries.add(x5);

            PieDataSet dataSet = new PieDataSet(entries, "");

            dataSet.setSliceSpace(0.5f);
            dataSet.setSelectionShift(10f);

// add many colors
            dataSet.setColors(colors);
            PieData data = new PieData(dataSet);
            data.setDrawValues(false);
            data.setValueTextColor(Color.BLUE); //文字颜色
            data.setValueTextSize(12f);   //字体大小
            data.setValueFormatter(new PercentFormatter()); //文字标签格式


            pieChart.setData(data);
            pieChart.highlightValues((com.github.mikephil.charting.highlight.Highlight[]) null); // undo all highlights
            pieChart.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is created per click and each case sets its own target class and extras; the
        // back case leaves it unused.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.zhuanchu:
                intent.setClass(this,ShenQingActivity.class);
                // breakRate is null if this is clicked before the detail response has been
                // handled.
                intent.putExtra("breakrate",breakRate);
                // fPuid is forwarded as a string under the key "fpid".
                intent.putExtra("fpid",String.valueOf(fPuid));
                startActivity(intent);
                break;
            case R.id.xieYi:
                intent.setClass(this, OfficialWebActivity.class);
                intent.putExtra("type", 7);
                // The agreement page is opened with this product's fPuid as the fpuId query
                // parameter of the contract URL.
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/m-user-contract.html?fpuId=" + String.valueOf(fPuid));
                startActivity(intent);
                break;
            case R.id.detail:
                intent.setClass(this,ShouYIMingXiActivity.class);
                // The income detail screen gets the same "fpid" string extra as the transfer
                // screen.
                intent.putExtra("fpid",String.valueOf(fPuid));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
