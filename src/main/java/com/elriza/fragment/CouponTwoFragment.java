/*
 * Shows a pull-to-refresh list of gifts fetched with a states value of 1 for the logged-in user,
 * whose id and token both come from the loginInfo preferences. The list loads on every resume and
 * on each pull. loadGifts posts a signed form request, and its callback ends the refresh spinner
 * on every outcome, decrypts and parses the reply on the UI thread, refills the shared gifts list
 * for CouponTwoAdapter, toggles the empty-state image and broadcasts the reply's totals. Tapping a
 * row opens LQSYActivity with that gift's identifiers.
 */
package com.elriza.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ApiResponse;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.LQSYActivity;
import com.elriza.yhb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CouponTwoFragment extends CommonBase {
    public static final String USER_ID = "userId";
    private PullRefreshListView2 listView;
    private CouponTwoAdapter adapter;
    private String userId;
    private String token;
    private List<ApiResponse.ResultData.DataItem> gifts = new ArrayList<>();
    private Gson gson = new Gson();
    private ImageView emptyView;

    public static CouponTwoFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        CouponTwoFragment fragment = new CouponTwoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_two, container, false);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);

        // Both values default to an empty string when the preferences hold none, and requests are
        // still sent with them.
        userId = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");

        initViews(view);
        return view;
    }

    /**
     * No load starts here; onResume, which runs after the view is created, issues the first
     * request.
     */
    private void initViews(View view) {
        listView = (PullRefreshListView2) view.findViewById(R.id.lv);
        adapter = new CouponTwoAdapter(getActivity());
        listView.setAdapter(adapter);

        // The pull only starts a load; the spinner is closed from the request callback once the
        // reply or failure has been handled.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGifts();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list positions are offset by one header row
                Intent intent = new Intent(getActivity(), LQSYActivity.class);
                // Tapping the first item row gives position 1 and reads gifts.get(0); the extras
                // carry the gift's type, fpuid and sender id under the keys type, fpuid and
                // sendId.
                intent.putExtra("type", gifts.get(position-1).getType());
                intent.putExtra("fpuid", gifts.get(position-1).getFpuId());
                intent.putExtra("sendId", gifts.get(position-1).getSenderId());
                startActivity(intent);
            }
        });
    }

    /**
     * Every resume sends a fresh request, including the first one after onCreateView, so returning
     * from LQSYActivity refreshes the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadGifts();
    }

    /**
     * Fetches the gift list for states 1. Only states is placed in the signed TreeMap, so
     * SignUtils receives the keys in sorted order; userId, sign and a timestamp in seconds go into
     * the form as plain fields.
     */
    private void loadGifts() {
        OkHttpClient client = new OkHttpClient();
        int states = 1;

        Map<String, String> params = new TreeMap<>();
        params.put("states", String.valueOf(states));
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("states", String.valueOf(states))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getAllGifts.do")
                .post(formBody)
                .build();

        // Callbacks run on an OkHttp worker thread, so each branch posts its view work with
        // runOnUiThread after checking that the fragment is still attached to an activity.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every branch of the callback ends the refresh, so a pull never
                            // leaves the spinner open, whatever the outcome.
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            if (getActivity() != null) {
                                ToastUtils.showToast(getActivity(), "连接失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Read on the worker thread so no network I/O happens on the UI thread.
                    final String body = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }
                                try {
                                    // Base64 decode, AES decrypt, then Gson parse; a null code or
                                    // result, or any other exception here, falls to the catch and
                                    // shows the data-error toast.
                                    String decryptedData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                    ApiResponse result = gson.fromJson(decryptedData, ApiResponse.class);

                                    // Code "0" is success: the list is replaced, not appended to,
                                    // and the empty image is shown exactly when the returned list
                                    // has no entries. Any other code keeps the old list and shows
                                    // the server's message.
                                    if (result.getCode().equals("0")) {
                                        gifts.clear();
                                        if(result.getResult().getDataList().size()>0){
                                            emptyView.setVisibility(View.GONE);

                                            gifts.addAll(result.getResult().getDataList());
                                        }else{
                                            emptyView.setVisibility(View.VISIBLE);
                                        }

                                        adapter.notifyDataSetChanged();

                                        // Broadcasts the reply's total and pending values as
                                        // strings under leftTitle and rightTitle, with the action
                                        // com.yhb.action.updatetitle, so a receiver registered for
                                        // that action can update its titles; it is sent only on
                                        // success.
                                        Intent intent = new Intent();
                                        intent.setAction("com.yhb.action.updatetitle");
                                        intent.putExtra("leftTitle", result.getResult().getTotal() + "");
                                        intent.putExtra("rightTitle", result.getResult().getPending() + "");
                                        getActivity().sendBroadcast(intent);
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), result.getMessage());
                                        }
                                    }
                                } catch (Exception e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            if (getActivity() != null) {
                                ToastUtils.showToast(getActivity(), "连接失败");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the fragment's gifts list directly, so each change to that list must be followed by
     * notifyDataSetChanged before the list view redraws.
     */
    class CouponTwoAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public CouponTwoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return gifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder kept as the view's tag, so views are looked up
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child2_layout, parent, false);
                holder = new ViewHolder();
                holder.moneyText = (TextView) convertView.findViewById(R.id.money);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.layoutTypeView = (LinearLayout) convertView.findViewById(R.id.layoutType);
                holder.minInvestText = (TextView) convertView.findViewById(R.id.qitou);
                holder.periodText = (TextView) convertView.findViewById(R.id.zhouqi);
                holder.endTimeText = (TextView) convertView.findViewById(R.id.endTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ApiResponse.ResultData.DataItem item = gifts.get(position);
            holder.endTimeText.setText("到期时间: " + item.getOverdueTime());
            holder.minInvestText.setText("指定产品可用,起投金额"+item.getRule()+"元");

            // Types 1 and 3 show a currency amount and type 2 a percentage with its period in
            // days; any other type leaves the recycled row's previous money, type and period text.
            switch (item.getType()) {
                case 1:
                    holder.typeText.setText("红包");
                    holder.periodText.setText("");
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(Double.valueOf(item.getAmount()),0));
                    break;
                case 2:
                    holder.typeText.setText("加息券");
                    holder.periodText.setText("周期：" + item.getDataNum() + "天");
                    // The rate is multiplied by 100 before formatting, e.g. an amount of 0.05 is
                    // passed as 5.0, and the formatted text then gets a percent sign.
                    holder.moneyText.setText(MoneyFormatter.formatTwoDecimals(Double.valueOf(item.getAmount()*100),1) + "%");
                    break;
                case 3:
                    holder.typeText.setText("体验金");
                    holder.periodText.setText("周期：" + item.getDataNum() + "天");
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(Double.valueOf(item.getAmount()),0));
                    break;
            }

            return convertView;
        }

        class ViewHolder {
            TextView moneyText;
            TextView typeText;
            TextView minInvestText;
            TextView periodText;
            TextView endTimeText;
            LinearLayout layoutTypeView;
        }
    }
}
