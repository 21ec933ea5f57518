/*
 * Shows the signed-in user's past orders as a paged, pull-to-refresh list. The token and user id
 * are read from the "loginInfo" preferences. Each request signs the page number and page size with
 * them, posts them with a timestamp, then Base64-decodes and decrypts the reply before Gson maps
 * it to HistoryResponse. Replies replace or extend the shared orders list drawn by HistoryAdapter,
 * and each row's detail button opens ProductInfo2Activity with that order's values. As in the
 * other paged screens, pageNo is raised before a pull-up and lowered again when the page fails or
 * comes back empty.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.HistoryResponse;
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

public class HistoryActivity extends PermissionActivity implements View.OnClickListener {
    private HistoryAdapter adapter;
    /**
     * Backing list for HistoryAdapter; it is filled only from decoded replies on the UI thread.
     */
    private List<HistoryResponse.ResultPage.OrderItem> orders = new ArrayList<>();
    private PullRefreshListView2 listView;
    /**
     * An empty string when nothing is stored, and that value is then used as-is for signing and
     * the form.
     */
    private String token;
    private String userId;
    /**
     * One-based page of the latest request; failure paths step it back, but never below 1.
     */
    private int pageNo=1;
    private Dialog loadingDialog;
    private RelativeLayout backButton;
    /**
     * One Gson instance is reused for every reply of this activity.
     */
    private Gson gson = new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
        //从偏好设置中读取用户token
        token = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("token","");
        //从偏好设置中读取用户id
        userId = getSharedPreferences("loginInfo",MODE_PRIVATE).getString("userId","");
        //实例化listview的适配器
        adapter = new HistoryAdapter(this);
        //给listview设置adapter
        listView.setAdapter(adapter);
        //listview设置上拉下拉刷新模式
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        //listview设置上拉下拉刷新监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                pageNo = 1;
                // Mode 0 makes the reply replace the current list.
                loadHistory(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉刷新
                pageNo++;
                // Mode 1 appends. The page was already advanced, and it is undone if the page is
                // empty or fails.
                loadHistory(1);
            }
        });
        loadHistory(0);
    }
    //初始化控件并显示加载对话框
    private void initViews()
    {
        backButton = (RelativeLayout)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.pro);
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back://返回
                this.onBackPressed();
                break;
        }
    }
    //历史订单记录列表适配器
    class HistoryAdapter extends BaseAdapter{

        LayoutInflater inflater;

        public HistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView = inflater.inflate(R.layout.list_item_buypro3,parent,false);
            }
            TextView proName = (TextView) convertView.findViewById(R.id.proName);
            TextView buyMoney = (TextView) convertView.findViewById(R.id.buyMoney);
            TextView cycle = (TextView) convertView.findViewById(R.id.cycle);
            TextView rate = (TextView) convertView.findViewById(R.id.rate);
            TextView sy = (TextView) convertView.findViewById(R.id.sy);
            TextView dsy = (TextView) convertView.findViewById(R.id.dsy);
            TextView detail = (TextView) convertView.findViewById(R.id.detail);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            ImageView state = (ImageView) convertView.findViewById(R.id.state);
            // Captured as final so the click listener below opens this row's order. The listener
            // is reset on each bind, so a recycled row never keeps an old order.
            final HistoryResponse.ResultPage.OrderItem item = orders.get(position);
            proName.setText(item.getProName());
            buyMoney.setText(MoneyFormatter.formatTwoDecimals(item.getBuyMoney(),0));
            sy.setText(MoneyFormatter.formatTwoDecimals(item.getCountRateMoney(),1));
            dsy.setText(MoneyFormatter.formatTwoDecimals(item.getRemainIncome(),1));
            date.setText("产品到期时间:"+item.getDate());
            // Only state 2 shows the state image; every other value hides it, which matters
            // because rows are recycled.
            if (item.getState()==2){
                state.setVisibility(View.VISIBLE);
            }else {
                state.setVisibility(View.GONE);
            }
            rate.setText(MoneyFormatter.formatTwoDecimals(item.getRate(),1)+"%");
            cycle.setText(item.getCycle()+"天");
            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HistoryActivity.this,ProductInfo2Activity.class);
                    intent.putExtra("fPuid",item.getFPuid());
                    intent.putExtra("state",item.getState());
                    intent.putExtra("proName",item.getProName());
                    intent.putExtra("buyMoney",item.getBuyMoney());
                    // FreezeMoney is converted to a String before being put in the intent, while
                    // the other amounts go in with their getter types.
                    intent.putExtra("FreezeMoney",String.valueOf(item.getFreezeMoney()));
                    intent.putExtra("CountRateMoney",item.getCountRateMoney());
                    intent.putExtra("RemainIncome",item.getRemainIncome());
                    intent.putExtra("rate",item.getRate());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    //加载历史订单
    private void loadHistory(final int loadModel){
        //实例化OkHttpClient类
        OkHttpClient client = new OkHttpClient();
        //把请求参数存入Map容器
        Map<String,String> parameters = new TreeMap<>();
        parameters.put("pageNo",String.valueOf(pageNo));
        parameters.put("size","10");
        //实现请求参数签名
        String sign = SignUtils.signRequest(parameters,userId,token);
        //FormBody类用于创建表单请求参数
        FormBody formBody = new FormBody.Builder()
                .add("userId",userId)//用户id
                .add("pageNo",String.valueOf(pageNo))//当前页码
                .add("size","10")//每页多少条数据
                .add("sign",sign)//sign签名
                .add("timestamp",String.valueOf(System.currentTimeMillis()/1000))//时间戳
                .build();//创建表单请求参数
        //Request类是OkHttp中访问的请求
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl +"acmain/userHistoryList.do")//创建请求网址
                .post(formBody)//传入请求参数
                .build();//创建请求
        //创建Call，并把请求加入异步队列
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //异步请求，回调方法运行在子线程中
                //因为需要对主界面操作，所以调用runOnUiThread方法把消息发送到主线程操作控件
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pageNo>1) pageNo--;
                        if (loadingDialog!=null) loadingDialog.dismiss();
                        if (listView!=null){
                            listView.onRefreshComplete();
                        }
                        if ( e instanceof SocketTimeoutException)
                        {
                            ToastUtils.showToast(HistoryActivity.this, "网络连接超时");
                        }else {
                            ToastUtils.showToast(HistoryActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //接收到服务器返回的响应会回调此方法
                if (loadingDialog!=null) loadingDialog.dismiss();
                if (response.isSuccessful()){
                    final String responseBody = response.body().string();//获取响应字符串
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView!=null){
                                listView.onRefreshComplete();
                            }
                            //把响应的json字符串转为HistoryResponse类
                            HistoryResponse historyResponse = gson.fromJson(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)),HistoryResponse.class);
                            if (historyResponse.getCode().equals("0")){//服务器数据返回正常
                                // An empty dataList on page 1 means there are no orders. On a
                                // later page it means the end was passed, so the page is stepped
                                // back.
                                if (historyResponse.getResult().getDataList().size()>0){//数据列表不为空
                                    // The list is cleared only when a non-empty page arrives in
                                    // mode 0, so an empty refresh keeps the rows already shown.
                                    if (loadModel==0){//下拉刷新模式，刷新前先清空集合所有元素
                                        orders.clear();
                                    }
                                    orders.addAll(historyResponse.getResult().getDataList());//数据添加到集合
                                    adapter.notifyDataSetChanged();//通知适配器更新数据
                                }else {
                                    if (pageNo==1){
                                        //刷新第一页，数据列表依然为空，说明服务器暂无数据
                                        ToastUtils.showToast(HistoryActivity.this,"暂无历史理财订单");
                                    }else {
                                        //由于选择的页码不存在，页码参数-1
                                        pageNo--;
                                        //土司提示数据已经没有了
                                        ToastUtils.showToast(HistoryActivity.this,"没有数据了");
                                    }
                                }
                            }else {
                                //服务器返回消息非正常，输出错误
                                if (pageNo>1) pageNo--;
                                // A non-"0" code shows the server's message after undoing the page
                                // step.
                                ToastUtils.showToast(HistoryActivity.this,historyResponse.getMessage());
                            }
                        }
                    });
                }else {
                    // On a non-2xx status the user gets no message; the page is only rolled back
                    // and the refresh indicator stopped.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo>1) pageNo--;
                            if (listView!=null){
                                listView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        });
    }
}
