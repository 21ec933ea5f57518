/*
 * Shows the user's withdrawal records in a paged, pull-to-refresh list that can be filtered by
 * settlement state. Four radio buttons act as one exclusive filter: checking one unchecks the
 * rest, resets pageNo to 1 and calls loadData(0). loadData posts a signed form to the cash-list
 * endpoint and decrypts the reply. On the UI thread it then either replaces or extends the shared
 * items list that MingXiAdapter renders. pageNo is advanced before a pull-up request and stepped
 * back when that request fails or returns nothing, so the next pull-up asks for the same page
 * again.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.CashRecord;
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
 * 提现明细页面
 */
public class TiXianMingXiActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private PullRefreshListView2 refreshList;// 自定义下拉刷新listview
    private MingXiAdapter adapter;// listview适配器
    private RadioButton radioAll, radioPendingSettle, radioUnpaid, radioSettled;

    private Dialog loadingDialog;// 进度框

    private OkHttpClient httpClient=new OkHttpClient();
    /**
     * Rows shown by the adapter; changed only inside UI-thread runnables, cleared by first-page
     * loads and appended to by next-page loads.
     */
    private List<CashRecord> items=new ArrayList<>();

    /**
     * One-based page sent with each request; it starts at 1, and the failure paths undo a
     * pull-up's increment so a failed page is requested again next time.
     */
    private int pageNo=1;


    private String userId;//用户id
    private String token;//登录令牌

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ti_xian_ming_xi);
        initViews();

        // Login info is read once here; an absent entry yields an empty string, which is still
        // sent and signed as is.
        SharedPreferences preferences = this.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        //登录令牌
        token = preferences.getString("token", "");
        //用户id
        userId = preferences.getString("userId", "");

        adapter=new MingXiAdapter(this);
        refreshList.setAdapter(adapter);
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);//允许上拉下拉刷新
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉
                // Pull-down restarts from page 1; type 0 makes the success path replace items
                // rather than append to them.
                pageNo=1;
                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉
                // The page is advanced first so the request asks for the next one; e.g. with pages
                // 1 and 2 shown, pageNo becomes 3, and if page 3 fails or comes back empty it
                // drops back to 2.
                pageNo++;
                loadData(1);
            }
        });
        // The four buttons are kept exclusive by these listeners: each one unchecks and grays the
        // other three. Unchecking fires the others' listeners only with isChecked false, which
        // they ignore, so one check causes exactly one reload.
        radioAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    radioPendingSettle.setChecked(false);
                    radioPendingSettle.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioUnpaid.setChecked(false);
                    radioUnpaid.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioSettled.setChecked(false);
                    radioSettled.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioAll.setTextColor(getResources().getColor(R.color.purple_progress));

                    // Switching filter restarts paging, because pages already loaded belong to the
                    // old filter.
                    pageNo = 1;
                    loadData(0);
                }
            }
        });
        radioPendingSettle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    radioUnpaid.setChecked(false);
                    radioUnpaid.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioSettled.setChecked(false);
                    radioSettled.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioAll.setChecked(false);
                    radioAll.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioPendingSettle.setTextColor(getResources().getColor(R.color.purple_progress));

                    pageNo = 1;
                    loadData(0);
                }
            }
        });
        radioUnpaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    radioSettled.setChecked(false);
                    radioSettled.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioAll.setChecked(false);
                    radioAll.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioPendingSettle.setChecked(false);
                    radioPendingSettle.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioUnpaid.setTextColor(getResources().getColor(R.color.purple_progress));

                    pageNo = 1;
                    loadData(0);
                }
            }
        });
        radioSettled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    radioAll.setChecked(false);
                    radioAll.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioPendingSettle.setChecked(false);
                    radioPendingSettle.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioUnpaid.setChecked(false);
                    radioUnpaid.setTextColor(getResources().getColor(R.color.color_gray4));
                    radioSettled.setTextColor(getResources().getColor(R.color.purple_progress));
                    pageNo = 1;
                    loadData(0);
                }
            }
        });
        // Checked only after every listener is registered, so radioAll's listener fires and
        // performs the first load; checked earlier, it would trigger no request.
        radioAll.setChecked(true);
    }

    /**
     * Maps the checked filter to the server's checkState value: pending settlement gives "1",
     * pending payment "2", settled "3". With "all" checked none of these match and the empty
     * string is sent.
     */
    private String getCheckState() {
        String param = "";
        if (radioPendingSettle.isChecked()) {//待结算
            param = "1";
        } else if (radioUnpaid.isChecked()) {//待支付
            param = "2";
        } else if (radioSettled.isChecked()) {//已结算
            param = "3";
        }
        return param;
    }

    /**
     * @param type 0 重新加载第一页, 1 加载下一页
     */
    private void loadData(final int type){


        // Only a full reload shows the blocking dialog; a pull-up relies on the list's own refresh
        // indicator.
        if (loadingDialog != null&&type==0) {
            loadingDialog.show();
        }

        // 按字段名排序,用TreeMap
        Map<String, String> map = new TreeMap<String, String>();
        // The map feeds SignUtils.signRequest and holds size, pageNo and checkState, which the
        // form repeats with the same values; userId and timestamp are sent in the form but are not
        // put into this map. Page size is fixed at 20 in both places.
        map.put("size", 20+"");
        map.put("pageNo", pageNo+"");
        map.put("checkState", getCheckState());
        // signRequest also receives userId and token; the token itself is never put in the form,
        // only the resulting sign.
        String sign = SignUtils.signRequest(map, userId, token);
        // Form values must equal the signed map's values; timestamp is Unix seconds from the
        // device clock.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("size", 20+"")
                .add("pageNo", pageNo+"")
                .add("checkState", getCheckState())
                .add("sign", sign)
                .add("timestamp", (System.currentTimeMillis() / 1000) + "").build();

        Request request = new Request.Builder().url(ApiConstants.appBaseUrl+"acmain/getCashList.do").post(formBody).build();

        // Callbacks run on an OkHttp worker thread; updates to the list, pageNo and toasts are
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undo the pull-up increment so the next pull-up retries the same page;
                        // page 1 is never decremented.
                        if (pageNo>1) pageNo--;
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // onRefreshComplete ends the pull indicator; each outcome calls it,
                        // otherwise the list would stay in its refreshing state.
                        if (refreshList!=null) refreshList.onRefreshComplete();
                        ToastUtils.showToast(TiXianMingXiActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()){
                    // A response body can be read only once, so it is read here on the worker
                    // thread and passed to the UI runnable as a final string.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshList!=null) refreshList.onRefreshComplete();
                            try {
                                // The payload is Base64 text of AES-encrypted JSON, so decoding,
                                // decrypting and parsing must happen in that order; malformed JSON
                                // lands in the JSONException branch.
                                JSONObject obj=new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code=obj.optString("code");
                                String message=obj.optString("message");
                                // Code "0" means success; any other code shows the server's
                                // message.
                                if (code.equals("0")){
                                    JSONArray dataList=obj.optJSONObject("result").optJSONArray("dataList");
                                    if (dataList.length()>0){
                                        // A full reload replaces the list and a next-page load
                                        // appends to it; the clear waits until a non-empty page
                                        // has arrived.
                                        if (type==0){
                                            items.clear();
                                        }
                                        for (int i=0;i<dataList.length();i++){
                                            JSONObject item=dataList.optJSONObject(i);
                                            // Missing numeric fields do not throw: optDouble
                                            // yields NaN and optInt yields 0.
                                            String createTime=item.optString("createTime");
                                            double payMoney=item.optDouble("payMoney");
                                            int checkState=item.optInt("checkState");
                                            double payFee=item.optDouble("payFee");
                                            CashRecord m=new CashRecord(createTime,payMoney,checkState,payFee);
                                            items.add(m);
                                        }
                                    }else {
                                        // Empty reply: on page 1 the filter has no records, so a
                                        // reload empties the list; on a later page the end was
                                        // reached and the increment is undone, e.g. pageNo 3 back
                                        // to 2 with a "no more data" toast.
                                        if (pageNo==1){
                                            if (type==0){
                                                items.clear();
                                            }
                                            ToastUtils.showToast(TiXianMingXiActivity.this,"暂无相关数据");
                                        }else {
                                            pageNo--;
                                            ToastUtils.showToast(TiXianMingXiActivity.this,"没有数据了");
                                        }
                                    }

                                    // Redraws after every successful reply, including the empty
                                    // cases.
                                    adapter.notifyDataSetChanged();
                                }else {
                                    // Server rejected the request: roll back a pull-up page and
                                    // show its message.
                                    if (pageNo>1) pageNo--;
                                    ToastUtils.showToast(TiXianMingXiActivity.this,message);
                                }
                            } catch (JSONException e) {
                                // A malformed reply is treated like a failure, with the same page
                                // rollback.
                                if (pageNo>1) pageNo--;
                                ToastUtils.showToast(TiXianMingXiActivity.this,"服务器数据异常");
                            }

                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-2xx status gets the same rollback and indicator reset as a
                            // network failure; the dialog was already dismissed above.
                            if (pageNo>1) pageNo--;
                            if (refreshList!=null) refreshList.onRefreshComplete();
                            ToastUtils.showToast(TiXianMingXiActivity.this,"服务器数据异常");
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds views by id and creates the loading dialog once; onCreate calls it before registering
     * listeners, because those listeners use these fields.
     */
    private void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        refreshList=(PullRefreshListView2) findViewById(R.id.lv);
        radioPendingSettle = (RadioButton) findViewById(R.id.daijiesuan);
        radioUnpaid = (RadioButton) findViewById(R.id.daizhifu);
        radioSettled = (RadioButton) findViewById(R.id.yijiesuan);
        radioAll = (RadioButton) findViewById(R.id.quanbu);

        loadingDialog= DialogUtil.createLoadingDialog(this,"加载中");

    }

    @Override
    public void onClick(View v) {
        // Only the back header uses this listener; it behaves like the system back key.
        switch (v.getId()){
            case R.id.back:
                this.onBackPressed();
                break;
        }
    }

    /**
     * Renders the activity's items list directly, so the list view refreshes only when
     * notifyDataSetChanged is called after items changes.
     */
    class MingXiAdapter extends BaseAdapter{
        LayoutInflater inflater;
        public MingXiAdapter(Context context){
            inflater=LayoutInflater.from(context);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused: a recycled convertView keeps its inflated layout and only its texts
            // are overwritten below.
            if (convertView==null){
                convertView=inflater.inflate(R.layout.item_tixian_layout,parent,false);
            }
            TextView date,money,state,payFee;
             date=(TextView) convertView.findViewById(R.id.date);
             money=(TextView) convertView.findViewById(R.id.money);
             state=(TextView) convertView.findViewById(R.id.state);
             payFee=(TextView) convertView.findViewById(R.id.payFee);
            CashRecord m=items.get(position);
            // Shows only the text before the first space of createTime; a value with no space is
            // shown whole.
            date.setText(m.getCreateTime().split(" ")[0]);
            // Both amounts are formatted by MoneyFormatter.formatTwoDecimals with a second
            // argument of 0.
            money.setText(MoneyFormatter.formatTwoDecimals(m.getPayMoney(), 0));
            payFee.setText(MoneyFormatter.formatTwoDecimals(m.getPayFee(), 0));
            // The codes match getCheckState's filter values, plus -1 for a failed payment; any
            // other value sets no text on the state view.
            switch (m.getCheckState()){
                case 1:
                    state.setText("待结算");
                    break;
                case 2:
                    state.setText("待支付");
                    break;
                case 3:
                    state.setText("已结算");
                    break;
                case -1:
                    state.setText("支付失败");
                    break;
            }
            return convertView;
        }
    }
}
