/*
 * Shows three financial-planner tiers the user can apply for, built from a signed POST whose
 * encrypted reply lists qualification text for each tier. onCreate reads the token and userId from
 * the "loginInfo" preferences and the level, money and resume extras from the launching intent,
 * then calls loadDealerTiers. Pull-to-refresh calls loadDealerTiers again. On the UI thread the
 * callback decrypts the reply, refills qualifications and items, and notifies DealerAdapter, which
 * reads items directly. The money extra is parsed only when an apply button is tapped, to compare
 * it with each tier's investment minimum before ShenQingJXActivity is opened.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.DealerItem;
import com.elriza.model.Qualification;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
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

public class DealerActivity extends PermissionActivity implements View.OnClickListener {
    //控件声明
    private RelativeLayout backButton;
    /**
     * Pull-to-refresh list. Both the success and the failure paths call onRefreshComplete, so the
     * spinner stops after every request.
     */
    private PullRefreshListView2 dealerList;
    private TextView resumeText;

    //网络请求
    private Dialog loadingDialog;

    //当前页面变量
    private String token;
    private String userId;
    /**
     * Rows rendered by DealerAdapter. They are rebuilt in place (cleared, then refilled) so the
     * adapter keeps reading the same list. The list is left empty when the server returns fewer
     * than three qualifications.
     */
    private List<DealerItem> items = new ArrayList<>();
    private DealerAdapter adapter;
    private String resume;
    /**
     * Investment total passed in as a string by the caller. It is parsed with Double.parseDouble
     * on each apply tap, not at startup.
     */
    private String money;
    /**
     * Parsed server entries in response order. Indexes 0, 1 and 2 feed the first-level,
     * second-level and star tiers.
     */
    private List<Qualification> qualifications=new ArrayList<>();
    /**
     * User's current tier from the intent, or 0 when the extra is absent. The matching row gets a
     * status equal to level (1 to 3), which DealerAdapter shows as already applied. Every other
     * row gets 5. Level 0, or any value above 3, leaves all rows at 5.
     */
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer);

        initViews();

        // Missing preferences give empty strings. These are still signed and sent; they do not
        // stop the request.
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        level=getIntent().getIntExtra("level",0);
        money = getIntent().getStringExtra("money");
        resume=getIntent().getStringExtra("resume");
        resumeText.setText(resume);

        adapter = new DealerAdapter(DealerActivity.this);
        dealerList.setAdapter(adapter);

        // Each pull re-runs the same request. Results replace the rows instead of being appended,
        // so repeated refreshes do not duplicate them.
        dealerList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDealerTiers();
            }
        });

        // Initial load. Either callback branch dismisses the loading dialog shown in initViews.
        loadDealerTiers();
    }

    //初始化控件
    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        dealerList = (PullRefreshListView2) findViewById(R.id.dealerLv);
        resumeText=(TextView)findViewById(R.id.resume);
        // The dialog is created and shown before the first request starts. It covers the initial
        // load only, because refreshes never show it again.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Posts userId, type=1, a signature and a timestamp in seconds to selectSeniority.do, then
     * hands the result to the UI thread. A new OkHttpClient is built on every call.
     */
    private void loadDealerTiers() {
        OkHttpClient client = new OkHttpClient();

        // TreeMap keeps the keys sorted for SignUtils. Only type goes into the signed map. userId
        // and token are passed to the signer separately, and the timestamp is not in this map.
        final Map<String, String> params = new TreeMap<String, String>();
        params.put("type","1");
        String sign = SignUtils.signRequest(params, userId, token);

        // The type field here repeats the value put into params. Keep the two equal so the posted
        // field matches what was signed.
        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("type","1")
                .add("sign", sign)
                .add("timestamp", System.currentTimeMillis() / 1000 + "")
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/selectSeniority.do")
                .post(requestBody)
                .build();

        // enqueue delivers callbacks on OkHttp's background thread, so all view and adapter work
        // is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (dealerList != null) {
                            dealerList.onRefreshComplete();
                        }
                        ToastUtils.showToast(DealerActivity.this, "加载失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A non-2xx status takes the else branch and shows the same failure toast as a
                // network error. The body is read here, on the background thread, because string()
                // does blocking I/O.
                if (response.isSuccessful()) {
                    final String responseData = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dealerList != null) {
                                dealerList.onRefreshComplete();
                            }
                            try {
                                // The body is Base64 text of AES ciphertext. It is decoded,
                                // decrypted, then parsed as JSON with code, message and result
                                // fields.
                                String json = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject j = new JSONObject(json);
                                String code = j.optString("code");
                                String message = j.optString("message");
                                // Only code "0" counts as success. Any other code shows the
                                // server's message as a toast.
                                if (code.equals("0")) {
                                    //获取业务请求结果
                                    JSONObject o = j.optJSONObject("result");

                                    JSONArray l = o.optJSONArray("list");
                                    // An empty list keeps the previous rows on screen and shows a
                                    // no-data toast instead of clearing them.
                                    if (l.length() > 0) {
                                        qualifications.clear();
                                        for (int i = 0; i < l.length(); i++) {
                                            JSONObject oo = l.optJSONObject(i);
                                            String zige=oo.optString("zige");
                                            String right=oo.optString("right");
                                            String type=oo.optString("type");
                                            Qualification qualification=new Qualification(zige,right,type);

                                            qualifications.add(qualification);
                                        }

                                        items.clear();
                                        // The three tier rows need entries 0 to 2. With fewer
                                        // entries, items stays empty after the clear and the list
                                        // shows nothing. Entries past index 2 are parsed but never
                                        // displayed.
                                        if(qualifications.size()>2){
                                            // Example: level 2 produces statuses 5, 2 and 5. Only
                                            // the second-tier button reads as applied and is
                                            // disabled.
                                            if(level==1){
                                                items.add(new DealerItem(1,R.mipmap.delaearred,"一级理财师",qualifications.get(0).getZige(),qualifications.get(0).getRight(),level));
                                                items.add(new DealerItem(2,R.mipmap.delaearorange,"二级理财师", qualifications.get(1).getZige(),qualifications.get(1).getRight(),5));
                                                items.add(new DealerItem(3,R.mipmap.delaearblue,"星级理财师",qualifications.get(2).getZige(),qualifications.get(2).getRight(),5));
                                            }else if(level==2){
                                                items.add(new DealerItem(1,R.mipmap.delaearred,"一级理财师",qualifications.get(0).getZige(),qualifications.get(0).getRight(),5));
                                                items.add(new DealerItem(2,R.mipmap.delaearorange,"二级理财师", qualifications.get(1).getZige(),qualifications.get(1).getRight(),level));
                                                items.add(new DealerItem(3,R.mipmap.delaearblue,"星级理财师",qualifications.get(2).getZige(),qualifications.get(2).getRight(),5));
                                            }else if (level==3){
                                                items.add(new DealerItem(1,R.mipmap.delaearred,"一级理财师",qualifications.get(0).getZige(),qualifications.get(0).getRight(),5));
                                                items.add(new DealerItem(2,R.mipmap.delaearorange,"二级理财师", qualifications.get(1).getZige(),qualifications.get(1).getRight(),5));
                                                items.add(new DealerItem(3,R.mipmap.delaearblue,"星级理财师",qualifications.get(2).getZige(),qualifications.get(2).getRight(),level));
                                            }else{
                                                items.add(new DealerItem(1,R.mipmap.delaearred,"一级理财师",qualifications.get(0).getZige(),qualifications.get(0).getRight(),5));
                                                items.add(new DealerItem(2,R.mipmap.delaearorange,"二级理财师", qualifications.get(1).getZige(),qualifications.get(1).getRight(),5));
                                                items.add(new DealerItem(3,R.mipmap.delaearblue,"星级理财师",qualifications.get(2).getZige(),qualifications.get(2).getRight(),5));
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        ToastUtils.showToast(DealerActivity.this, "暂无数据");
                                    }
                                } else {
                                    ToastUtils.showToast(DealerActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(DealerActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dealerList != null) {
                                dealerList.onRefreshComplete();
                            }
                            ToastUtils.showToast(DealerActivity.this, "加载失败");
                        }
                    });
                }
            }
        });
    }

    //理财师列表adapter
    class DealerAdapter extends BaseAdapter {

        /**
         * Non-static inner adapter, so it reads the activity's items and money fields directly
         * rather than holding its own copy.
         */
        LayoutInflater inflater;

        public DealerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, since the rows are always rebuilt as a whole.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused. The click listener below is replaced on each bind, so it
            // always captures the current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_dealer, viewGroup, false);
            }

            ImageView type = (ImageView) convertView.findViewById(R.id.type);
            TextView resume = (TextView) convertView.findViewById(R.id.resume);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            Button btShenQing=(Button) convertView.findViewById(R.id.btShenQing);
            btShenQing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Minimum investment per tier is 1,000,000 for tier 1, 100,000 for tier 2 and
                    // 50,000 for tier 3. Example: money "80000" on the tier-3 row passes (80000 ≥
                    // 50000) and opens ShenQingJXActivity. On the tier-2 row it fails and only
                    // shows a toast.
                    if(items.get(position).getLevel()==1&&(Double.parseDouble(money)<1000000)){
                        ToastUtils.showToast(DealerActivity.this,"需先投资满100万，才能申请一级理财师。");
                    }else if(items.get(position).getLevel()==2&&(Double.parseDouble(money)<100000)){
                        ToastUtils.showToast(DealerActivity.this,"需先投资满10万，才能申请二级理财师。");
                    }else if(items.get(position).getLevel()==3&&(Double.parseDouble(money)<50000)){
                        ToastUtils.showToast(DealerActivity.this,"需先投资满5万，才能申请三级理财师。");
                    }else{
                        // The application screen receives money, the tier from getLevel as "id",
                        // and that tier's zige and right text.
                        Intent i=new Intent(DealerActivity.this,ShenQingJXActivity.class);
                        i.putExtra("money",money);
                        i.putExtra("id",items.get(position).getLevel());
                        i.putExtra("zige",items.get(position).getZige());
                        i.putExtra("right",items.get(position).getRight());
                        startActivity(i);
                    }
                }
            });
            // Statuses 1 to 3 mark the user's current tier: the button reads as applied and is
            // disabled. Status 5, given to every other row, matches no case and skips the switch.
            switch (items.get(position).getStatus()) {
                case 1:
                    btShenQing.setText("已申请");
                    btShenQing.setBackgroundResource(R.drawable.regist_button_selector4);
                    btShenQing.setEnabled(false);
                    break;
                case 2:
                    btShenQing.setText("已申请");
                    btShenQing.setBackgroundResource(R.drawable.regist_button_selector4);
                    btShenQing.setEnabled(false);
                    break;
                case 3:
                    btShenQing.setText("已申请");
                    btShenQing.setBackgroundResource(R.drawable.regist_button_selector4);
                    btShenQing.setEnabled(false);
                    break;
            }

            // The icon is a drawable resource id, loaded through Glide with center cropping.
            Glide.with(DealerActivity.this).load(items.get(position).getIcon()).centerCrop().into(type);
            name.setText(items.get(position).getTitle());
            resume.setText(items.get(position).getZige());

            return convertView;
        }
    }
}
