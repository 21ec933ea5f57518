/*
 * Shows the share rewards the user has received, in a pull-to-refresh list. loadSharingList posts
 * userId, a signature and a seconds timestamp to the sharing-money list endpoint. It
 * Base64-decodes and AES-decrypts the reply, and on code "0" rebuilds sharingList from dataList
 * and notifies the adapter. The first load runs from onCreateView and later loads come from
 * pull-to-refresh. Both the row renderer and the item click handler branch on the pair oldState
 * and sharingUseState to pick a look and a destination. The token comes from the "loginInfo"
 * shared preferences, and userId comes from the arguments set by newInstance.
 */
package com.elriza.fragment;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.model.SharingItem;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.AllProductActivity;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.R;
import com.elriza.yhb.ShareGoleShouYiActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedRewardFragment extends CommonBase {
    private PullRefreshListView2 listView;
    /**
     * Shared by the loader (which clears and refills it on the UI thread), the adapter and the
     * click handler.
     */
    private List<SharingItem> sharingList = new ArrayList<>();
    /**
     * Passed to SignUtils.signRequest; this class adds no entries to it.
     */
    private Map<String, String> params = new TreeMap<>();
    private String userId;
    private String token;
    private SharingAdapter adapter;

    /**
     * Made visible when the server returns an empty dataList.
     */
    private ImageView emptyView;
    /**
     * The userId stored here is read back by loadSharingList and by the item click handler.
     */
    public static ReceivedRewardFragment newInstance(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        ReceivedRewardFragment fragment = new ReceivedRewardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yi_ling_qu, container, false);
        initViews(view);
        // Falls back to "" when no token has been saved.
        token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        adapter = new SharingAdapter(getActivity());
        listView.setAdapter(adapter);
        // Each pull reloads the whole list; onRefreshComplete is called from every response and
        // failure path.
        listView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                loadSharingList();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(getActivity() != null){
                    Intent intent = new Intent();
                    intent.putExtra("userId",getArguments().getString("userId"));
                    intent.putExtra("token",token);
                    // Click positions are offset by one against sharingList, so position 1 maps to
                    // index 0.
                    intent.putExtra("shareId", sharingList.get(position - 1).getSharingId());
                    SharingItem item = sharingList.get(position - 1);
                    int state = item.getOldState();
                    int useState = item.getSharingUseState();
                    // With oldState 0 and useState 0, the click opens AllProductActivity with
                    // source "1". With 0 and 1 it opens ShareGoleShouYiActivity. With 1 and 0 it
                    // only toasts. Any other pair, including 1 and 1, also opens
                    // ShareGoleShouYiActivity. The userId, token and shareId extras are set before
                    // the branch.
                    if(state == 0 && useState == 0){
                        intent.setClass(getActivity(),AllProductActivity.class);
                        intent.putExtra("source", "1");
                        startActivity(intent);
                    }else if(state == 0 && useState == 1){
                        intent.setClass(getActivity(),ShareGoleShouYiActivity.class);
                        startActivity(intent);
                    }else if(state == 1 && useState == 0){
                        if(getActivity() != null){
                            ToastUtils.showToast(getActivity(), "该分享金已失效");
                        }
                    }else{
                        intent.setClass(getActivity(),ShareGoleShouYiActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // Initial load, without the user pulling.
        loadSharingList();
        return view;
    }

    private void loadSharingList(){
        // A fresh client is made for each load.
        OkHttpClient httpClient = new OkHttpClient();
        userId = getArguments().getString("userId");
        // The timestamp is in whole seconds; for example, 12345678 ms becomes "12345".
        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getSharingMoneyList.do")
                .post(requestBody)
                .build();
        // Callbacks arrive on an OkHttp worker thread, so each branch posts its view work to the
        // UI thread.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                if(getActivity() != null){
                    // Toasts and view updates are posted through runOnUiThread. getActivity() is checked
                    // again inside the Runnable because the Runnable runs later than the outer
                    // check.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listView != null){
                                listView.onRefreshComplete();
                            }
                            // Timeouts get a separate message; every other IOException gets the
                            // generic connection message.
                            if(e instanceof SocketTimeoutException){
                                if(getActivity() != null){
                                    ToastUtils.showToast(getActivity(), "网络连接超时");
                                }
                            }else{
                                if(getActivity() != null){
                                    ToastUtils.showToast(getActivity(), "连接失败");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // When response.isSuccessful() is false, the refresh completes with a "连接失败"
                // toast and the list stays as it was.
                if(response.isSuccessful()){
                    // Read on the worker thread before switching threads, since reading the body
                    // is blocking I/O.
                    final String body = response.body().string();
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listView != null){
                                    listView.onRefreshComplete();
                                }
                                try {
                                    // The body is Base64 text of an AES-encrypted JSON object; if
                                    // the decrypted text does not parse, the JSONException branch
                                    // shows a generic error.
                                    JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                    String code = object.optString("code");
                                    String message = object.optString("message");
                                    if(code.equals("0")){
                                        JSONObject result = object.optJSONObject("result");
                                        JSONArray array = result.optJSONArray("dataList");
                                        // Cleared before refilling, so a refresh replaces the rows
                                        // instead of appending duplicates.
                                        sharingList.clear();
                                        if(array.length() > 0){
                                            for (int i = 0;i< array.length();i++){
                                                JSONObject sub = array.optJSONObject(i);
                                                // optInt gives 0 for a missing key, so an item
                                                // without oldState or sharingUseState is treated as
                                                // state 0.
                                                int oldState = sub.optInt("oldState");
                                                int interestPeriod = sub.optInt("interestPeriod");
                                                String receiveEndTime = sub.optString("receiveEndTime");
                                                int sharingUseState = sub.optInt("sharingUseState");
                                                String receiveCreateTime = sub.optString("receiveCreateTime");
                                                int sharingMoney = sub.optInt("sharingMoney");
                                                int sharingId = sub.optInt("sharingId");
                                                SharingItem item = new SharingItem(oldState,interestPeriod,receiveEndTime,sharingUseState,receiveCreateTime,sharingMoney,sharingId);
                                                sharingList.add(item);
                                            }
                                        }else{
                                            // The adapter is still notified below, so an empty
                                            // reply also removes any rows shown earlier.
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }else {
                                        // For a non-zero code, the server message is shown and the
                                        // current rows stay as they were.
                                        if(getActivity() != null){
                                            ToastUtils.showToast(getActivity(), message);
                                        }
                                    }
                                } catch (JSONException e) {
                                    if(getActivity() != null){
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });

                    }
                }else{
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listView != null){
                                    listView.onRefreshComplete();
                                }
                                if(getActivity() != null){
                                    ToastUtils.showToast(getActivity(), "连接失败");
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    private void initViews(View view){
        listView = (PullRefreshListView2) view.findViewById(R.id.lv);
        emptyView = (ImageView)view.findViewById(R.id.emptyView);

    }

    /**
     * Inner class reading the fragment's sharingList directly, so it reflects whatever the loader
     * last stored.
     */
    class SharingAdapter extends BaseAdapter{

        LayoutInflater inflater;
        public SharingAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return sharingList.size();
        }

        @Override
        public Object getItem(int position) {
            return sharingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; there is no separate key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every branch below sets background, label, colour and
            // enabled state, so a reused row does not keep an earlier item's look for pairs of 0
            // and 1.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_yilingqu_layout,parent,false);
            }
            TextView money = (TextView)convertView.findViewById(R.id.money);
            TextView proName = (TextView)convertView.findViewById(R.id.proName);
            TextView date = (TextView)convertView.findViewById(R.id.date);
            TextView yilingquM = (TextView)convertView.findViewById(R.id.yilingquM);
            TextView lingqurenshu = (TextView)convertView.findViewById(R.id.lingqurenshu);
            TextView share = (TextView)convertView.findViewById(R.id.share);
            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout);
            SharingItem item = sharingList.get(position);
            int state = item.getOldState();
            int useState = item.getSharingUseState();
            // The share text is enabled only for oldState 0 and useState 0; oldState 1 swaps in
            // the expired background.
            if(state == 0 && useState == 0){
                layout.setBackgroundResource(R.mipmap.shared_gold_blank);
                share.setTextColor(getResources().getColor(R.color.earningscolor));
                share.setEnabled(true);
                yilingquM.setText("未使用");
            }else if(state == 0 && useState == 1){
                layout.setBackgroundResource(R.mipmap.shared_gold_blank);
                yilingquM.setText("已使用");
                share.setTextColor(getResources().getColor(R.color.gray));
                share.setEnabled(false);
            }else if(state == 1 && useState == 0){
                layout.setBackgroundResource(R.mipmap.expired_shared_gold);
                yilingquM.setText("未使用");
                share.setTextColor(getResources().getColor(R.color.gray));
                share.setEnabled(false);
            }else if(state == 1 && useState == 1){
                layout.setBackgroundResource(R.mipmap.expired_shared_gold);
                yilingquM.setText("已使用");
                share.setTextColor(getResources().getColor(R.color.gray));
                share.setEnabled(false);
            }
            // A listener is attached to every row, but Android does not dispatch clicks to a
            // disabled view, so only enabled rows open AllProductActivity.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),AllProductActivity.class);
                    intent.putExtra("source","1");
                    startActivity(intent);
                }
            });
             money.setText("¥" +item.getSharingMoney());
             String recDate = item.getReceiveEndTime();
             proName.setText(item.getInterestPeriod() + "天");
             // split(" ") keeps the text before the first space; for example, "a b" gives "a", and
             // a string without a space is kept whole.
             String [] str = recDate.split(" ");
             String lqDate = item.getReceiveCreateTime();
             String [] lqSp =lqDate.split(" ");
             date.setText("到期时间:"+str[0]);
             // Shows the part of receiveCreateTime before the first space.
             lingqurenshu.setText(lqSp[0]);
            return convertView;
        }
    }
}
