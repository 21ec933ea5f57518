/*
 * Shows a paged list of messages fetched from the server, with pull-to-refresh. loadMessages posts
 * a signed form for the current pageNo, decodes and decrypts the reply, and either replaces (type
 * 0) or extends (type 1) the shared messages list that MessageAdapter renders. pageNo is moved
 * before each request and moved back by one on every failure path past page 1, so a failed
 * load-more can be retried for the same page. The loading dialog created in initViews is shown
 * once at startup and dismissed by the first response or failure.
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
import com.elriza.model.Voucher;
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

/**
 *消息列表
 */
public class MessageActivity extends PermissionActivity implements View.OnClickListener{
    private PullRefreshListView2 listView;
    private RelativeLayout backLayout;
    /**分页加载页码数*/
    private int pageNo = 1;
    /**
     * Backing data for MessageAdapter; cleared and filled only inside runOnUiThread blocks.
     */
    private List<Voucher> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Read once in onCreate from the loginInfo preferences, defaulting to empty strings; used both
     * for signing and as the userId form field.
     */
    private String userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // initViews runs first because it assigns listView, which the adapter and refresh listener
        // below use.
        initViews();
        SharedPreferences settings = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        userId= settings.getString("userId", "");
        token= settings.getString("token", "");
        adapter=new MessageAdapter(MessageActivity.this);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1 and replaces the list; pull-up advances the page
                // before loading, so after the first load it requests page 2.
                pageNo = 1;
                loadMessages(0); // 下拉刷新
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ++pageNo;
                loadMessages(1); // 上拉加载
            }
        });
        // Initial load of page 1 as a replacement, while the loading dialog from initViews is
        // still showing.
        loadMessages(0);///下拉加载中
    }

    /**
     * type 0 replaces the list, any other value appends. The sign comes from SignUtils over a
     * TreeMap of size and pageNo, so its keys are in sorted order, together with userId and token;
     * userId and the seconds timestamp go in the form but not in that map. For pageNo 3 the form
     * carries userId, size=20, pageNo=3, sign and timestamp.
     */
    private void loadMessages(final int type) {
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramsTreeMap = new TreeMap<>();
        paramsTreeMap.put("size", "20");
        paramsTreeMap.put("pageNo", String.valueOf(pageNo));
        String sign = SignUtils.signRequest(paramsTreeMap, userId, token);

        FormBody.Builder builder = new FormBody.Builder()
                .add("userId", userId)
                .add("size", "20")
                .add("pageNo", String.valueOf(pageNo))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        FormBody formBody = builder.build();
        Request.Builder request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "content/newMessage.do")
                .post(formBody);
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure callback runs off the main thread, so all UI work moves here; a
                // failed page past 1 is rolled back, e.g. 3 to 2, and timeouts get their own
                // message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pageNo > 1) {
                            --pageNo;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(MessageActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(MessageActivity.this, "连接失败");
                        }
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Dismisses the startup dialog as soon as any response arrives, before the status
                // check.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                // The body is Base64 text: it is decoded first, then
                                // AES-decrypted, and only the plain result is parsed as JSON.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String message = jsonObject.optString("message");
                                // Success is judged by the message text equal to 成功, not by a
                                // code; any other text is shown to the user as the error.
                                if (message.equals("成功")) {
                                    JSONArray result = jsonObject.optJSONObject("result").optJSONArray("msgList");
                                    if (result.length() > 0) {
                                        // Clearing happens only once new items are in hand, so a
                                        // pull-down refresh that returns an empty msgList keeps
                                        // the old entries.
                                        if (type == 0) {
                                            messages.clear();
                                        }
                                        for (int i = 0; i < result.length(); i++) {
                                            JSONObject item = result.optJSONObject(i);
                                            // JSON keys map to Voucher arguments as remark to
                                            // code, Id to valueDate, state to remark, message to
                                            // issuer and time to note; the adapter shows only
                                            // code, issuer and note.
                                            String code=item.optString("remark");int valueDate= item.optInt("Id");

                                            int remark= item.optInt("state");String issuer= item.optString("message");
                                            String note= item.optString("time");
                                            Voucher message1 = new Voucher(code,valueDate,remark,issuer,note);
                                            messages.add(message1);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page means no messages at all; an empty
                                        // later page is rolled back, so after page 4 comes back
                                        // empty pageNo returns to 3 and the next pull-up asks for
                                        // 4 again.
                                        if (pageNo == 1) {
                                            ToastUtils.showToast(MessageActivity.this, "暂无消息");
                                        } else {
                                            --pageNo;
                                            ToastUtils.showToast(MessageActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    if (pageNo > 1) {
                                        --pageNo;
                                    }
                                    ToastUtils.showToast(MessageActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // A malformed reply rolls the page back like the other failures
                                // and leaves the current list untouched.
                                if (pageNo > 1) {
                                    --pageNo;
                                }
                                ToastUtils.showToast(MessageActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // A non-2xx status also rolls back the page and ends the refresh indicator.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                --pageNo;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(MessageActivity.this, "服务器数据异常");
                        }
                    });
                }
            }
        });
    }
    /**
     * Finds the list and back button and shows the loading dialog, which only the network
     * callbacks dismiss.
     */
    private void initViews() {
        listView= (PullRefreshListView2)findViewById(R.id.messageLv);
        backLayout=(RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        //创建等待框
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:onBackPressed();
        }
    }

    /**
     * Reads the activity's messages list directly, so getCount and getView reflect it once
     * notifyDataSetChanged is called.
     */
    class MessageAdapter extends BaseAdapter {

        LayoutInflater inflater;
        public MessageAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its ViewHolder tag when convertView is given, inflating
            // and tagging a new row otherwise.
            ViewHolder holder;
            if(convertView==null){
                convertView = inflater.inflate(R.layout.list_item_message,parent,false);
                holder=new ViewHolder();
                holder.titleView=(TextView) convertView.findViewById(R.id.title);
                holder.messageView=(TextView) convertView.findViewById(R.id.message);
                holder.dateView=(TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.titleView.setText(messages.get(position).getCode());
            holder.messageView.setText(messages.get(position).getIssuer());
            holder.dateView.setText(messages.get(position).getNote());
            return convertView;
        }

        private class ViewHolder{
            TextView titleView;
            TextView messageView;
            TextView dateView;
        }
    }
}
