/*
 * Shows a pull-to-refresh list of gifts fetched from the server with a states value of 3, for the
 * user id passed in the fragment arguments. onCreateView reads that id and the saved login token,
 * then initViews attaches the adapter and starts the first load. loadGifts posts a signed form
 * request, and its callback decrypts and parses the reply on the UI thread, replaces the shared
 * gifts list and notifies CouponThreeAdapter, which renders each entry by its type. A pull gesture
 * repeats the load, and so does a resume while the list is not empty.
 */
package com.elriza.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ApiResponse;
import com.elriza.model.Statement;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CouponThreeFragment extends CommonBase {
    public static final String USER_ID = "userId";
    private PullRefreshListView2 listView;
    private CouponThreeAdapter adapter;
    private String userId;
    private String token;
    private List<Statement> statements = new ArrayList<>();
    /**
     * Backing list for the adapter, which reads it directly; it is cleared and refilled only on
     * the UI thread, in the response callback or in onResume.
     */
    private List<ApiResponse.ResultData.DataItem> gifts = new ArrayList<>();
    private Gson gson = new Gson();
    private ImageView emptyView;

    /**
     * Stores the user id in the fragment arguments, which the system keeps when it recreates the
     * fragment.
     */
    public static CouponThreeFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        CouponThreeFragment fragment = new CouponThreeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_three, container, false);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        // Falls back to an empty id when the argument is missing; the token is read from the
        // loginInfo preferences and is empty if none is stored.
        userId = getArguments().getString(USER_ID, "");
        token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        listView = (PullRefreshListView2) view.findViewById(R.id.lv);
        adapter = new CouponThreeAdapter(getActivity());
        listView.setAdapter(adapter);

        loadGifts();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGifts();
                // The spinner is dismissed one second after the pull on a fixed timer, not when
                // the reply arrives, so it can close before or after the list updates.
                finishRefreshDelayed();
            }
        });
    }

    private void finishRefreshDelayed() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // drop the saved support-fragment state entry
            savedInstanceState.remove("Android:support:fragments");
        }
    }

    /**
     * Only states goes into the signed map, which is a TreeMap so SignUtils receives the keys in
     * sorted order; userId, sign and timestamp are added to the form as plain fields. A new
     * OkHttpClient is built on every call.
     */
    private void loadGifts() {
        OkHttpClient client = new OkHttpClient();
        int states = 3;

        Map<String, String> params = new TreeMap<>();
        params.put("states", String.valueOf(states));
        String sign = SignUtils.signRequest(params, userId, token);

        // The timestamp is in whole seconds, e.g. 1700000123456 ms is sent as 1700000123.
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

        // Both callbacks arrive on an OkHttp worker thread, so every view or toast change is
        // posted with runOnUiThread, and getActivity is checked again because the fragment may
        // have been detached meanwhile.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                    // The body is read here, on the worker thread, so the network read never runs
                    // on the UI thread; only the finished string is handed over.
                    final String body = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The reply is Base64 text wrapping AES-encrypted JSON:
                                    // decode, decrypt, then parse into ApiResponse. Any failure on
                                    // this path, including a null code or result, lands in the
                                    // catch and shows the data-error toast.
                                    String decryptedData = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                    ApiResponse result = gson.fromJson(decryptedData, ApiResponse.class);

                                    // Code "0" is the success value; the list is replaced rather
                                    // than appended to, so repeated loads never duplicate entries.
                                    // Any other code shows the server's message and leaves the
                                    // current list in place.
                                    if (result.getCode().equals("0")) {
                                        gifts.clear();
                                        gifts.addAll(result.getResult().getDataList());
                                        adapter.notifyDataSetChanged();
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
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads only when something is already in the list: on the first resume the request started
     * in initViews has normally not returned yet, so no second request goes out. On later resumes
     * the old entries are cleared and redrawn before the new reply arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gifts.size() != 0) {
            gifts.clear();
            adapter.notifyDataSetChanged();
            loadGifts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class CouponThreeAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public CouponThreeAdapter(Context context) {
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
         * Recycled rows reuse a ViewHolder stored as the view's tag, so findViewById runs only
         * when a row is first inflated; the tag image is then hidden on every row.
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
                holder.tagImage = (ImageView) convertView.findViewById(R.id.tag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tagImage.setVisibility(View.GONE);

            ApiResponse.ResultData.DataItem item = gifts.get(position);
            holder.endTimeText.setText("到期时间: " + item.getOverdueTime());
            holder.minInvestText.setText("指定产品可用,起投金额"+item.getRule()+"元");

            // Types 1 and 3 show the amount as a currency figure; type 2 shows it as a percentage
            // with its period in days. A type outside 1 to 3 sets none of the money, type or
            // period fields, so a recycled row keeps the text it last showed.
            switch (item.getType()) {
                case 1:
                    holder.typeText.setText("红包");
                    holder.periodText.setText("");
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(Double.valueOf(item.getAmount()),0));
                    break;
                case 2:
                    holder.typeText.setText("加息券");
                    holder.periodText.setText("周期：" + item.getDataNum() + "天");
                    // The formatted amount is parsed back to a double, multiplied by 10000,
                    // rounded and divided by 100.0: a formatted value of 0.0525 gives 525 and
                    // prints as 5.25%.
                    holder.moneyText.setText(Math.round(Double.valueOf(MoneyFormatter.formatTwoDecimals(Double.valueOf(item.getAmount()),0)) * 10000) / 100.0 + "%");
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
            ImageView tagImage;
        }
    }
}
