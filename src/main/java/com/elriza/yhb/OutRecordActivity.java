/*
 * Shows one product's paged history of roll-out records together with a footer card summarising
 * that product, both filled from one signed POST whose Base64 AES reply is decrypted into JSON.
 * onCreate wires the views and requests page 1; pull-down resets to page 1 and replaces the list,
 * pull-up advances the page and appends. The page counter is shared state: a failure, an error
 * code, bad JSON or an empty later page steps it back so the next pull-up asks for the same page
 * again. Parsed rows go into the records list read by the inner adapter, and tapping the footer
 * opens product details for the fpid taken from the last reply.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.RecordItem;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutRecordActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backView;
    /**
     * Backing store for RecordAdapter; changed only inside runOnUiThread blocks, each followed by
     * notifyDataSetChanged.
     */
    private List<RecordItem> records = new ArrayList<>();
    private PullRefreshListView2 listView;
    private RecordAdapter adapter;
    private View footerView;
    private TextView proNameView;
    private ImageView completeImage;
    private ImageView conversionImage;
    private ImageView newTagImage;
    private ImageView seckillImage;
    private TextView rateView;
    private TextView vipRateView;
    private TextView daysView;
    private ProgressBar progressBar;
    private TextView leftMoneyView;
    private TextView leftRateView;
    private ImageView emptyView;
    private Dialog loadingDialog;
    private String userId;
    private String token;
    /**
     * 1-based page requested next; kept at 1 or above because every rollback checks page > 1
     * first.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Product id returned in the response's map2, used only by the footer click; distinct from
     * productFpid, which comes from the Intent and is sent as FPuid.
     */
    private int fpid;
    private LinearLayout vipLayout;
    private View vipTagView;
    private String productFpid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_record);
        initViews();
        // Both credentials default to empty strings when nothing is stored, and are read once here
        // for all later requests.
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        productFpid = getIntent().getStringExtra("fpid");
        // The footer is inflated without a parent, and its child views are looked up on it rather
        // than on the activity layout.
        footerView = LayoutInflater.from(this).inflate(R.layout.layout_foot_record, null);
        conversionImage = (ImageView) footerView.findViewById(R.id.conversion);
        newTagImage = (ImageView) footerView.findViewById(R.id.newEr);
        seckillImage = (ImageView) footerView.findViewById(R.id.ms);
        proNameView = (TextView) footerView.findViewById(R.id.proName);
        completeImage = (ImageView) footerView.findViewById(R.id.maiwan);
        rateView = (TextView) footerView.findViewById(R.id.rate);
        vipRateView = (TextView) footerView.findViewById(R.id.vipRate);
        vipLayout = (LinearLayout) footerView.findViewById(R.id.vip);
        vipTagView = footerView.findViewById(R.id.vipTag);
        daysView = (TextView) footerView.findViewById(R.id.days);
        progressBar = (ProgressBar) footerView.findViewById(R.id.proProgress);
        leftMoneyView = (TextView) footerView.findViewById(R.id.leftMoney);
        leftRateView = (TextView) footerView.findViewById(R.id.leftRate);
        //点击购买
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fpid and the displayed product name come from loaded data; the other extras
                // are fixed zeros.
                Intent intent = new Intent(OutRecordActivity.this, ProductDetailsActivity.class);
                intent.putExtra("FPid", fpid);
                intent.putExtra("actId", 0);
                intent.putExtra("actMon", 0.0);
                intent.putExtra("day", 0);
                intent.putExtra("type", 0);
                intent.putExtra("rule", 0);
                intent.putExtra("proName", proNameView.getText().toString());
                startActivity(intent);
            }
        });
        ((ListView) listView.getRefreshableView()).addFooterView(footerView);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables both gestures: pulling down reloads from page 1, pulling up requests the
        // next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                // loadType 0 means the returned rows replace the current list; 1 means they are
                // appended.
                loadRecords(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Advanced before the request is sent; a failed or empty reply rolls it back.
                page++;
                loadRecords(1);
            }
        });
        // First load; the loading dialog opened in initViews stays up until this request answers.
        loadRecords(0);
    }

    private void loadRecords(final int loadType) {

        OkHttpClient client = new OkHttpClient();
        // Unix time in seconds, sent as a form field but not part of the signed map.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // 参与签名的参数
        Map<String, String> signMap = new TreeMap<>();
        signMap.put("FPuid", productFpid);
        signMap.put("size", String.valueOf(pageSize));
        signMap.put("pageNO", String.valueOf(page));
        String sign = SignUtils.signRequest(signMap, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("FPuid", productFpid)
                .add("size", String.valueOf(pageSize))
                .add("pageNo", String.valueOf(page))
                .add("sign", sign)
                .add("timestamp", timestamp)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/userHistoryRollOut.do")
                .post(body)
                .build();
        // Callbacks arrive on an OkHttp worker thread, so every view and list change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the pull-up increment so the same page is retried; e.g. a failed
                        // request for page 3 returns the counter to 2.
                        if (page > 1)
                            page--;
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (listView != null)
                            listView.onRefreshComplete();
                        ToastUtils.showToast(OutRecordActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // The body is read here on the worker thread before posting, since it is a
                    // stream that can be consumed only once.
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null)
                                listView.onRefreshComplete();
                            try {
                                // The reply is Base64 text of an AES-encrypted JSON document;
                                // decrypted text that does not parse as JSON lands in the
                                // JSONException branch.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = object.optString("code");
                                String msg = object.optString("message");
                                // Only code "0" counts as success; any other code shows the server
                                // message and rolls back the page.
                                if (code.equals("0")) {
                                    JSONObject result = object.optJSONObject("result");
                                    JSONArray dataList = result.optJSONArray("dataList");
                                    int state = result.optInt("state");
                                    // state 1 shows the product footer; any other value, including
                                    // 0 when the field is missing, hides it.
                                    if (state == 1) {
                                        footerView.setVisibility(View.VISIBLE);
                                    } else {
                                        footerView.setVisibility(View.GONE);
                                    }
                                    // Rows are cleared only when a replace load actually has data,
                                    // so an empty refresh leaves the old rows in place.
                                    if (dataList.length() > 0) {
                                        if (loadType == 0)
                                            records.clear();
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject object2 = dataList.optJSONObject(i);
                                            // optDouble yields NaN for missing or non-numeric
                                            // fields and optInt yields 0, so absent values flow
                                            // through as those defaults.
                                            double breakMoney = object2.optDouble("breakMoney");
                                            double arriveMoney = object2.optDouble("arriveMoney");
                                            String fProductsName = object2.optString("fProductsName");
                                            double extractMoney = object2.optDouble("extractMoney");
                                            String extractTimes = object2.optString("extractTimes");
                                            double fProductsBuyMoney = object2.optDouble("fProductsBuyMoney");
                                            int extractState = object2.optInt("extractState");
                                            int breakInterest = object2.optInt("breakInterest");
                                            RecordItem recordItem = new RecordItem(breakMoney, arriveMoney, fProductsName, extractMoney, extractTimes, fProductsBuyMoney, extractState, breakInterest);
                                            records.add(recordItem);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page shows the empty image; an empty
                                        // later page steps back and tells the user there is no
                                        // more data.
                                        if (loadType == 0)
                                            emptyView.setVisibility(View.VISIBLE);
                                        if (page > 1) {
                                            page--;
                                            ToastUtils.showToast(OutRecordActivity.this, "没有数据了");
                                        }

                                    }

                                    JSONObject map2 = result.optJSONObject("map2");

                                    //标的年利率

                                    Double FProductsRates = map2.optDouble("FProductsRates");
                                    //会员年利率
                                    Double MemberRates = map2.optDouble("MemberRates");
                                    //是否转换
                                    int ChangeState = map2.optInt("ChangeState");
                                    //进度
                                    double sechdule = map2.optDouble("sechdule");
                                    //产品名称
                                    String FProductsName = map2.optString("FProductsName");


                                    int FProductsState = map2.optInt("FProductsState");

                                    int FProductsMaxDate = map2.optInt("FProductsMaxDate");

                                    double remainMoney = map2.optDouble("remainMoney");

                                    int isSeckill = map2.optInt("isSeckill");

                                    // Stored for the footer click; 0 when the field is missing.
                                    fpid = map2.optInt("fpid");


                                    proNameView.setText(FProductsName);

                                    // The rates are boxed as Double so equals can detect NaN,
                                    // which == never matches. The VIP row appears only when both
                                    // rates are present and their formatted strings differ; equal
                                    // rates, or rates that format to the same text, hide it.
                                    if (!FProductsRates.equals(Double.NaN) && !MemberRates.equals(Double.NaN)) {
                                        if (MoneyFormatter.formatTwoDecimals(FProductsRates, 0).equals(MoneyFormatter.formatTwoDecimals(MemberRates, 0))) {
                                            vipLayout.setVisibility(View.GONE);
                                            vipTagView.setVisibility(View.GONE);

                                        } else {
                                            vipLayout.setVisibility(View.VISIBLE);
                                            vipTagView.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        vipLayout.setVisibility(View.GONE);
                                        vipTagView.setVisibility(View.GONE);
                                    }

                                    //利率
                                    if (FProductsRates.equals(Double.NaN)) {
                                        // A missing rate displays as 0.00 instead of a formatted
                                        // NaN.
                                        rateView.setText("0.00");
                                    } else {
                                        rateView.setText(MoneyFormatter.formatTwoDecimals(FProductsRates, 1));
                                    }
                                    //VIP利率
                                    if (MemberRates.equals(Double.NaN)) {
                                        vipRateView.setText("0.00");
                                    } else {
                                        vipRateView.setText(MoneyFormatter.formatTwoDecimals(MemberRates, 1));
                                    }

                                    //期限
                                    daysView.setText(String.valueOf(FProductsMaxDate));
                                    //进度条
                                    progressBar.setProgress((int) sechdule);
                                    //进度百分比
                                    leftRateView.setText(MoneyFormatter.formatTwoDecimals(sechdule, 1) + "%");
                                    //左边显示
                                    MoneyFormatter.setAmountText(remainMoney, leftMoneyView, null);
                                    //是否完成
                                    if (sechdule >= 100) {
                                        // Shown once progress reaches 100; the bar above received
                                        // the progress cast to int, so 99.9 fills to 99 while the
                                        // percentage label shows the formatted decimal.
                                        completeImage.setVisibility(View.VISIBLE);
                                    } else {
                                        completeImage.setVisibility(View.GONE);
                                    }
                                    //是否转换
                                    if (ChangeState == 0) {
                                        conversionImage.setVisibility(View.VISIBLE);
                                    } else {
                                        conversionImage.setVisibility(View.GONE);
                                    }
                                    //是否定期 新手标
                                    if (FProductsState == 4) {
                                        // Product states 1 to 4 each pick a tag image; any other
                                        // value, including 0 when missing, hides the tag.
                                        newTagImage.setVisibility(View.VISIBLE);
                                        newTagImage.setImageResource(R.mipmap.xs_huoqi);
                                    } else if (FProductsState == 3) {
                                        newTagImage.setVisibility(View.VISIBLE);
                                        newTagImage.setImageResource(R.mipmap.xs_p);
                                    } else if (FProductsState == 2) {
                                        newTagImage.setVisibility(View.VISIBLE);
                                        newTagImage.setImageResource(R.mipmap.jixs_p);
                                    } else if (FProductsState == 1) {
                                        newTagImage.setVisibility(View.VISIBLE);
                                        newTagImage.setImageResource(R.mipmap.dingqi_p);
                                    } else {
                                        newTagImage.setVisibility(View.GONE);
                                    }
                                    //是否秒杀
                                    if (isSeckill == 1) {
                                        // seckillImage is hidden when isSeckill is 1 and shown for
                                        // any other value, including 0 when the field is missing.
                                        seckillImage.setVisibility(View.GONE);
                                    } else {
                                        seckillImage.setVisibility(View.VISIBLE);
                                    }


                                } else {
                                    if (page > 1)
                                        --page;
                                    ToastUtils.showToast(OutRecordActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                if (page > 1)
                                    --page;
                                // Malformed JSON takes the same page rollback as an error code.
                                ToastUtils.showToast(OutRecordActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-2xx HTTP status: the body is not read, and the page is rolled
                            // back as on a network failure.
                            if (page > 1)
                                page--;
                            if (listView != null)
                                listView.onRefreshComplete();
                            ToastUtils.showToast(OutRecordActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });

    }

    /**
     * Opens a non-cancelable loading dialog before any data is requested; the first response or
     * failure of loadRecords dismisses it.
     */
    private void initViews() {
        backView = (RelativeLayout) findViewById(R.id.back);
        backView.setOnClickListener(this);
        emptyView = (ImageView) findViewById(R.id.emptyView);
        listView = (PullRefreshListView2) findViewById(R.id.listView);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the activity's records list directly, so changes to that list show only after
     * notifyDataSetChanged.
     */
    class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids do not stay with a record across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_record_layout, parent, false);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.transferOutView = (TextView) convertView.findViewById(R.id.zhuanchu);
                holder.arriveView = (TextView) convertView.findViewById(R.id.daozhang);
                holder.unpaidPrincipalView = (TextView) convertView.findViewById(R.id.weiyuejin);
                holder.unpaidInterestView = (TextView) convertView.findViewById(R.id.weiyuelixi);
                holder.stateView = (TextView) convertView.findViewById(R.id.state);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.dateView.setText(records.get(position).getExtractTimes());
            holder.unpaidPrincipalView.setText(MoneyFormatter.formatTwoDecimals((double) records.get(position).getBreakMoney(), 0));
            holder.transferOutView.setText(MoneyFormatter.formatTwoDecimals((double) records.get(position).getExtractMoney(), 0));
            holder.arriveView.setText(MoneyFormatter.formatTwoDecimals((double) records.get(position).getArriveMoney(), 0));
            // breakInterest was read with optInt, so a decimal value from the server is already
            // truncated before formatting, e.g. 12.7 arrives as 12.
            holder.unpaidInterestView.setText(MoneyFormatter.formatTwoDecimals(Integer.valueOf(records.get(position).getBreakInterest()), 0));
            // extractState 1 and 2 have their own labels; every other value, including 0 when
            // missing, shows the third label.
            if (records.get(position).getExtractState() == 1) {
                holder.stateView.setText("未审核");
            } else if (records.get(position).getExtractState() == 2) {
                holder.stateView.setText("审核失败");
            } else {
                holder.stateView.setText("审核成功");
            }
            return convertView;
        }

        private class ViewHolder {
            TextView dateView;
            TextView transferOutView;
            TextView arriveView;
            TextView unpaidPrincipalView;
            TextView unpaidInterestView;
            TextView stateView;

        }

    }
}
