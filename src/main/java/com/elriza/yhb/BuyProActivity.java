/*
 * Shows the signed-in user's purchase records as a pull-to-refresh list, fetched from the server
 * ten records per page. onCreate binds the views, reads token and userId from the "loginInfo"
 * preferences and starts the first load. Pulling down resets pageNo to 1 and reloads; pulling up
 * increments pageNo and appends. loadBuyList posts a signed form request, decodes and decrypts the
 * reply on the UI thread, and merges its items into proList, which ProListAdapter reads directly.
 * Failure paths above page 1 step pageNo back, so the next pull-up asks for the same page again.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ListResponse;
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

public class BuyProActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Created and shown by initViews; every callback path of loadBuyList dismisses it, and later
     * pulls do not show it again, so it only covers the first load.
     */
    private Dialog loadingDialog;
    private RelativeLayout backLayout;
    private PullRefreshListView2 listView;
    private ProListAdapter adapter;

    private TextView transferButton;

    private String token;
    private String userId;
    /**
     * Backing list shared with ProListAdapter; it is changed only inside loadBuyList's UI-thread
     * callback, each time followed by notifyDataSetChanged.
     */
    private List<ListResponse.Page.RecordItem> proList = new ArrayList<>();
    private Gson gson = new Gson();

    /**
     * Page currently requested, starting at 1. Pull-up increments it before the request; failed or
     * empty later pages decrement it again so a repeated pull-up retries the same page.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_pro);

        // Must run first: it assigns listView, which is used just below, and shows the loading
        // dialog that the first load dismisses.
        initViews();

        token = getSharedPreferences("loginInfo",0).getString("token","");
        userId = getSharedPreferences("loginInfo",0).getString("userId","");

        adapter = new ProListAdapter(BuyProActivity.this);
        listView.setAdapter(adapter);

        // BOTH enables pull-down and pull-up; the two callbacks differ only in how they set pageNo
        // and in the type they pass to loadBuyList.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo = 1;
                loadBuyList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo++;
                loadBuyList(1);
            }
        });

        // Initial load is a refresh of page 1, with the loading dialog already showing.
        loadBuyList(0);
    }

    /**
     * type为0时刷新列表，为1时追加下一页
     */
    private void loadBuyList(final int type){
        // The call is enqueued, so the callbacks arrive off the UI thread and go through
        // runOnUiThread before touching the list view or proList.
        final OkHttpClient client = new OkHttpClient();

        // Seconds since the epoch, sent as the timestamp field.
        long time = System.currentTimeMillis()/1000;

        // Only pageNo and size go into the signed map, and the TreeMap keeps them sorted by key;
        // userId and timestamp are sent in the form but are not in this map.
        Map<String,String> postParams = new TreeMap<>();
        postParams.put("pageNo",String.valueOf(pageNo));
        postParams.put("size","10");

        // The signature is built from the map together with userId and token; the token itself is
        // never placed in the form.
        String sign = SignUtils.signRequest(postParams,userId,token);

        FormBody body = new FormBody.Builder()
                .add("userId",userId)
                .add("pageNo",String.valueOf(pageNo))
                .add("size","10")
                .add("sign",sign)
                .add("timestamp",String.valueOf(time))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/userBuyList.do")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undo the pull-up increment so the next pull-up retries this page; page 1
                        // is never taken below 1.
                        if (pageNo > 1){
                            pageNo--;
                        }

                        if (loadingDialog != null){
                            loadingDialog.dismiss();
                        }

                        if (listView != null){
                            listView.onRefreshComplete();
                        }

                        // A timeout gets its own message; any other IOException shows the generic
                        // connection failure.
                        if (e instanceof SocketTimeoutException){
                            ToastUtils.showToast(BuyProActivity.this,"网络连接超时");
                        }else{
                            ToastUtils.showToast(BuyProActivity.this,"连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()){
                    // The body is read here, on the callback thread, because string() does
                    // blocking I/O; only the resulting text is handed to the Runnable.
                    final String responseBody = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null){
                                listView.onRefreshComplete();
                            }
                            ListResponse listResponse;
                            try {
                                // The body is treated as Base64 text, decoded, decrypted with
                                // AesUtils and parsed as a ListResponse; any exception along the
                                // way becomes a null result.
                                listResponse = gson.fromJson(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)),ListResponse.class);
                            } catch (Exception ex) {
                                listResponse = null;
                            }
                            // A body that could not be decoded or parsed is handled like a network
                            // failure, including stepping pageNo back.
                            if (listResponse == null){
                                if (pageNo > 1){
                                    pageNo--;
                                }
                                ToastUtils.showToast(BuyProActivity.this,"连接失败");
                                return;
                            }

                            // Only code "0" takes the data path; any other code shows the server's
                            // message and steps pageNo back.
                            if (listResponse.getCode().equals("0")){
                                if (listResponse.getResult().getItems().size() > 0){
                                    // A refresh replaces the list, while an append keeps earlier
                                    // pages, so items from page 2 follow those from page 1.
                                    if (type == 0){
                                        proList.clear();
                                    }
                                    proList.addAll(listResponse.getResult().getItems());
                                    adapter.notifyDataSetChanged();
                                }else{
                                    // An empty page 1 means there are no purchases. An empty later
                                    // page marks the end: pulling up from page 3 requests 4, gets
                                    // no items and returns pageNo to 3.
                                    if (pageNo == 1){
                                        ToastUtils.showToast(BuyProActivity.this,"您还没有购买过产品哦");
                                    }else{
                                        pageNo--;
                                        ToastUtils.showToast(BuyProActivity.this,"没有数据了");
                                    }
                                }
                            }else{
                                if (pageNo > 1){
                                    pageNo--;
                                }
                                ToastUtils.showToast(BuyProActivity.this,listResponse.getMessage());
                            }
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-2xx status: same rollback and message as a failed connection,
                            // without the timeout distinction.
                            if (pageNo > 1){
                                pageNo--;
                            }
                            if (listView != null){
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(BuyProActivity.this,"连接失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化控件并显示加载框
     */
    private void initViews(){

        backLayout = (RelativeLayout)findViewById(R.id.back);
        // Both click targets are routed to this activity's onClick, which switches on the view id.
        backLayout.setOnClickListener(this);

        listView = (PullRefreshListView2)findViewById(R.id.pro);

        transferButton = (TextView)findViewById(R.id.zhuanchu);
        transferButton.setOnClickListener(this);

        // Shown at once, before any request exists; loadBuyList's callbacks are what dismiss it.
        loadingDialog = DialogUtil.createDialog(this,"加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.zhuanchu:
                startActivity(new Intent(BuyProActivity.this,HistoryActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over proList with no copy of its own, so notifyDataSetChanged after changing proList
     * is enough to redraw.
     */
    class ProListAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public ProListAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return proList.size();
        }

        @Override
        public Object getItem(int i) {
            return proList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position is used as the id, so ids change when the list is refreshed or
            // reordered.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they come; the child views are looked up again on every
            // bind because no holder is kept.
            if (view == null){
                view = inflater.inflate(R.layout.list_item_buypro2,viewGroup,false);
            }

            TextView proNameTxt = (TextView)view.findViewById(R.id.proName);
            TextView buyMoneyTxt = (TextView)view.findViewById(R.id.buyMoney);
            TextView dongjieTxt = (TextView)view.findViewById(R.id.dongjie);
            TextView cycleTxt = (TextView)view.findViewById(R.id.cycle);
            TextView rateTxt = (TextView)view.findViewById(R.id.rate);

            TextView syTxt = (TextView)view.findViewById(R.id.sy);
            TextView dsyTxt = (TextView)view.findViewById(R.id.dsy);
            TextView dateTxt = (TextView)view.findViewById(R.id.date);

            TextView detailTxt = (TextView)view.findViewById(R.id.detail);

            ProgressBar proBar = (ProgressBar)view.findViewById(R.id.proProgress);

            final ListResponse.Page.RecordItem recordItem = proList.get(i);

            proNameTxt.setText(recordItem.getProductName());
            buyMoneyTxt.setText(MoneyFormatter.formatTwoDecimals(recordItem.getBuyMoney(),0));
            dongjieTxt.setText(MoneyFormatter.formatTwoDecimals(recordItem.getFreezeMoney(),0));
            syTxt.setText(MoneyFormatter.formatTwoDecimals(recordItem.getRateMoney(),1));
            dsyTxt.setText(MoneyFormatter.formatTwoDecimals(recordItem.getRemainIncome(),1));
            dateTxt.setText(recordItem.getMessage());
            cycleTxt.setText(recordItem.getCountNum()+"天");
            // Schedule is scaled by 100 and truncated to int for the ProgressBar, so 0.356 becomes
            // 35.
            proBar.setProgress((int)(recordItem.getSchedule() * 100));
            rateTxt.setText(MoneyFormatter.formatTwoDecimals(recordItem.getYearRates(),1)+"%");

            // A new listener is set on every bind so that, on a recycled row, the captured
            // recordItem is the record now shown at position i.
            detailTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent it = new Intent(BuyProActivity.this,ProductInfoActivity.class);
                    // Only the record's fields travel as extras; the id goes under the key fPuid
                    // and the remaining days under the key message.
                    it.putExtra("fPuid",recordItem.getId());
                    it.putExtra("progress",recordItem.getSchedule());
                    it.putExtra("proName",recordItem.getProductName());
                    it.putExtra("message",recordItem.getRemainDays());
                    it.putExtra("buyMoney",recordItem.getBuyMoney());
                    it.putExtra("FreezeMoney",recordItem.getFreezeMoney());
                    it.putExtra("CountRateMoney",recordItem.getRateMoney());
                    it.putExtra("RemainIncome",recordItem.getRemainIncome());
                    it.putExtra("rate",recordItem.getYearRates());
                    startActivity(it);
                }
            });

            return view;
        }
    }
}
