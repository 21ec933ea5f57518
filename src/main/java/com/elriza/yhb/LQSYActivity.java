/*
 * Shows the paged profit entries for one gift item, together with its product name, bought amount
 * and frozen amount. onCreate reads the login token and userId from shared preferences and sendId,
 * type and fpuid from the intent. It then builds the views and calls loadData, which posts a
 * signed form request. The callbacks hop to the UI thread, parse the decrypted JSON and fill the
 * shared records list that the adapter reads. pageNo is shared by every request: it is reset on
 * pull-down, advanced before pull-up and rolled back when a page fails or comes back empty.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LQSYActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backButton;

    private PullRefreshListView2 listView;
    private Dialog loadingDialog;
    private GiftProfitAdapter adapter;

    /**
     * Backing list for GiftProfitAdapter; it is only changed inside runOnUiThread blocks, after
     * which notifyDataSetChanged is called.
     */
    private List<ProfitItem>records = new ArrayList<>();

    /**
     * One-based page index; pull-up raises it before the request is sent, so every failure path
     * lowers it again.
     */
    private int pageNo = 1;

    private String token;
    private String userId;
    private int sendId;
    private int type;  // 1礼金 2礼卷
    private TextView productNameView;
    private TextView buyMoneyView;
    private TextView freezeMoneyView;
    private int fpuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lqsy);
        // Missing login values become empty strings and are still sent and signed.
        token = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("token","");
        userId = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("userId","");
        // Absent extras default to 0, so a missing type makes the request send -1 as its type.
        sendId = getIntent().getIntExtra("sendId",0);
        type = getIntent().getIntExtra("type",0);
        fpuid = getIntent().getIntExtra("fpuid",0);

        // Must run before the adapter and listeners are attached, because it assigns listView; it
        // also shows the loading dialog that the first response dismisses.
        initViews();


        adapter = new GiftProfitAdapter(this);
        listView.setAdapter(adapter);


        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Returning to page 1 and passing 0 makes a non-empty response replace the rows
                // instead of appending to them.
                pageNo =1 ;

                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // If page 3 is showing, this requests page 4; if that page is empty or fails, the
                // callback sets pageNo back to 3, so the next pull-up asks for page 4 again.
                pageNo++;

                loadData(1);
            }
        });

        loadData(0);
    }

    /**
     * Only the value 0 clears the list before adding rows; any other value appends.
     */
    private void loadData(int isLoadMore) {
        OkHttpClient client = new OkHttpClient();
        String urlVersion = "activity/giftProfitList.do";
        // The TreeMap keeps the parameters sorted by key; the form body below must carry the same
        // values, or they will not match what was signed.
        Map<String, String> params = new TreeMap<>();
        params.put("sendId", sendId+"");
        params.put("pageNo",pageNo+"");
        params.put("size","20");
        params.put("fpuid", fpuid+"");
        // The server's type is one less than the intent value, so type 1 is sent as 0 and type 2
        // as 1.
        params.put("type",type-1+"");

        // userId and token are passed to the signer separately; the timestamp field in the body is
        // not part of the signed map.
        String sign = SignUtils.signRequest(params, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sendId", sendId+"")
                .add("pageNo",pageNo+"")
                .add("size","20")
                .add("fpuid", fpuid+"")
                .add("type",(type - 1)+"")
                .add("sign", sign)
                .add("timestamp", (System.currentTimeMillis() / 1000) + "")
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + urlVersion)
                .post(formBody)
                .build();
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // every view change is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rolling back only above page 1 keeps pageNo from dropping below 1 after
                        // a failed first load.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        ToastUtils.showToast(LQSYActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read on the worker thread, because string() does network I/O;
                    // only the finished text is passed to the UI thread.
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                // the body is Base64-encoded ciphertext
                                JSONObject response  = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = response.getString("code");
                                String message = response.getString("message");
                                // Any code other than "0" shows the server's message and undoes
                                // the page advance.
                                if (code.equals("0")) {
                                    JSONObject result = response.getJSONObject("result");
                                    JSONArray jsonArray =result.getJSONArray("dataList");
                                    double buyMoney = result.getDouble("buyMoney");
                                    double freezeMoney = result.getDouble("freezeMoney");
                                    String productName = result.getString("productName");
                                    // The summary fields are rewritten from every successful page,
                                    // including load-more pages.
                                    productNameView.setText(productName);
                                    buyMoneyView.setText(MoneyFormatter.formatTwoDecimals(buyMoney, 0));
                                    freezeMoneyView.setText(MoneyFormatter.formatTwoDecimals(freezeMoney, 0));
                                    // An empty page does not clear the list, so an empty pull-down
                                    // result leaves the earlier rows in place.
                                    if (jsonArray.length() > 0) {
                                        if (isLoadMore == 0) {
                                            records.clear();
                                        }
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);

                                            double income = object.getDouble("money");
                                            String data = object.getString("date");

                                            ProfitItem record = new ProfitItem(income,data);
                                            records.add(record);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page means the item has no entries; the
                                        // message depends on type. An empty later page means the
                                        // end of the list was passed.
                                        if (pageNo == 1) {
                                            if (type == 1) {
                                                ToastUtils.showToast(LQSYActivity.this, "红包是无法查看收益明细的哦");
                                            } else {
                                                ToastUtils.showToast(LQSYActivity.this, "该礼券还没有收益可查");
                                            }
                                        } else {
                                            pageNo--;
                                            ToastUtils.showToast(LQSYActivity.this, "没有数据了");
                                        }
                                    }

                                }else{
                                    if (pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(LQSYActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ToastUtils.showToast(LQSYActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // The body is not read on this path, so closing the response releases the
                    // connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                pageNo--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(LQSYActivity.this, "连接失败");
                        }
                    });
                }
            }
        });

    }

    /**
     * Binds the header fields, the back button and the list, then shows a blocking loading dialog;
     * findViewById must run after setContentView.
     */
    private void initViews() {

        productNameView = (TextView) findViewById(R.id.proName);
        buyMoneyView = (TextView) findViewById(R.id.buyMoney);
        freezeMoneyView  = (TextView) findViewById(R.id.dongjie);
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);


        loadingDialog = DialogUtil.createLoadingDialog(LQSYActivity.this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }


    /**
     * An inner class that reads the enclosing activity's records directly, so counts and rows
     * always reflect the list's current contents.
     */
    class GiftProfitAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GiftProfitAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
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
            // The row position doubles as its id, since items carry no key of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as-is; its two text views are looked up again and
            // overwritten on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_lqsy_layout,parent,false);
            }
            TextView income =(TextView) convertView.findViewById(R.id.money);
            TextView data = (TextView) convertView.findViewById(R.id.date);
            // Row amounts use 1 as the formatter's second argument, while the summary fields use
            // 0.
            income.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getMoney(),1));
            data.setText(records.get(position).getDate());

            return convertView;
        }
    }
}
