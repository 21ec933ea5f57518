/*
 * Shows a paged list of profit records for one sharing entry, with a header showing product name,
 * purchase amount and frozen amount. onCreate reads userId and token from the "loginInfo"
 * preferences and the sharing id from the Intent, sets up a list that refreshes in both
 * directions, and requests the first page. loadRevenue posts a signed form to
 * acmain/getZSharingRate.do. Its callback switches to the UI thread, decodes and decrypts the
 * body, fills the header, and then either replaces or extends the shared items list. The inner
 * adapter renders that same list, so each change to items is followed by notifyDataSetChanged.
 * pageIndex moves forward before a pull-up request and steps back when a later page fails or comes
 * back empty.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProfitItem;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareGoleShouYiActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backView;
    private PullRefreshListView2 listView;
    private String shareId;
    private String userId;
    private String token;

    /**
     * 1-based number of the page being requested. Pull-down resets it to 1 and pull-up increments
     * it before loading, so it already names the page in flight.
     */
    private int pageIndex = 1;
    /**
     * Rows per page, sent under the key accuteSize.
     */
    private int pageSize = 10;
    private TextView proNameView;
    private TextView buyMoneyView;
    private TextView frozenView;

    /**
     * Backing list for the adapter. In this class it is cleared and filled only inside the
     * response Runnable, which runs on the UI thread.
     */
    private List<ProfitItem> items = new ArrayList<ProfitItem>();
    private ShareGoleProfitAdapter adapter;
    private Dialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_gole_shou_yi);
        SharedPreferences loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = loginInfo.getString("userId", "");
        token = loginInfo.getString("token", "");
        // A missing extra falls back to 0 and is sent as the string "0".
        shareId = getIntent().getIntExtra("shareId", 0) + "";
        // initViews must run before loadRevenue: it creates the loading dialog and the header
        // TextViews that the response handler writes into.
        initViews();
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        adapter = new ShareGoleProfitAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which fetches the next page.
        // Both gestures are handled by the listener below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                loadRevenue(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request. For example, going from 2 to 3: if page 3 fails
                // or is empty, the handlers drop it back to 2, so the next pull-up asks for 3
                // again.
                pageIndex++;
                loadRevenue(1);
            }
        });
        // The first load uses mode 0 while the dialog shown in initViews is still up.
        loadRevenue(0);
    }

    // mode 0 replaces the list, any other mode appends the loaded page
    private void loadRevenue(final int mode) {
        OkHttpClient client = new OkHttpClient();
        // TreeMap keeps the signed keys sorted (accuteSize, pageSize, sharingId, useUserId), so
        // signRequest sees the same iteration order whatever the insertion order. userId, sign and
        // timestamp go only into the form body, not into this map.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("useUserId", userId);
        paramsMap.put("sharingId", shareId);
        paramsMap.put("pageSize", pageIndex + "");/* 这里将参数pageSize直接当作参数pageNo */
        paramsMap.put("accuteSize", pageSize + "");
        String sign = SignUtils.signRequest(paramsMap, userId, token);
        // The form repeats the four signed values and adds userId, the sign and a timestamp in
        // whole seconds; for example, 1234567 ms becomes 1234.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("useUserId", userId)
                .add("sharingId", shareId)
                .add("pageSize", pageIndex + "")/* 这里将参数pageSize直接当作参数pageNo */
                .add("accuteSize", pageSize + "")
                .add("sign", sign)
                .add("timestamp", System.currentTimeMillis() / 1000 + "")
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getZSharingRate.do")
                .post(formBody)
                .build();
        // enqueue runs the call off the UI thread. Both callbacks therefore post their view, toast
        // and items work through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes a pull-up increment. Page 1 is never decremented, so a failed
                        // pull-down leaves pageIndex at 1.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            // Stops the refresh indicator, whichever gesture started the request.
                            listView.onRefreshComplete();
                        }
                        // A timeout gets its own message; any other IOException shows the generic
                        // connection-failure text.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(ShareGoleShouYiActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(ShareGoleShouYiActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read here on the callback thread and handed to the UI Runnable
                    // as a final local.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                // The body is Base64 text that decodes to ciphertext, and
                                // decryption yields the JSON envelope with code, message and
                                // result. Malformed JSON or a missing key throws JSONException,
                                // which the catch below handles.
                                JSONObject result = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = result.getString("code");
                                String message = result.getString("message");
                                // Only code "0" counts as success; any other code rolls back the
                                // page and shows the server's message.
                                if (code.equals("0")) {
                                    JSONObject res = result.getJSONObject("result");
                                    JSONObject proMap = res.getJSONObject("proMap");
                                    String proName = proMap.getString("proName");
                                    double useFreeze = proMap.getDouble("useFreeze");
                                    double buyMoney = proMap.getDouble("buyMoney");
                                    // The header is refreshed on every successful reply, including
                                    // one with an empty page.
                                    proNameView.setText(proName);
                                    buyMoneyView.setText(MoneyFormatter.formatTwoDecimals(buyMoney,0));
                                    frozenView.setText(MoneyFormatter.formatTwoDecimals(useFreeze,0));

                                    JSONArray dataList = res.getJSONArray("dataList");
                                    // An empty dataList leaves items untouched, so an empty
                                    // pull-down result keeps the rows already shown.
                                    if (dataList.length() > 0) {
                                        // Mode 0 clears only once new rows have arrived; mode 1
                                        // appends after the existing rows.
                                        if (mode == 0) {
                                            items.clear();
                                        }
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject data = dataList.getJSONObject(i);
                                            // Each row stores useRate as its amount and
                                            // sharingReceiveCreateTime as its date text.
                                            double useRate = data.getDouble("useRate");
                                            String sharingReceiveCreateTime = data.getString("sharingReceiveCreateTime");
                                            ProfitItem item = new ProfitItem(useRate, sharingReceiveCreateTime);
                                            items.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page 1 means there are no records at all. An
                                        // empty later page means the end was reached, so pageIndex
                                        // steps back, for example from 4 to 3.
                                        if (pageIndex == 1) {
                                            ToastUtils.showToast(ShareGoleShouYiActivity.this, "暂无分享金收益~");
                                        } else {
                                            pageIndex--;
                                            ToastUtils.showToast(ShareGoleShouYiActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    if (pageIndex > 1) {
                                        pageIndex--;
                                    }
                                    ToastUtils.showToast(ShareGoleShouYiActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // A malformed payload rolls back the page in the same way as a
                                // network failure.
                                if (pageIndex > 1) {
                                    pageIndex--;
                                }
                                ToastUtils.showToast(ShareGoleShouYiActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // For a non-2xx status the page is rolled back and the refresh indicator
                    // stopped; the body is never read.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(ShareGoleShouYiActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the header views and back button, and shows the loading dialog at once. The dialog
     * stays up until a callback of the first request dismisses it.
     */
    private void initViews() {
        backView = (RelativeLayout) findViewById(R.id.back);
        backView.setOnClickListener(this);
        proNameView = (TextView) findViewById(R.id.proName);
        buyMoneyView = (TextView) findViewById(R.id.buyMoney);
        frozenView = (TextView) findViewById(R.id.dongjie);
        loadingDialog = DialogUtil.createDialog(this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Adapter over the activity's items list. Positions are list indices and item ids equal
     * positions.
     */
    class ShareGoleProfitAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ShareGoleProfitAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise inflates item_lqsy_layout
            // without attaching it to the parent.
            if (view == null) {
                view = inflater.inflate(R.layout.item_lqsy_layout, parent, false);
            }
            TextView moneyView = (TextView) view.findViewById(R.id.money);
            TextView dateView = (TextView) view.findViewById(R.id.date);

            // Row amounts go through MoneyFormatter with second argument 1, whereas the header
            // values use 0.
            moneyView.setText(MoneyFormatter.formatTwoDecimals(items.get(position).getAmount(),1));
            dateView.setText(items.get(position).getCreateTime());
            return view;
        }
    }
}
