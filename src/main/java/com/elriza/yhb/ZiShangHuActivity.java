/*
 * Lists the logged-in user's sub-merchants, 20 per page, optionally filtered by an account typed
 * into the search box. The user id, phone and token come from the loginInfo preferences. onResume,
 * the search button and both pull gestures call loadSubMerchants with the current search text; the
 * callbacks merge the rows into subMerchants on the UI thread and SubMerchantAdapter draws them.
 * The page field is shared by these triggers and the callbacks, which step it back when a later
 * page fails or comes back empty. The add button opens AddZiShangActivity, and the reload in
 * onResume refreshes the list when the user returns from it.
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
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.SubMerchant;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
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

public class ZiShangHuActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backButton;
    private PullRefreshListView2 listView;
    private SubMerchantAdapter adapter;
    /**
     * Rows drawn by the adapter; replaced by any page-1 load, extended by a pull-up.
     */
    private List<SubMerchant> subMerchants = new ArrayList<>();
    private TextView addZiButton;
    private EditText accountInput;
    private Button searchButton;
    /**
     * Page of the current request, starting at 1; reset by onResume, search and pull-down.
     */
    private int page = 1;
    /**
     * Created in initViews but not shown there; loadSubMerchants shows it for first-page loads.
     */
    private Dialog loadingDialog;
    /**
     * Read once in onCreate from loginInfo, each defaulting to an empty string; phone is only
     * forwarded to AddZiShangActivity.
     */
    private String userId, phone, token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zi_shang_hu);
        initViews();

        // These must be set before onResume, whose load signs the request with userId and token.
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        phone = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("phone", "");
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");

        adapter = new SubMerchantAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables both pull directions, so both listener methods can fire.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // onCreate makes no request itself; the first load comes from onResume, which always
        // follows.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                // The current search text is kept, so a pull-down refreshes the filtered results
                // rather than the full list.
                loadSubMerchants(0, accountInput.getText().toString());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advanced before the request; the callbacks undo it if nothing comes back.
                page++;
                loadSubMerchants(1, accountInput.getText().toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting to page 1 on every resume drops pages loaded before the pause and reloads from
        // the start.
        page = 1;
        loadSubMerchants(0, accountInput.getText().toString());
    }

    /**
     * Requests one page of sub-merchants, filtered by account when it is non-empty. loadType 0
     * replaces subMerchants, any other value appends. The request runs on OkHttp's worker thread
     * and every list and view update is posted back with runOnUiThread.
     */
    private void loadSubMerchants(final int loadType, final String account) {
        // Pull-ups show only the pull indicator; first-page loads also show the dialog.
        if (loadingDialog != null && loadType == 0)
            loadingDialog.show();

        OkHttpClient client = new OkHttpClient();
        // TreeMap keeps the three signed parameters in key order; userId, sign and timestamp are
        // sent but not part of this map.
        Map<String, String> xform = new TreeMap<>();
        xform.put("size", "20");
        xform.put("pageNo", String.valueOf(page));
        // An empty search box sends an empty userAccount, both in the signature and in the form.
        xform.put("userAccount", account);
        String sign = SignUtils.signRequest(xform, userId, token);
        // Carries the signed values unchanged, plus the caller id, signature and current time in
        // Unix seconds.
        FormBody formbody = new FormBody.Builder()
                .add("userId", userId)
                .add("size", "20")
                .add("pageNo", String.valueOf(page))
                .add("userAccount", account)
                .add("sign", sign)
                .add( "timestamp"
                        ,String.valueOf(System.currentTimeMillis() / 1000L)
                ).build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/selectSubMerchant.do")
                .post(formbody)
                .build();
        // enqueue returns at once; one of the two callbacks runs later on a background thread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // 连接失败，回显页数
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 请求服务器失败回显页码, 不加载操作数据
                                if (page > 1)
                                    page--;

                                // Needed because the dialog may have been shown for this request.
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();

                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }

                                // A timeout gets its own message; all other I/O failures share the
                                // generic one.
                                if (e instanceof SocketTimeoutException) {
                                    ToastUtils.showToast(ZiShangHuActivity.this, "网络连接超时");
                                } else {
                                    ToastUtils.showToast(ZiShangHuActivity.this, "连接失败");
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Closed before the status check, so the dialog goes away on any HTTP
                        // reply.
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        if (response.isSuccessful()) {
                            // Read on the worker thread because reading the body is network I/O
                            // and can be done only once.
                            final String responseBody = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listView != null) {
                                        listView.onRefreshComplete();
                                    }
                                    try {
                                        // The reply is Base64 text of AES-encrypted JSON: decode,
                                        // decrypt, then parse.
                                        JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                        String code = object.getString("code");
                                        String message = object.getString("message");
                                        // Code "0" marks success; other codes show the server's
                                        // message and roll the page back.
                                        if(code.equals("0")){
                                            JSONObject result = object.getJSONObject("result");
                                            JSONArray dataList = result.getJSONArray("dataList");
                                            // 数组内有数据
                                            if (dataList.length() > 0) {
                                                // With rows present, a page-1 load replaces the list
                                                // and a pull-up appends to it.
                                                if (loadType == 0)
                                                    subMerchants.clear();
                                                for (int i = 0; i < dataList.length(); i++) {
                                                    JSONObject jo = dataList.getJSONObject(i);
                                                    String trueName = jo.getString("trueName");
                                                    int userLevel = jo.getInt("userLevel");
                                                    String userAccount = jo.getString("userAccount");
                                                    SubMerchant smc = new SubMerchant(trueName, userLevel, userAccount);
                                                    subMerchants.add(smc);
                                                }
                                            }
                                            // 数组内无数据，按page分为下拉刷新、查寻、上拉无数据
                                            else {
                                                // 下拉刷新, 若subMerchants没数据，默认提示用户添加子商户
                                                if (page == 1) {
                                                    // Page is 1 only after onResume, search or
                                                    // pull-down, all of which pass loadType 0, so a
                                                    // first page with no rows empties the list.
                                                    if (loadType == 0)
                                                        subMerchants.clear();
                                                    // 査无此人
                                                    if (account.length() != 0) {
                                                        // Non-empty search text means the filter matched
                                                        // nobody; with no filter the user simply has no
                                                        // sub-merchants yet.
                                                        ToastUtils.showToast(ZiShangHuActivity.this, "查无此人");
                                                    }
                                                    // 默认提示
                                                    else {
                                                        ToastUtils.showToast(
                                                                ZiShangHuActivity.this, "您还没有子商户，快快去添加获取更多收益吧~");
                                                    }
                                                }
                                                // 上拉加载至数据载完，保留原清单
                                                else {
                                                    // E.g. with two pages loaded a pull-up asks for page
                                                    // 3; no rows sets page back to 2 and keeps the list
                                                    // as it is.
                                                    page--;
                                                    ToastUtils.showToast(ZiShangHuActivity.this, "没有数据了");
                                                }
                                            }
                                            // Runs for both branches so that a list emptied by an
                                            // empty first page is redrawn as well.
                                            adapter.notifyDataSetChanged();
                                        }else{
                                            if (page > 1) {
                                                page--;
                                            }
                                            ToastUtils.showToast(ZiShangHuActivity.this, message);
                                        }
                                    } catch (JSONException e) {
                                        // Bad JSON after decryption or a missing key lands here;
                                        // the page is rolled back as for a server error code.
                                        if (page > 1) {
                                            page--;
                                        }
                                        ToastUtils.showToast(ZiShangHuActivity.this, "服务器数据异常");
                                    }
                                }
                            });
                        } else {
                            // Non-2xx status: the body is not read and the page is rolled back;
                            // this path shows the server-data message, not the connection one.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (page > 1)
                                        page--;

                                    if (listView != null) {
                                        listView.onRefreshComplete();
                                    }
                                    ToastUtils.showToast(ZiShangHuActivity.this, "服务器数据异常");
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
        addZiButton = (TextView) findViewById(R.id.addZi);
        addZiButton.setOnClickListener(this);
        accountInput = (EditText) findViewById(R.id.shanghuAccount);
        searchButton = (Button) findViewById(R.id.search);
        searchButton.setOnClickListener(this);

        // 初始化Dialog, 显示请求数据加载过程
        loadingDialog = DialogUtil.showLoadingDialog(this, "加载中");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.addZi:
                // The add screen gets the caller's id and phone; on return, onResume reloads page
                // 1.
                Intent intent = new Intent(this, AddZiShangActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("phone", phone);
                startActivity(intent);
                break;
            case R.id.search:
                // 查询
                page = 1;
                // Search restarts at page 1 with loadType 0, so its results replace whatever was
                // listed.
                loadSubMerchants(0, accountInput.getText().toString());
                break;
        }
    }

    /**
     * Reads straight from the outer subMerchants list, so notifyDataSetChanged must follow every
     * change to it.
     */
    class SubMerchantAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SubMerchantAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return subMerchants.size();
        }

        @Override
        public Object getItem(int position) {
            return subMerchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and their fields are rewritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_zsh, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView level = (TextView) convertView.findViewById(R.id.level);
            TextView userAccount = (TextView) convertView.findViewById(R.id.userAccount);

            SubMerchant sm = subMerchants.get(position);

            name.setText(sm.getTrueName());
            userAccount.setText(String.valueOf(sm.getUserAccount()));
            // userLevel mapping: 0 ordinary merchant, 1 first-level planner, 2 second-level
            // planner, 3 star planner, 4 member merchant.
            switch (sm.getUserLevel()) {
                case 0:
                    level.setText("普通商户");
                    break;
                case 1:
                    level.setText("一级理财师");
                    break;
                case 2:
                    level.setText("二级理财师");
                    break;
                case 3:
                    level.setText("星级理财师");
                    break;
                case 4:
                    level.setText("会员商户");
                    break;
            }

            return convertView;
        }
    }
}
