/*
 * Shows a paged list of purchase records for the product whose id arrives in the "fpid" intent
 * extra. Each pull-down or pull-up posts that id with a page number and a page size of 20 to the
 * buyProductRecord endpoint. The JSON reply is then parsed on the UI thread, and its rows either
 * replace or extend the shared records list that RecordAdapter draws from. The pageNo field is
 * shared by the refresh listener and every callback branch: pull-up raises it before the request,
 * and any failed, empty or rejected page lowers it again.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.MoneyRecord;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GouMaiJiLuActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backButton;
    private PullRefreshListView2 listView;
    private LinearLayout mainLayout;
    private RecordAdapter adapter;
    /**
     * Read once in onCreate and sent as the only filter in every request, so it must be set before
     * the first loadRecords call.
     */
    private String fpId;
    /**
     * Backing list for RecordAdapter; it is changed only inside runOnUiThread blocks, then
     * followed by notifyDataSetChanged.
     */
    private List<MoneyRecord> records = new ArrayList<>();
    /**
     * One-based page of the latest request. A failed pull-up rolls it back so the next pull-up
     * retries the same page: 3 fails, drops to 2, and the next pull-up asks for 3 again.
     */
    private int pageNo=1;
    /**
     * Shown by initViews and dismissed by whichever callback finishes the first request; later
     * dismiss calls on a closed dialog do nothing visible.
     */
    private Dialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gou_mai_ji_lu);
        // Must run first, because listView is assigned there and used on the following lines.
        initViews();
        fpId = getIntent().getStringExtra("fpid");
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables pull-down (reload page 1) and pull-up (next page) on the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Back to page 1 with mode 0, so the reply replaces the whole list instead of
                // being appended.
                pageNo = 1;
                loadRecords(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request is sent; every failure path below undoes
                // this with pageNo--.
                pageNo++;
                loadRecords(1);
            }
        });
        // The initial load is page 1 in replace mode, with the loading dialog already on screen.
        loadRecords(0);
    }

    //loadMode为0时清空列表后重新加载，为1时追加下一页
    private void loadRecords(final int loadMode)
    {
        OkHttpClient client = new OkHttpClient();
        // pageNo is read when the form is built, so the request carries the value set just before
        // by the refresh listener.
        FormBody formBody = new FormBody.Builder()
                .add("fpid",fpId)
                .add("pageNo",String.valueOf(pageNo))
                .add("size","20").build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/buyProductRecord.do")
                .post(formBody).build();
        // enqueue runs both callbacks on an OkHttp background thread, so all field and view
        // changes are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The guard keeps pageNo at 1 or higher; a failed first page leaves it at
                        // 1.
                        if (pageNo>1) pageNo--;
                        if (loadingDialog!=null) loadingDialog.dismiss();
                        if (listView!=null){
                            listView.onRefreshComplete();
                        }
                        // Timeouts get their own message; every other IOException is reported as a
                        // plain connection failure.
                        if ( e instanceof SocketTimeoutException)
                        {
                            ToastUtils.showToast(GouMaiJiLuActivity.this, "网络连接超时");
                        }else {
                            ToastUtils.showToast(GouMaiJiLuActivity.this, "连接失败");
                        }
                    }
                });
            }
 
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (loadingDialog!=null) loadingDialog.dismiss();
                    // The body is read on the background thread because string() does blocking I/O
                    // and may be read only once.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView!=null){
                                // The refresh indicator is stopped in every branch, whether or not
                                // the body parses.
                                listView.onRefreshComplete();
                            }
                            try {
                                JSONObject json = new JSONObject(body);
                                // getString throws JSONException when "code" is missing, which
                                // lands in the catch below and rolls back the page.
                                String code = json.getString("code");
                                String message = json.optString("message");
                                if (code.equals("0")){
                                    JSONArray dataList = json.getJSONObject("result").getJSONArray("dataList");
                                    if (dataList.length() > 0){
                                        List<MoneyRecord> pageRecords = new ArrayList<>();
                                        for (int i=0;i<dataList.length();i++){
                                            JSONObject record = dataList.getJSONObject(i);
                                            // Each field is required; a missing one throws
                                            // JSONException before any row of this page is added.
                                            double buyMoney = record.getDouble("buyMoney");
                                            String userName = record.getString("userName");
                                            String date = record.getString("fProductsBuyTime");
                                            MoneyRecord moneyRecord = new MoneyRecord(buyMoney,userName,date);
                                            pageRecords.add(moneyRecord);
                                        }
                                        // The list is cleared only after the whole page has
                                        // parsed, so a malformed page leaves the rows already
                                        // shown untouched.
                                        if (loadMode == 0){
                                            records.clear();
                                        }
                                        records.addAll(pageRecords);
                                        adapter.notifyDataSetChanged();
                                    }else {
                                        // An empty page 1 means nobody has bought yet. An empty
                                        // later page means the end was passed, so the page is
                                        // stepped back: 4 is empty, so pageNo becomes 3.
                                        if (pageNo==1){
                                            ToastUtils.showToast(GouMaiJiLuActivity.this,"暂无人购买");
                                        }else {
                                            pageNo--;
                                            ToastUtils.showToast(GouMaiJiLuActivity.this,"没有数据了");
                                        }
                                    }
                                    // The main layout is revealed only once the server has
                                    // answered with code "0", even when the list is empty.
                                    mainLayout.setVisibility(View.VISIBLE);
                                }else {
                                    // A non-zero code shows the server's own message and undoes
                                    // the page step.
                                    if (pageNo>1) pageNo--;
                                    ToastUtils.showToast(GouMaiJiLuActivity.this,message);
                                }
                            } catch (JSONException e) {
                                if (pageNo>1) pageNo--;
                                ToastUtils.showToast(GouMaiJiLuActivity.this,"服务器数据异常");
                            }
                        }
                    });

                } else {
                    // The body is never read on this path, so the response is closed explicitly to
                    // release its connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo>1) pageNo--;
                            if (loadingDialog!=null) loadingDialog.dismiss();
                            if (listView!=null){
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(GouMaiJiLuActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }
    //初始化控件并显示加载对话框
    private void initViews(){
        backButton = (RelativeLayout)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
        }
    }
    /**
     * Reads the activity's records list directly, so its rows always reflect the latest
     * notifyDataSetChanged.
     */
    class RecordAdapter extends BaseAdapter{

        LayoutInflater inflater;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its inflated layout; only new rows are inflated, and every row
            // has its text reset below.
            if (convertView==null){
                convertView = inflater.inflate(R.layout.list_goumai_layout,parent,false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView buyMoney = (TextView) convertView.findViewById(R.id.buyMoney);
            name.setText(records.get(position).getName());
            date.setText(records.get(position).getCode());
            buyMoney.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getAmount(),0));
            return convertView;
        }
    }
}
