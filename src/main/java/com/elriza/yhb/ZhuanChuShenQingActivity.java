/*
 * Shows the withdrawal applications of the user whose id comes in the launching intent, as a paged
 * list of 20 rows per request. onCreate reads the login token, wires pull-down and pull-up to
 * loadApplies and starts the first load. loadApplies posts a signed form, decrypts the reply and
 * merges the parsed rows into applies on the UI thread, and ApplyAdapter then draws them. The page
 * field is shared by the listeners and the callbacks: it is advanced or reset before a request and
 * stepped back when a later page fails or comes back empty, so a failed pull-up can be retried for
 * the same page.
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
import com.elriza.model.WithdrawApply;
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

public class ZhuanChuShenQingActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backButton;
    private PullRefreshListView2 listView;
    /**
     * Rows drawn by the adapter; replaced when a pull-down returns data, extended by a pull-up.
     */
    private List<WithdrawApply> applies = new ArrayList<>();
    private ApplyAdapter adapter;
    /**
     * Page of the current request, starting at 1; callbacks step it back on failure when it is
     * above 1.
     */
    private int page = 1;
    /**
     * Created and shown once in initViews; loadApplies only dismisses it, so later refreshes rely
     * on the pull indicator alone.
     */
    private Dialog loadingDialog;
    /**
     * Login token from the loginInfo preferences, empty string if none is stored; passed to
     * SignUtils on every request.
     */
    private String token;
    private String applicantUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuan_chu_shen_qing);
        initViews();

        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");

        // The listed user comes from the intent extra, not from the stored login, so the caller
        // decides whose applications appear.
        applicantUserId = getIntent().getStringExtra("userId");

        adapter = new ApplyAdapter(this);
        // BOTH enables both pull directions, so both listener methods below can fire.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);

        listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // 下拉刷新:重新加载
                        page = 1;
                        // loadType 0 makes a successful reply replace the list instead of
                        // appending to it.
                        loadApplies(0);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // 上拉加载更多
                        page++;
                        // Page is advanced before the request and the callbacks undo it if nothing
                        // arrives, e.g. with pages 1 and 2 loaded, page becomes 3 and an empty
                        // reply sets it back to 2.
                        loadApplies(1);
                    }
                });

        // First load; the loading dialog opened in initViews is already visible.
        loadApplies(0);
    }

    /**
     * Requests one page of applications for applicantUserId. loadType 0 clears applies before
     * adding rows, any other value appends. The call runs on OkHttp's worker thread, and every
     * list and view update is posted back with runOnUiThread.
     */
    private void loadApplies(final int loadType) {
        OkHttpClient client = new OkHttpClient();
        // TreeMap keeps the signed parameters in key order; only pageNo and size go into the
        // signature, while userId, sign and timestamp are added to the form separately.
        Map<String, String> xform = new TreeMap<>();
        xform.put("pageNo", String.valueOf(page));
        xform.put("size", "20");
        String sign = SignUtils.signRequest(xform, applicantUserId, token);
        // The form carries the same pageNo and size values that were signed, plus the caller id,
        // the signature and the current time in Unix seconds.
        FormBody formBody = new FormBody.Builder()
                .add("userId", applicantUserId)
                .add("pageNo", String.valueOf(page))
                .add("size", "20")
                .add("sign", sign)
                .add("timestamp",
                        String.valueOf(System.currentTimeMillis() / 1000L))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/userApply.do")
                .post(formBody)
                .build();
        // enqueue returns at once; onFailure or onResponse runs later on a background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 连接失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 请求服务器失败回显页码
                        if (page > 1)
                            page--;

                        // The dialog may still be up from the initial load, so a failed first
                        // request has to close it here.
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (listView != null)
                            listView.onRefreshComplete();
                        // A timeout gets its own message; every other I/O failure shows the
                        // generic connection message.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(ZhuanChuShenQingActivity.this,
                                    "网络连接超时");
                        } else {
                            ToastUtils.showToast(ZhuanChuShenQingActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closed before the status check, so the dialog goes away on any HTTP reply.
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                if(response.isSuccessful()){
                    // The body is read here on the worker thread because reading it is network I/O
                    // and can be done only once.
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null)
                                listView.onRefreshComplete();
                            try {
                                // The reply is Base64 text of AES-encrypted JSON: decode first,
                                // then decrypt, then parse.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = object.getString("code");
                                String message = object.getString("message");
                                // Code "0" marks success; any other code shows the server's own
                                // message and rolls the page back.
                                if(code.equals("0")){
                                    JSONObject result = object.getJSONObject("result");
                                    JSONArray dataList = result.getJSONArray("dataList");
                                    // An empty dataList leaves applies untouched even on a
                                    // pull-down, so the old rows stay visible.
                                    if (dataList.length() > 0) {
                                        // Clearing waits until rows are known to exist, so a
                                        // refresh never blanks the list without replacement.
                                        if (loadType == 0)
                                            applies.clear();
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject jo = dataList.getJSONObject(i);
                                            int extractState = jo.getInt("extractState");
                                            String productName = jo.getString("fProductsName");
                                            double buyMoney = jo.getDouble("fProductsBuyMoney");
                                            String extractTimes = jo.getString("extractTimes");
                                            double extractMoney = jo.getDouble("extractMoney");
                                            // Rows go through in the order the server returns
                                            // them.
                                            WithdrawApply apply = new WithdrawApply(extractState, productName, buyMoney, extractTimes, extractMoney);
                                            applies.add(apply);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // Only a pull-up (page above 1) reports the end of data
                                        // and steps back; an empty first page shows nothing.
                                        if (page > 1) {
                                            page--;
                                            ToastUtils.showToast(
                                                    ZhuanChuShenQingActivity.this, "没有数据了");
                                        }
                                    }
                                }else{
                                    if (page > 1) {
                                        page--;
                                    }
                                    ToastUtils.showToast(ZhuanChuShenQingActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // Reached on bad JSON after decryption or when a required key is
                                // missing; the partial page is not kept in page.
                                if (page > 1) {
                                    page--;
                                }
                                ToastUtils.showToast(ZhuanChuShenQingActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // Non-2xx status: the body is not read, and the page is rolled back as on a
                    // connection failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (page > 1)
                                page--;
                            if (listView != null)
                                listView.onRefreshComplete();
                            ToastUtils.showToast(ZhuanChuShenQingActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);

        // 初始化Dialog, 显示请求数据加载过程
        loadingDialog = DialogUtil.showLoadingDialog(this, "加载中");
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
     * Reads straight from the outer applies list, so notifyDataSetChanged must follow every change
     * to it.
     */
    class ApplyAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public ApplyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return applies.size();
        }

        @Override
        public Object getItem(int position) {
            return applies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and every field is rewritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_zhuanchushenqing, parent, false);
            }

            TextView proName = (TextView) convertView.findViewById(R.id.proName);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView buyMoney = (TextView) convertView.findViewById(R.id.buyMoney);
            TextView tixianMoney = (TextView) convertView.findViewById(R.id.tixianMoney);
            TextView shenqingState = (TextView) convertView.findViewById(R.id.shenqingState);

            WithdrawApply apply = applies.get(position);

            proName.setText(apply.getProductName());
            date.setText(apply.getExtractTimes());
            buyMoney.setText(MoneyFormatter.formatTwoDecimals(apply.getBuyMoney(), 0));
            tixianMoney.setText(MoneyFormatter.formatTwoDecimals(apply.getExtractMoney(), 0));
            // extractState mapping: 3 approved, 2 and -1 failed, 1 awaiting review, 0 not yet
            // applied.
            switch (apply.getExtractState()) {
                case 3:
                    shenqingState.setText("申请通过");
                    break;
                case 2:
                case -1:
                    shenqingState.setText("申请失败");
                    break;
                case 1:
                    shenqingState.setText("待审核");
                    break;
                case 0:
                    shenqingState.setText("待申请");
                    break;
            }

            return convertView;
        }
    }
}
