/*
 * Shows the logged-in user's coupons in a pull-to-refresh list and opens a detail screen for the
 * one tapped. loadCoupons runs on every resume and every pull. It posts a signed form request,
 * then on the UI thread decodes and decrypts the reply, parses it with Gson and replaces the
 * contents of the shared coupons list. Both the adapter and the click handler read that one list,
 * and it is only changed on the UI thread. A successful load also broadcasts left and right title
 * strings for the hosting screen. onCreateView must run before loadCoupons because it sets the
 * token, the user id and the views that the callbacks use.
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
import com.elriza.yhb.LiQuanShiYongActivity;
import com.elriza.yhb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads with no paging: each load replaces the whole list with the server's current coupons.
 */
public class CouponListFragment extends CommonBase {
    private ImageView emptyView;
    private PullRefreshListView2 listView;
    /**
     * Backing list for both the adapter and the click handler. It is cleared and refilled in
     * place, so the adapter never needs a new reference.
     */
    private List<ApiResponse.ResultData.DataItem> coupons = new ArrayList<>();
    private CouponAdapter adapter;
    private String token;
    private String userId;
    private Gson gson = new Gson();

    /**
     * Key under which newInstance stores the user id in the arguments. onCreateView takes the user
     * id from preferences, not from this argument.
     */
    public static final String userIdKey = "userId";

    /**
     * Builds the fragment with the given user id placed in its arguments bundle.
     */
    public static CouponListFragment newInstance(String usId){
        Bundle args = new Bundle();
        args.putString(userIdKey, usId);
        CouponListFragment fragment = new CouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // drop the saved fragment state so fragments are not restored from it
        if (outState != null) {
            outState.remove("Android:support:fragments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_one, container, false);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        // With no stored login these default to empty strings, and those empty values are still
        // signed and sent.
        token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token","");
        userId = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");

        listView = (PullRefreshListView2) view.findViewById(R.id.lv);
        adapter = new CouponAdapter(getContext());
        listView.setAdapter(adapter);
        // A pull runs the same full reload as onResume.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCoupons();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // positions include the pull-to-refresh header row
                Intent it = new Intent(getActivity(), LiQuanShiYongActivity.class);
                // Tapping the first coupon reports position 1 and so reads coupons.get(0).
                it.putExtra("id", coupons.get(position-1).getId());
                it.putExtra("userId", userId);
                it.putExtra("sendId", coupons.get(position-1).getSendId());
                it.putExtra("actName", coupons.get(position-1).getActName());
                it.putExtra("source", coupons.get(position-1).getSource());
                it.putExtra("type", coupons.get(position-1).getType());
                it.putExtra("rule", coupons.get(position-1).getRule());
                // The type decides which extras are added. Type 1 always sends day as an int and
                // sends time as an empty string.
                if(coupons.get(position-1).getType()==1){
                    //红包
                    String day = coupons.get(position-1).getDay();
                    // A null or empty day becomes "0" and then 0, while "30" becomes 30. A
                    // non-numeric day throws NumberFormatException here.
                    it.putExtra("day",Integer.valueOf(day == null || day.equals("")?"0":day));
                    it.putExtra("time", "");
                    it.putExtra("actMon", coupons.get(position-1).getActMon());

                    startActivity(it);
                }else if(coupons.get(position-1).getType()==2){
                    //加息券
                    if(coupons.get(position-1).getDay()!=null&& !coupons.get(position-1).getDay().equals("")){
                        // For type 2, the day extra is added only when the value is non-empty, so
                        // the receiver may find no day at all.
                        it.putExtra("day", Integer.valueOf(coupons.get(position-1).getDay()));
                    }
                    it.putExtra("actMon", coupons.get(position-1).getActMon());
                    it.putExtra("time", coupons.get(position-1).getTime());

                    startActivity(it);
                }else{
                    // Every type other than 1 and 2 ends up here. It adds exeRate as a double, but
                    // only when the server sent one.
                    it.putExtra("actMon", coupons.get(position-1).getActMon());
                    if(coupons.get(position-1).getExeRate()!=null&& !coupons.get(position-1).getExeRate().equals("")){
                        it.putExtra("exeRate",Double.valueOf(coupons.get(position-1).getExeRate()));
                    }
                    if(coupons.get(position-1).getDay()!=null && !coupons.get(position-1).getDay().equals("")){
                        it.putExtra("day",Integer.valueOf(coupons.get(position-1).getDay()));
                    }
                    it.putExtra("time", coupons.get(position-1).getTime());

                    startActivity(it);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here also refreshes the list after the user comes back from the detail screen.
        loadCoupons();
    }

    private void loadCoupons(){
        // A new client is built for every load.
        OkHttpClient httpClient = new OkHttpClient();
        // A TreeMap hands its keys to SignUtils in sorted order. Only "states" goes into the
        // signature, with userId and token passed separately; the timestamp field is sent but not
        // signed.
        Map<String, String> params = new TreeMap<>();
        params.put("states", "0");
        String sign = SignUtils.signRequest(params, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("states", "0")
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getAllGifts.do")
                .post(formBody).build();

        // OkHttp calls back on a background thread. Each UI change is therefore posted with
        // runOnUiThread and guarded by getActivity() != null, because the fragment may have been
        // detached in the meantime.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    // The body is read on the background thread, before posting. string() consumes
                    // the body and closes it.
                    final String result = response.body().string();
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listView!=null){
                                    // The refresh spinner is stopped before parsing, so it stops
                                    // even if parsing fails.
                                    listView.onRefreshComplete();
                                }
                                try{
                                    // The reply text is Base64-decoded, then AES-decrypted, then
                                    // mapped by Gson. An exception anywhere in that chain, or in
                                    // the field reads below, falls to the catch.
                                    ApiResponse response = gson.fromJson(
                                            AesUtils.decrypt(AesUtils.decodeBase64(result)),
                                            ApiResponse.class
                                            );
                                    // Only code "0" counts as success. Any other code shows the
                                    // server's message and leaves the list unchanged.
                                    if(response.getCode().equals("0")){
                                        // Clearing first makes the load replace the list rather
                                        // than append to it. An empty result leaves the list empty
                                        // and shows emptyView.
                                        coupons.clear();
                                        if(response.getResult().getList().size() > 0){
                                            emptyView.setVisibility(View.GONE);
                                            coupons.addAll(response.getResult().getList());
                                        }else{
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                        adapter.notifyDataSetChanged();
                                        Intent it = new Intent();
                                        it.setAction("com.yhb.action.updatetitle");
                                        // Appending "" turns a null title into the text "null"
                                        // rather than a null extra.
                                        it.putExtra("leftTitle", response.getResult().getLeftTitle()+"");
                                        it.putExtra("rightTitle", response.getResult().getRightTitle()+"");
                                        getActivity().sendBroadcast(it);
                                    }else {
                                        if(getActivity()!=null){
                                            ToastUtils.show(getActivity(), response.getMessage());
                                        }
                                    }
                                }catch(Exception e){
                                    if(getActivity()!=null){
                                        ToastUtils.show(getContext(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                }else{
                    // The body is never read on this path, so it is closed here. An HTTP error
                    // only stops the spinner and shows no message.
                    response.close();
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listView!=null){
                                    listView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the outer coupons list directly, so notifyDataSetChanged is enough after that list
     * changes.
     */
    class CouponAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public CouponAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the view references cached in its tag, which avoids repeated
            // findViewById calls.
            CouponViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child_layout, parent, false);
                holder = new CouponViewHolder();
                holder.amountText = (TextView) convertView.findViewById(R.id.money);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.layoutType);
                holder.extraText = (TextView) convertView.findViewById(R.id.qitou);
                holder.periodText = (TextView) convertView.findViewById(R.id.zhouqi);
                holder.endTimeText = (TextView) convertView.findViewById(R.id.endTime);

                convertView.setTag(holder);
            } else {
                holder = (CouponViewHolder) convertView.getTag();
            }

            ApiResponse.ResultData.DataItem coupon = coupons.get(position);
            holder.endTimeText.setText("到期时间: "+coupon.getTime());
            holder.extraText.setText("指定产品可用,起投金额" + coupon.getRule() + "元");
            switch (coupon.getType()){
                case 1:
                    //红包
                    holder.typeText.setText("红包");
                    holder.periodText.setText("");
                    holder.typeLayout.setBackgroundResource(R.mipmap.hb_coup);
                    holder.amountText.setText("¥"+MoneyFormatter.formatTwoDecimals(coupon.getActMon(), 0)+"");
                    break;
                case 2:
                    //加息券
                    holder.typeText.setText("加息券");
                    holder.periodText.setText("周期："+coupon.getDay()+"天");
                    holder.typeLayout.setBackgroundResource(R.mipmap.jxq_coup);
                    // For this type actMon is a rate and is shown as a percentage: 0.05 becomes 5
                    // before formatting, and "%" is appended.
                    holder.amountText.setText(MoneyFormatter.formatTwoDecimals(coupon.getActMon()*100, 1)+"%");
                    break;
                case 3:
                    //体验金
                    holder.typeText.setText("体验金");
                    holder.periodText.setText("周期："+coupon.getDay()+"天");
                    holder.typeLayout.setBackgroundResource(R.mipmap.tyj_coup);
                    holder.amountText.setText("¥"+MoneyFormatter.formatTwoDecimals(coupon.getActMon(), 0)+"");
                    break;
            }

            return convertView;
        }

        /**
         * Caches the child views of one row layout, stored in the row's tag.
         */
        class CouponViewHolder {
            TextView amountText,typeText,extraText,periodText,endTimeText;
            LinearLayout typeLayout;
        }
    }
}
