/*
 * Shows a paged list of profit records for one receiving user and one sharing entry. onCreate
 * takes userId, token, receiveUserId and sharingId from the Intent extras rather than from
 * preferences, then sets up a two-way pull-to-refresh list and loads the first page. loadRevenue
 * signs the receiving user, the sharing id and the paging values and posts them to
 * acmain/getSharingRate.do. On the UI thread it then decodes, decrypts and parses the reply into
 * the items list that the inner adapter displays. pageIndex is advanced before a pull-up request
 * and stepped back when a later page fails or is empty.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareShouYiActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backView;
    private PullRefreshListView2 listView;
    private String sharingId;
    private String userId;
    private String receiveUserId;
    private String token;

    /**
     * 1-based number of the page being requested. Pull-up increments it before the request, and
     * the handlers roll it back on failure or an empty page.
     */
    private int pageIndex = 1;
    /**
     * Rows per page, kept as a string and sent as accuteSize.
     */
    private String pageSize = "20";
    /**
     * Signed-parameter map held as a field and reused: each load overwrites the same four keys
     * rather than building a new map. Being a HashMap, it has no defined key order.
     */
    private Map<String, String> params = new HashMap<>();
    private List<ProfitItem> items = new ArrayList<ProfitItem>();
    private ShareProfitAdapter adapter;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_shou_yi);
        // initViews runs first because it finds listView, which the following lines configure;
        // calling it later would leave listView null at setAdapter.
        initViews();
        // getStringExtra returns null for a missing string extra, while a missing sharingId
        // becomes "0".
        receiveUserId = getIntent().getStringExtra("receiveUserId");
        userId = getIntent().getStringExtra("userId");
        token = getIntent().getStringExtra("token");
        sharingId = getIntent().getIntExtra("sharingId", 0) + "";
        adapter = new ShareProfitAdapter(this);
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Pull-down reloads page 1 and replaces the list (mode 0); pull-up requests the next page
        // and appends it (mode 1).
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                loadRevenue(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex++;
                loadRevenue(1);
            }
        });
        loadRevenue(0);
    }

    // mode 0 replaces the list, any other mode appends the loaded page
    private void loadRevenue(final int mode) {
        OkHttpClient client = new OkHttpClient();
        // useUserId carries the receiving user. userId and token are passed to signRequest
        // separately, and userId is also sent as its own form field.
        params.put("useUserId", receiveUserId);
        params.put("sharingId", sharingId);
        params.put("pageSize", pageIndex + "");/* 这里将参数pageSize直接当作参数pageNo */
        params.put("accuteSize", pageSize);
        String sign = SignUtils.signRequest(params, userId, token);
        // The form sends the signed values plus userId, the sign, and a timestamp in whole seconds
        // (milliseconds divided by 1000).
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("useUserId", receiveUserId)
                .add("sharingId", sharingId)
                .add("pageSize", pageIndex + "")
                .add("accuteSize", pageSize)
                .add("sign", sign)
                .add("timestamp", System.currentTimeMillis() / 1000 + "")
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getSharingRate.do")
                .post(formBody)
                .build();
        // Callbacks arrive off the UI thread, so each view, toast and items change is posted
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 is never decremented, so a failed pull-down keeps pageIndex at 1.
                        // A failed pull-up from 3 returns it to 2.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(ShareShouYiActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(ShareShouYiActivity.this, "连接失败");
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
                    // The body is read on the callback thread before switching to the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                // The reply is Base64-decoded, decrypted, then parsed. Malformed
                                // JSON or a missing key raises JSONException, handled by the catch
                                // below.
                                JSONObject result = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = result.getString("code");
                                String message = result.getString("message");
                                // Only "0" means success; other codes roll back the page and show
                                // the server's message.
                                if (code.equals("0")) {
                                    JSONObject res = result.getJSONObject("result");
                                    JSONArray dataList = res.getJSONArray("dataList");
                                    // With no rows the list is left as it is, even on pull-down,
                                    // so earlier rows stay visible.
                                    if (dataList.length() > 0) {
                                        // Cleared only in mode 0 and only once rows have arrived.
                                        if (mode == 0) {
                                            items.clear();
                                        }
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject data = dataList.getJSONObject(i);
                                            String sharingReceiveCreateTime = data.getString("sharingReceiveCreateTime");
                                            // The row amount here is sendRate, paired with the
                                            // receive-time string.
                                            double sendRate = data.getDouble("sendRate");
                                            ProfitItem item = new ProfitItem(sendRate, sharingReceiveCreateTime);
                                            items.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page means there are no records. An empty
                                        // later page means the end was reached: stepping back, for
                                        // example from 5 to 4, makes the next pull-up ask for 5
                                        // again.
                                        if (pageIndex == 1) {
                                            ToastUtils.showToast(ShareShouYiActivity.this, "暂无分享金收益记录~");
                                        } else {
                                            pageIndex--;
                                            ToastUtils.showToast(ShareShouYiActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    if (pageIndex > 1) {
                                        pageIndex--;
                                    }
                                    ToastUtils.showToast(ShareShouYiActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // A malformed reply gets the same rollback as a failure.
                                if (pageIndex > 1) {
                                    pageIndex--;
                                }
                                ToastUtils.showToast(ShareShouYiActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // For a non-2xx status the page is rolled back, the indicator stopped and the
                    // generic server-data message shown; the body is never read.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(ShareShouYiActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the list and back button and shows the loading dialog immediately. The dialog stays up
     * until a callback of the first request dismisses it.
     */
    private void initViews() {
        backView = (RelativeLayout) findViewById(R.id.back);
        backView.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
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
     * Adapter reading the activity's items directly; item ids equal positions.
     */
    class ShareProfitAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ShareProfitAdapter(Context context) {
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
            // Reuses the recycled row if given; otherwise inflates one without attaching it to the
            // parent.
            if (view == null) {
                view = inflater.inflate(R.layout.item_lqsy_layout, parent, false);
            }
            TextView moneyView = (TextView) view.findViewById(R.id.money);
            TextView dateView = (TextView) view.findViewById(R.id.date);

            // The amount is formatted with MoneyFormatter using second argument 0, and the date
            // text is shown as received.
            moneyView.setText(MoneyFormatter.formatTwoDecimals(items.get(position).getAmount(),0));
            dateView.setText(items.get(position).getCreateTime());
            return view;
        }
    }
}
