/*
 * Shows a paged, pull-to-refresh list of share records for the logged-in user, posting pageNo,
 * size and the stored userId to the share-list endpoint. onCreate wires the list and loads the
 * first page. Pulling down resets pageNo to 1 and replaces the rows; pulling up advances pageNo
 * and appends. Responses are parsed on the UI thread into ShareRecord objects in invitedUsers,
 * which InviteAdapter reads directly to draw phone and time per row. On an empty page, an error
 * code, bad JSON or a network failure, a pageNo above 1 is stepped back so the next pull-up asks
 * for the same page again.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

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
import com.elriza.http.ResponseCallback;
import com.elriza.model.ShareRecord;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YaoQIngRenActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backButton;
    private PullRefreshListView2 listView;
    /**
     * Backing list shared with InviteAdapter; it is changed only inside the UI-thread response
     * handler, which then notifies the adapter.
     */
    private List<ShareRecord> invitedUsers = new ArrayList<>();
    /**
     * 1-based page index sent to the server; advanced before a pull-up request and rolled back
     * when that request brings no rows.
     */
    private int pageNo = 1;
    /**
     * Rows requested per page, sent as the size form field.
     */
    private int pageSize = 20;
    /**
     * Created and shown in initViews, then dismissed by the first response or failure callback.
     */
    private Dialog loadingDialog;
    /**
     * Read from the loginInfo preferences, an empty string when nothing is stored, and sent
     * unchanged with every request.
     */
    private String userId;
    private InviteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yao_qing_ren);

        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId","");

        // initViews must run before setAdapter because it assigns listView; it also shows the
        // loading dialog that the first response dismisses.
        initViews();

        adapter = new InviteAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables pull-down (reload) and pull-up (load more), handled by the two listener
        // methods below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to page 1 and passing mode 0 makes the handler clear invitedUsers
                // before adding the new rows.
                pageNo = 1;
                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageNo is advanced before the call because loadData reads the field when
                // building the form body; e.g. with pageNo 2 a pull-up requests page 3, and if
                // page 3 is empty the handler sets pageNo back to 2.
                ++pageNo;
                loadData(1);
            }
        });
        // The first load works like a pull-down: page 1 in replace mode.
        loadData(0);
    }

    /**
     * page is a mode flag, not a page number: 0 replaces the current rows and any other value
     * appends, while the page actually requested comes from the pageNo field. A new OkHttpClient
     * is built on each call and the request runs asynchronously.
     */
    private void loadData(final int page) {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .add("pageNo",String.valueOf(pageNo))
                .add("size",String.valueOf(pageSize))
                .add("userId",userId)
                .build();
        final Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/getNewUserSignShareList.do")
                .post(requestBody)
                .build();
        // OkHttp runs these callbacks off the UI thread, so every list and view update below is
        // posted through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new ResponseCallback(){
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.isSuccessful()){
                    // The body is read here on the callback thread, since body().string() reads
                    // and consumes the stream; only the finished string is handed to the UI
                    // thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listView!=null){
                                listView.onRefreshComplete();//刷新完成
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // Code "0" means success; any other code shows the server's
                                // message text.
                                if(code.equals("0")){
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    JSONArray dataArr = result.getJSONArray("dataList");
                                    // An empty dataList means no more rows: on page 1 a no-invites
                                    // toast is shown, otherwise pageNo steps back so the next
                                    // pull-up retries the same page. An empty first page on reload
                                    // leaves the existing rows in place.
                                    if(dataArr.length()>0){
                                        // Items go into a local list first; a missing field in any
                                        // item throws JSONException and drops the whole page, so
                                        // invitedUsers is left untouched.
                                        List<ShareRecord> pageUsers = new ArrayList<>();
                                        for(int i=0;i<dataArr.length();i++){
                                            JSONObject jsonObject1 = dataArr.getJSONObject(i);
                                            double shareMoney = jsonObject1.getDouble("shareMoney");
                                            String userPhone = jsonObject1.getString("userPhone");
                                            String shareTime = jsonObject1.getString("shareTime");
                                            String type = jsonObject1.getString("type");
                                            String shareName = jsonObject1.getString("shareName");
                                            ShareRecord shareRecord = new ShareRecord(shareMoney,userPhone,shareTime,type,shareName);
                                            pageUsers.add(shareRecord);
                                        }
                                        // Clearing only after the whole page parsed keeps the old
                                        // rows if parsing fails.
                                        if(page == 0){
                                            invitedUsers.clear();
                                        }
                                        invitedUsers.addAll(pageUsers);
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        if(pageNo == 1){
                                            ToastUtils.showToast(YaoQIngRenActivity.this,"您还没有成功邀请过好友哦~");
                                        }else{
                                            --pageNo;
                                            ToastUtils.showToast(YaoQIngRenActivity.this,"没有数据了");
                                        }
                                    }
                                }else{
                                    if(pageNo>1){
                                        --pageNo;
                                    }
                                    ToastUtils.showToast(YaoQIngRenActivity.this,message);
                                }
                            } catch (JSONException e) {
                                if(pageNo>1){
                                    --pageNo;
                                }
                                ToastUtils.showToast(YaoQIngRenActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }else{
                    // Non-2xx status: roll back pageNo, end the refresh animation and show a
                    // connection-failure toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(pageNo > 1){
                                --pageNo;
                            }
                            if(listView!=null){
                                listView.onRefreshComplete();//刷新完成
                            }
                            ToastUtils.showToast(YaoQIngRenActivity.this, "连接失败");
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pageNo > 1){
                            --pageNo;
                        }
                        if(loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        if (listView!=null){
                            listView.onRefreshComplete();//刷新完成
                        }
                        if (throwable instanceof SocketTimeoutException){
                            ToastUtils.showToast(YaoQIngRenActivity.this, "网络连接超时");
                        }else {
                            ToastUtils.showToast(YaoQIngRenActivity.this, "连接失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the back button and list, then creates and shows the loading dialog, which stays up
     * until the first loadData call ends.
     */
    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        listView = (PullRefreshListView2) findViewById(R.id.lv);

        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.show();
    }

    /**
     * Only the back view is registered with this listener; a click acts like the system back key.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                this.onBackPressed();
                break;
        }
    }


    /**
     * Reads the enclosing activity's invitedUsers directly, so it shows whatever that list holds
     * at the last notifyDataSetChanged; the item id is just the row position.
     */
    class InviteAdapter extends BaseAdapter{

        LayoutInflater inflater;
        public InviteAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return invitedUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return invitedUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only otherwise; the two text
            // views are looked up again on every call.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.item_yaoqingren_layout,parent,false);
            }
            TextView phone = (TextView) convertView.findViewById(R.id.phone);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            phone.setText(invitedUsers.get(position).getUserPhone());
            time.setText(invitedUsers.get(position).getShareTime());

            return convertView;
        }
    }
}
