/*
 * Pages through principal-income records for one product id, fpid, in a list that refreshes on
 * pull-down and loads more on pull-up. A pull-down resets pageNo to 1 and calls loadData(0), which
 * clears the list only when the reply has rows. A pull-up increments pageNo first and calls
 * loadData(1), which appends. Network errors, HTTP errors, non-"0" codes, JSON errors and empty
 * later pages each step pageNo back, so the next pull-up asks for the same page again. Each reply
 * is decrypted and parsed by hand into IncomeRecord objects in a list shared with the adapter.
 */
package com.elriza.fragment;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.IncomeRecord;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrincipalIncomeFragment extends CommonBase{
    private String token;
    private String userId;
    private String fpid;
    private PullRefreshListView2 listView;
    /**
     * pageNo is 1-based and is sent with a fixed page size of 20 as "size".
     */
    private int pageNo = 1, pageSize = 20;
    private List<IncomeRecord> incomeRecords = new ArrayList<>();
    private IncomeAdapter adapter;
    private Dialog loadingDialog;

    private static final String userIdKey = "userId";
    private static final String fpidKey = "fpid";
    private static final String tokenKey = "token";

    /**
     * Puts the product id, the user id and the token in the arguments. onCreateView reads only
     * fpid from them and takes the user id and token from preferences.
     */
    public static PrincipalIncomeFragment newInstance(String ursId,String fpid,String token){
        Bundle args = new Bundle();
        args.putString(fpidKey, fpid);
        args.putString(userIdKey, ursId);
        args.putString(tokenKey, token);
        PrincipalIncomeFragment fragment = new PrincipalIncomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ben_jin_shou_yi, container, false);

        token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token","");
        userId = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        // Falls back to an empty string when no fpid argument was given.
        fpid = getArguments().getString("fpid", "");
        initViews(view);

        adapter = new IncomeAdapter(getActivity());
        listView.setAdapter(adapter);
        // BOTH enables pull-down refresh and pull-up loading, which are routed to the two
        // callbacks below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo = 1;
                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageNo is incremented before the request so that loadData asks for the next
                // page. The failure paths roll it back.
                pageNo++;
                loadData(1);
            }
        });
        // The first load runs while the loading dialog shown by initViews is still up.
        loadData(0);
        return view;
    }

    private void initViews(View view) {
        listView = (PullRefreshListView2) view.findViewById(R.id.listView);
        // The dialog is shown at once and dismissed by whichever callback finishes the first load.
        loadingDialog = DialogUtil.createLoadingDialog(getActivity(), "加载中");
        loadingDialog.show();
    }

    private void loadData(int loadType) {
        OkHttpClient httpClient = new OkHttpClient();
        // The signed map holds size, pageNo, fPuid and type, for example 20, 1, fpid and 1, in
        // sorted key order. The timestamp is sent but not signed.
        Map<String, String> params = new TreeMap<>();
        params.put("size", String.valueOf(pageSize));
        params.put("pageNo", String.valueOf(pageNo));
        params.put("fPuid", fpid);
        params.put("type", "1");
        String sign = SignUtils.signRequest(params, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("size",String.valueOf(pageSize))
                .add("pageNo", String.valueOf(pageNo))
                .add("fPuid", fpid)
                .add("type","1")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/selectProbn.do")
                .post(formBody).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The step back never goes below 1. For example, a failed pull-up from
                            // page 2 to page 3 returns pageNo to 2.
                            if(pageNo>1){
                                pageNo--;
                            }
                            if(loadingDialog!=null){
                                loadingDialog.dismiss();
                            }
                            if(listView!=null){
                                listView.onRefreshComplete();
                            }
                            // A timeout gets a toast of its own; every other IOException shows the
                            // generic connection-failed message.
                            if (e instanceof SocketTimeoutException) {
                                ToastUtils.show(getActivity(), "网络连接超时");
                            } else {
                                ToastUtils.show(getActivity(), "连接失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the status check, so it closes for successful
                // replies and HTTP errors alike.
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.isSuccessful()){
                    // The body is read here on the background thread and only the text is passed
                    // to the UI thread.
                    final String result = response.body().string();
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listView!=null){
                                    listView.onRefreshComplete();
                                }
                                try{
                                    JSONObject baseJson = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(result)));
                                    String status = baseJson.optString("code");
                                    String message = baseJson.optString("message");
                                    // Only code "0" means success; otherwise the server's message
                                    // is shown.
                                    if(status.equals("0")){
                                        JSONObject resultJson = baseJson.optJSONObject("result");
                                        // A missing "dataList" makes getJSONArray throw a
                                        // JSONException, which the catch below handles.
                                        JSONArray dataArray = resultJson.getJSONArray("dataList");
                                        if(dataArray.length()>0){
                                            // The clear happens only inside the non-empty branch.
                                            // A pull-down that returns no rows therefore keeps the
                                            // rows already shown.
                                            if(loadType==0){
                                                incomeRecords.clear();
                                            }
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject each = dataArray.optJSONObject(i);
                                                // Missing fields fall back to the org.json opt
                                                // defaults: NaN for doubles, 0 for ints and "" for
                                                // strings.
                                                double capital = each.optDouble("capital");
                                                double freezyMoney = each.optDouble("freezyMoney");
                                                String rateTime = each.optString("fProductsRateTime");
                                                int isMember = each.optInt("isMember");
                                                IncomeRecord record = new IncomeRecord(capital,freezyMoney,rateTime,isMember);
                                                incomeRecords.add(record);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }else{
                                            // An empty first page means there are no records at
                                            // all. An empty later page means the end was reached,
                                            // so pageNo is rolled back; for example, an empty page
                                            // 4 sets pageNo to 3.
                                            if(pageNo==1){
                                                if(getActivity()!=null){
                                                    ToastUtils.show(getActivity(), "暂无本金收益记录");
                                                }
                                            }else{
                                                pageNo--;
                                                if(getActivity()!=null){
                                                    ToastUtils.show(getActivity(), "没有数据了");
                                                }
                                            }
                                        }
                                    }else{
                                        if(pageNo>1){
                                            pageNo--;
                                        }
                                        if(getActivity()!=null){
                                            ToastUtils.show(getActivity(), message);
                                        }
                                    }
                                }catch(JSONException e){
                                    if(pageNo>1){
                                        pageNo--;
                                    }
                                    if(getActivity()!=null){
                                        ToastUtils.show(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                }else{
                    // On an HTTP error the body is never read. The page is rolled back and a
                    // connection-failed toast is shown.
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(pageNo>1){
                                    pageNo--;
                                }
                                if(listView!=null){
                                    listView.onRefreshComplete();
                                }
                                if(getActivity()!=null){
                                    ToastUtils.show(getActivity(), "连接失败");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the outer incomeRecords list, so it reflects both replaced and appended pages after
     * notifyDataSetChanged.
     */
    class IncomeAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public IncomeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return incomeRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return incomeRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the view references cached in its tag.
            IncomeViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_benjin_layout, parent, false);
                holder = new IncomeViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                holder.frozenText = (TextView) convertView.findViewById(R.id.dongjie);
                holder.moneyText = (TextView) convertView.findViewById(R.id.money);
                holder.vipIcon = (ImageView) convertView.findViewById(R.id.vip);

                convertView.setTag(holder);
            } else {
                holder = (IncomeViewHolder) convertView.getTag();
            }
            holder.frozenText.setText(MoneyFormatter.formatTwoDecimals(incomeRecords.get(position).getFreezyMoney(),0));
            holder.moneyText.setText(MoneyFormatter.formatTwoDecimals(incomeRecords.get(position).getCapital(),0));
            // Shows the text before the first space of the rate time and drops whatever follows. A
            // value with no space is shown whole.
            holder.dateText.setText(incomeRecords.get(position).getRateTime().split(" ")[0]);

            // Only isMember 2 shows the VIP icon. Both branches set the visibility so that a
            // recycled row never keeps the icon from a previous record.
            if(incomeRecords.get(position).getIsMember()==2){
                holder.vipIcon.setVisibility(View.VISIBLE);
            }else{
                holder.vipIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the child views of one row layout, stored in the row's tag.
         */
        private class IncomeViewHolder {
            TextView dateText, moneyText, frozenText;
            ImageView vipIcon;
        }
    }

}
