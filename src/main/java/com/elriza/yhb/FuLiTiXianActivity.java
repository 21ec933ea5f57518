/*
 * Shows a paged list of welfare-fund withdrawal records and the total amount withdrawn. onCreate
 * reads userId and token from the "loginInfo" preferences, attaches DetailsAdapter to the
 * pull-to-refresh list and loads the first page. Pulling down resets pageNo to 1 and replaces the
 * list; pulling up raises pageNo and appends. loadPage signs and posts the request, then on the UI
 * thread decrypts the reply, updates the total and fills the shared records list that
 * DetailsAdapter reads. pageNo is raised before a request and lowered again after a network
 * failure, an HTTP error, an error code, bad JSON or an empty later page.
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

/**
 * 福利金提现记录
 */
public class FuLiTiXianActivity extends PermissionActivity implements View.OnClickListener {


    private RelativeLayout backLayout;//返回
    private Dialog loadingDialog;//加载
    private PullRefreshListView2 detailsListView;
    private TextView sumMoneyView;//提现总额

    /**
     * Renders the records list. It must be notified after each change to records, because it reads
     * that list directly.
     */
    private FuLiTiXianActivity.DetailsAdapter adapter;
    /**
     * Shared between loadPage's UI-thread callbacks, which change it, and DetailsAdapter, which
     * reads it.
     */
    private List<ChargeRecord> records = new ArrayList<>();
    private String token;
    private String userId;
    /**
     * 1-based number of the page that the next request asks for.
     */
    private int pageNo = 1;
    /**
     * Sent as "size" and also signed under that key.
     */
    private int pageSize = 20;
    /**
     * Overwritten by each loadPage call with the signature for that call's page.
     */
    private String sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fu_li_ti_xian);
        initViews();

        // Both values fall back to an empty string when missing, and they are sent as they are.
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        adapter = new FuLiTiXianActivity.DetailsAdapter(FuLiTiXianActivity.this);
        detailsListView.setAdapter(adapter);
        // BOTH turns on pull-down (refresh) and pull-up (load more) together.
        detailsListView.setMode(PullToRefreshBase.Mode.BOTH);
        detailsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Setting pageNo to 1 first makes the request ask for page 1, and page 0 makes a
                // non-empty reply clear the old rows.
                pageNo = 1;
                loadPage(0);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The increment happens before the request. On failure it is undone, so if page 3
                // fails, pageNo goes back to 2 and the next pull-up asks for 3 again.
                pageNo = pageNo + 1;
                loadPage(1);

            }
        });
        // First load. The loading dialog shown in initViews is dismissed when this call either
        // fails or gets a response.
        loadPage(0);

    }

    // page: 0 replaces the list, 1 appends to it
    private void loadPage(final int page) {
        OkHttpClient client = new OkHttpClient();
        // A TreeMap keeps the keys sorted ("pageNo" before "size"), so the input to signRequest is
        // in the same order every time. The timestamp is sent but not put in this map.
        Map<String, String> kv = new TreeMap<String, String>();
        kv.put("pageNo", String.valueOf(pageNo));
        kv.put("size", String.valueOf(pageSize));
        sign = SignUtils.signRequest(kv, userId, token);
        // Unix time in whole seconds, e.g. 1234567 ms becomes 1234 s.
        long seconds = System.currentTimeMillis() / 1000;
        FormBody params = new FormBody.Builder()
                .add("userId", userId)
                .add("size", String.valueOf(pageSize)).add("pageNo", String.valueOf(pageNo))
                .add("sign", sign).add("timestamp", String.valueOf(seconds))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl +
                "acmain/welFareDealCheckList.do").post(params).build();
        // enqueue returns at once, and the callbacks run on an OkHttp worker thread. That is why
        // every change to the list, the views and the toasts goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                FuLiTiXianActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undo the pull-up increment so the same page is asked for again. Page 1
                        // is never lowered below 1.
                        if (pageNo > 1) {
                            pageNo = pageNo - 1;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (detailsListView != null) {
                            detailsListView.onRefreshComplete();
                        }

                        ToastUtils.showToast(FuLiTiXianActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is closed as soon as any response arrives, before its status is
                // checked.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread, because string() does blocking
                    // I/O; it can be read only once.
                    final String data = response.body().string();
                    FuLiTiXianActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (detailsListView != null) {
                                detailsListView.onRefreshComplete();
                            }
                            try {
                                // The body is Base64 text of AES-encrypted JSON. It is decoded,
                                // decrypted and then parsed, and a parse failure lands in the
                                // JSONException branch.
                                JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(data)));
                                String code = json.optString("code");
                                String message = json.optString("message");
                                // Only code "0" counts as success. optString gives "" when the key
                                // is missing, so a missing code is handled as an error and message
                                // is shown.
                                if (code.equals("0")) {
                                    JSONObject result = json.optJSONObject("result");
                                    double sumMoney = result.optDouble("drawMoney");
                                    int countNumber = result.optInt("countNumber");

                                    // The withdrawn total is shown with two decimals.
                                    sumMoneyView.setText(MoneyFormatter.formatTwoDecimals(sumMoney, 0));
                                    // getJSONArray throws when "dataList" is missing, which leads
                                    // to the "server data error" toast below.
                                    JSONArray jsonArray = result.getJSONArray("dataList");
                                    if (jsonArray.length() > 0) {
                                        // The old rows are cleared only once a refresh brings at
                                        // least one row, so an empty refresh keeps what was shown.
                                        if (page == 0) {
                                            records.clear();
                                        }
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject obj = jsonArray.optJSONObject(i);
                                            String createTime = obj.optString("createTime");
                                            double payMoney = obj.optDouble("payMoney");
                                            int checkState = obj.optInt("checkState");
                                            double payFee = obj.optDouble("payFee");
                                            // checkState is stored as text so that the adapter's
                                            // switch can match "1", "2", "3" and "-1".
                                            ChargeRecord r = new ChargeRecord(createTime, String.valueOf(checkState), payMoney, payFee);
                                            records.add(r);
                                        }

                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page 1 means there are no records at all. An
                                        // empty later page means the end was reached, and pageNo
                                        // is lowered (4 becomes 3) so the next pull-up asks for
                                        // the same page again.
                                        if (pageNo == 1) {
                                            ToastUtils.showToast(FuLiTiXianActivity.this, "暂无提现记录");
                                        } else {
                                            pageNo = pageNo - 1;
                                            ToastUtils.showToast(FuLiTiXianActivity.this, "没有数据了");
                                        }

                                    }

                                } else {
                                    // The server answered with an error code. The pull-up
                                    // increment is undone and the server's message is shown.
                                    if (pageNo > 1) {
                                        pageNo = pageNo - 1;
                                    }
                                    ToastUtils.showToast(FuLiTiXianActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // The reply could not be parsed or was missing "dataList". The
                                // page is rolled back and a generic error is shown.
                                if (pageNo > 1) {
                                    pageNo = pageNo - 1;
                                }
                                ToastUtils.showToast(FuLiTiXianActivity.this, "服务器数据异常");
                            }

                        }
                    });
                } else {
                    FuLiTiXianActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-2xx HTTP status. The same rollback is done as for a network
                            // failure.
                            if (pageNo > 1) {
                                pageNo = pageNo - 1;
                            }
                            if (detailsListView != null) {
                                detailsListView.onRefreshComplete();
                            }
                            ToastUtils.showToast(FuLiTiXianActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });


    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(FuLiTiXianActivity.this);
        detailsListView = (PullRefreshListView2) findViewById(R.id.detailsListView);
        sumMoneyView = (TextView) findViewById(R.id.sumMoney);

        // The dialog is shown when the screen is created and stays up until the first loadPage
        // callback closes it.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the back layout is registered for clicks here.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over the outer records list. getCount and getItem read it live, and getItemId is
     * simply the position.
     */
    class DetailsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DetailsAdapter(Context mContext) {
            this.mInflater = LayoutInflater.from(mContext);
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
            // A recycled row is reused, and a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_rechargedetails_layout,
                        parent, false);
            }

            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView state = (TextView) convertView.findViewById(R.id.state);
            TextView payFee = (TextView) convertView.findViewById(R.id.payFee);
            // The amount and the fee are both formatted with two decimals.
            money.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getMoney(), 0));
            payFee.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getPayFee(), 0));
            // Only the text before the first space of createTime is shown. With no space, the
            // whole string is shown.
            date.setText(records.get(position).getCreateTime().split(" ")[0]);
            // Review states: "1" awaiting review, "2" awaiting payout, "3" withdrawal succeeded,
            // "-1" withdrawal failed.
            switch (records.get(position).getCheckState()) {
                case "2": {
                    state.setText("待打款");
                }
                break;
                case "1": {
                    state.setText("待审核");
                }
                break;
                case "3": {
                    state.setText("提现成功");
                }
                break;
                case "-1": {
                    state.setText("提现失败");
                }
                break;
            }
            return convertView;
        }
    }
}
