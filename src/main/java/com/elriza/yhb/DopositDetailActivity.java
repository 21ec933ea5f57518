/*
 * Shows the user's withdrawal history as a paged list, plus a total from the server. pageNo is
 * shared state: a pull-down resets it to 1 and replaces the list, and a pull-up increments it and
 * appends, all through loadRecords with mode 0 or 1. Whenever a page fails or comes back empty,
 * pageNo is stepped back so the next pull-up asks for the same page again. DetailAdapter reads the
 * shared records list directly, and after each successful page the list is told to redraw.
 */
package com.elriza.yhb;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ChargeRecord;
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

public class DopositDetailActivity extends PermissionActivity implements View.OnClickListener {
    private TextView sumMoneyText;
    private RelativeLayout backLayout;
    private DetailAdapter adapter;
    private PullRefreshListView2 listView;
    /**
     * Filled only by loadRecords; the adapter reads it by position.
     */
    private List<ChargeRecord> records = new ArrayList<>();
    private String userId, token;

    private Dialog loadingDialog;
    /**
     * One-based page to request next; it never drops below 1 because each rollback checks pageNo >
     * 1.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doposit_detail);

        initViews();
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        adapter = new DetailAdapter(this);
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo = 1;
                loadRecords(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo++;
                loadRecords(1);
            }
        });
        loadRecords(0);
    }

    /**
     * mode 0 replaces the list and mode 1 appends to it; each call asks for 20 rows of page pageNo
     * and builds its own OkHttpClient.
     */
    private void loadRecords(final int mode) {
        OkHttpClient client = new OkHttpClient();
        Map<String, String> params = new TreeMap<>();
        params.put("pageNo", String.valueOf(pageNo));
        params.put("size", "20");
        // The signature covers pageNo and size only; userId and timestamp are added to the form
        // unsigned.
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("pageNo", String.valueOf(pageNo))
                .add("size", "20")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "revenue/withdrawDepositDeatil.do")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the pull-up increment, e.g. a failed request for page 3 leaves
                        // pageNo at 2 so the next pull-up asks for page 3 again.
                        if(pageNo > 1){
                            pageNo--;
                        }

                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if(listView != null) {
                            listView.onRefreshComplete();
                        }

                        ToastUtils.showToast(DopositDetailActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ends the pull animation before parsing, so it also stops when the
                            // JSON is bad.
                            if(listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                String sData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(sData);
                                String code = json.optString("code");
                                String message = json.optString("message");

                                if (code.equals("0")) { // 成功

                                    JSONObject result = json.optJSONObject("result");
                                    JSONArray dataList = result.optJSONArray("dataList");
                                    String sumMoney = result.optString("sumMoney");
                                    // The total is updated even when dataList is empty.
                                    sumMoneyText.setText(MoneyFormatter.formatTwoDecimals(sumMoney,0));

                                    if (dataList.length() > 0) {

                                        // The list is cleared only once a non-empty page has
                                        // arrived, so a pull-down that returns no rows keeps the
                                        // old entries.
                                        if (mode == 0) {
                                            records.clear();
                                        }
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject record = dataList.optJSONObject(i);
                                            double payFee = record.optDouble("payFee");
                                            String createTime = record.optString("createTime");
                                            String checkState = record.optString("checkState");
                                            double money = record.optDouble("money");

                                            ChargeRecord chargeRecord = new ChargeRecord(createTime, checkState, money, payFee);
                                            records.add(chargeRecord);

                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page after page 1 means the end of the data:
                                        // pageNo goes back and the user is told there is no more;
                                        // an empty first page just leaves the list as it was.
                                        if(pageNo > 1) {
                                            pageNo--;
                                            ToastUtils.showToast(DopositDetailActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    if(pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(DopositDetailActivity.this, message);
                                }

                            } catch (JSONException e) {
                                if(pageNo > 1){
                                    pageNo--;
                                }
                                ToastUtils.showToast(DopositDetailActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(pageNo > 1){
                                pageNo--;
                            }
                            if(listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(DopositDetailActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });
    }


    private void initViews() {
        sumMoneyText=(TextView) findViewById(R.id.sumMoney);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.detailsListView);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Shown before the first request; the first failure or response dismisses it.
        loadingDialog.show();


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
     * Binds one row per ChargeRecord, reusing convertView when the list offers one.
     */
    class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DetailAdapter(Context context) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_rechargedetails_layout, parent, false);
            }
            TextView moneyText = (TextView) convertView.findViewById(R.id.money);
            TextView dateText = (TextView) convertView.findViewById(R.id.date);
            TextView stateText = (TextView) convertView.findViewById(R.id.state);
            TextView payFeeText = (TextView) convertView.findViewById(R.id.payFee);

            moneyText.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getMoney(),0));
            payFeeText.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getPayFee(),0));
            // Shows only the part of createTime before the first space.
            dateText.setText(records.get(position).getCreateTime().split(" ")[0]);
            // Maps checkState codes "1", "2", "-1" and "3" to labels; any other value sets no
            // text.
            switch (records.get(position).getCheckState()) {
                case "1":
                    stateText.setText("待审核");
                    break;
                case "2":
                    stateText.setText("待打款");
                    break;
                case "-1":
                    stateText.setText("提现失败");
                    break;
                case "3":
                    stateText.setText("提现成功");
                    break;
            }
            return convertView;
        }
    }

}
