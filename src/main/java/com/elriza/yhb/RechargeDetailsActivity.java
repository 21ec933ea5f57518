/*
 * Shows the signed-in user's recharge history in a list that refreshes on pull-down and loads more
 * on pull-up, plus the total recharged amount. Both pulls call loadRecords, which posts a signed
 * page request for 20 records and decrypts the reply. The shared pageNo field is moved before each
 * request and stepped back on any failure or empty page, so the next pull asks for the same page
 * again. Mode 0 replaces the list while mode 1 appends, and the adapter reads the same list
 * instance that loadRecords fills.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.adapter.RechargeAdapter;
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

public class RechargeDetailsActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private PullRefreshListView2 recordListView;
    private RechargeAdapter recordAdapter;
    /**
     * Owned by this activity and passed by reference to the adapter, so rows are changed here and
     * then announced with notifyDataSetChanged.
     */
    private List<ChargeRecord> records=new ArrayList<>();
    private String phone;
    private String token;
    private String userId;
    private Dialog loadingDialog;
    private TextView sumMoneyText;
    /**
     * One-based page to request next. It is reset to 1 on pull-down, incremented before a pull-up
     * request, and decremented when that request fails or returns no rows.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_details);
        initViews();
        // 获取登录信息
        SharedPreferences sp = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        phone = sp.getString("phone", "");
        userId = sp.getString("userId", "");
        token = sp.getString("token", "");

        recordAdapter=new RechargeAdapter(RechargeDetailsActivity.this, records);
        recordListView.setAdapter(recordAdapter);
        // BOTH enables pull-down refresh and pull-up paging, which map to the two listener methods
        // below.
        recordListView.setMode(PullToRefreshBase.Mode.BOTH);
        recordListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 with mode 0 makes a successful non-empty reply replace the whole list.
                pageNo = 1;
                loadRecords(0); // 下拉刷新，加载第一页数据
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; failure paths undo it.
                pageNo++;
                loadRecords(1); // 上拉加载下一页数据
            }
        });
        loadRecords(0); // 初始加载第一页数据
    }

    /**
     * The sign covers userName, pageNo and size (sorted by TreeMap), with userId and token passed
     * separately. The form repeats those fields and adds userId, sign and a timestamp in seconds.
     * A new OkHttpClient is built on each call.
     */
    private void loadRecords(int mode) {
        OkHttpClient httpClient = new OkHttpClient();
        Map<String, String> params = new TreeMap<>();
        params.put("userName", phone);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("size", "20");
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("userName", phone)
                .add("pageNo", String.valueOf(pageNo))
                .add("size", "20")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getDealOrderList.do")
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败后要执行的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rollback keeps page 1 as the floor, so a failed first-page load
                        // never goes to 0.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (recordListView != null) {
                            recordListView.onRefreshComplete();
                        }
                        ToastUtils.showToast(RechargeDetailsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading dialog is shown once in initViews, so only the first response
                // actually hides it; later calls dismiss an already hidden dialog.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recordListView != null) {
                                // The pull indicator is stopped before parsing, so it ends even
                                // when decoding or JSON parsing fails.
                                recordListView.onRefreshComplete();
                            }
                            try {
                                // 解密返回数据
                                byte[] decodedBase64 = AesUtils.decodeBase64(body);
                                String decryptedData = AesUtils.decrypt(decodedBase64);
                                JSONObject jsonObject = new JSONObject(decryptedData);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")) {
                                    JSONObject jResult = jsonObject.getJSONObject("result");
                                    JSONArray jDataList = jResult.getJSONArray("dataList");
                                    double sumPrice = 0.0;
                                    // An empty or blank "sumMoney" is kept as 0.0 instead of
                                    // calling getDouble on it; "12.5" would be read as 12.5.
                                    if (jResult.getString("sumMoney").trim().length() != 0) {
                                        sumPrice = jResult.getDouble("sumMoney");
                                    }
                                    sumMoneyText.setText(MoneyFormatter.formatTwoDecimals(sumPrice, 0));
                                    // The list is cleared only when the reply has rows, so a
                                    // refresh that returns nothing keeps the rows already shown.
                                    if (jDataList.length() > 0) {
                                        if (mode == 0) {
                                            records.clear();
                                        }
                                        for (int i = 0; i < jDataList.length(); i++) {
                                            JSONObject dataItem = jDataList.getJSONObject(i);
                                            String date = dataItem.getString("createTime");
                                            String state = dataItem.getString("orderState");
                                            double money = dataItem.getDouble("orderMoney");
                                            // Each row keeps the creation time, order state and
                                            // amount from the reply.
                                            ChargeRecord info = new ChargeRecord(date, state, money, 0.0);
                                            records.add(info);
                                        }
                                        recordAdapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page means the user has no records. An
                                        // empty later page steps back: if page 3 is empty, pageNo
                                        // returns to 2, and the next pull-up asks for page 3
                                        // again.
                                        if (pageNo == 1) {
                                            ToastUtils.showToast(RechargeDetailsActivity.this, "暂无充值记录");
                                        } else {
                                            // 没有更多数据了，页码回退
                                            pageNo--;
                                            ToastUtils.showToast(RechargeDetailsActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    if (pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(RechargeDetailsActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ToastUtils.showToast(RechargeDetailsActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // The error branch closes the response explicitly because, unlike the success
                    // branch, it never reads the body with string().
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                pageNo--;
                            }
                            if (recordListView != null) {
                                recordListView.onRefreshComplete();
                            }
                            ToastUtils.showToast(RechargeDetailsActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the views and shows the loading dialog before onCreate issues the first loadRecords
     * call; the dialog stays cancelable here.
     */
    private void initViews() {
        sumMoneyText=(TextView)findViewById(R.id.sumMoney);
        backLayout=(RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        recordListView = (PullRefreshListView2) findViewById(R.id.detailsListView);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                onBackPressed();
                break;
        }
    }

}
