/*
 * Lists the receivers of one sharing record for the logged-in user and lets the user open a detail
 * screen for a receiver. onCreate reads the sharing id from the launching intent and the user id
 * and token from the "loginInfo" preferences. It then shows a loading dialog, wires up the
 * pull-to-refresh list and sends the first request; every pull repeats the same request.
 * loadSharingReceivers posts a signed form with OkHttp and decrypts the Base64 AES reply. On code
 * "0" it rebuilds the records list, which the inner adapter and the item click handler both read,
 * and all view updates are posted to the UI thread.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.Transaction;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.AesUtils;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LingQuRenActivity extends PermissionActivity implements View.OnClickListener {

    //元素声明
    private RelativeLayout backButton;
    private PullRefreshListView2 listView;
    private SharingListAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Shared by the adapter and the click handler. It is only changed on the UI thread inside the
     * response handler, so it stays in step with what the adapter last reported.
     */
    private List<Transaction> records=new ArrayList<>();
    private OkHttpClient client=new OkHttpClient();
    private String sharingId,userId,token;
    /**
     * Signing input that is reused across requests. A TreeMap keeps its keys in sorted order, and
     * each request puts the same two keys again, so old values are overwritten rather than
     * accumulating.
     */
    private Map<String,String> params=new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ling_qu_ren);
        // The extra is read as an int and turned into text for the form; when it is missing, the
        // default makes it "0".
        sharingId=String.valueOf(getIntent().getIntExtra("sharingId",0));
        // Both values default to empty strings when no login has been saved, and they go into the
        // form and the signature as they are.
        userId= getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId","");
        token= getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token","");
        //元素初始化
        initViews();

        listView=(PullRefreshListView2) findViewById(R.id.lv);
        adapter=new SharingListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadSharingReceivers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent2=new Intent(LingQuRenActivity.this,ShareShouYiActivity.class);
                // List positions are one higher than record indexes, so position - 1 is used to
                // look up the record; row 0 is not mapped to any record.
                intent2.putExtra("receiveUserId",records.get(position-1).getName());
                intent2.putExtra("userId",LingQuRenActivity.this.userId);
                intent2.putExtra("sharingId",records.get(position-1).getLevel());
                intent2.putExtra("token",LingQuRenActivity.this.token);
                int count1=records.get(position-1).getCount();
                int count2=records.get(position-1).getRank();
                // The two state fields decide whether the detail screen opens. When rank is 0 and
                // count is 0 or 1, only a toast appears; any other pair, for example count 0 with
                // rank 1 or count 2 with rank 0, starts the activity built above.
                if (count1==0&&count2==0){
                    ToastUtils.showToast(LingQuRenActivity.this,"该用户暂未使用该分享金");
                }else if(count1==0&&count2==1){
                    startActivity(intent2);
                }else if(count1==1&&count2==0){
                    ToastUtils.showToast(LingQuRenActivity.this,"该用户暂未使用该分享金");
                }else {
                    startActivity(intent2);
                }

            }
        });


        // Initial load; the loading dialog shown in initViews is dismissed when this first reply
        // or failure arrives.
        loadSharingReceivers();
    }




    /**
     * Sends the list request.
     */
    private void loadSharingReceivers() {
        // Only these two keys are in the signed map. userId and token are handed to SignUtils
        // separately, and the form's timestamp is not part of the map.
        params.put("sharingId",sharingId);
        params.put("sendUserId",userId);

        String sign=SignUtils.signRequest(params,userId,token);
        // The form carries the user id twice, as userId and sendUserId, plus the signature and the
        // current time in whole seconds: milliseconds are divided by 1000, so 12345678 becomes
        // 12345.
        FormBody body =new FormBody.Builder()
                .add("userId",userId)
                .add("sendUserId",userId)
                .add("sharingId",sharingId)
                .add("sign",sign)
                .add("timestamp",String.valueOf(System.currentTimeMillis() /1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/getSendSharing.do")
                .post(body)
                .build();
        // enqueue runs the call on OkHttp's worker threads, so both callbacks arrive off the UI
        // thread and hand their view work to runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        if (listView!=null){
                            // Ends the pull-to-refresh spinner on failure as well; otherwise the
                            // list would stay in its refreshing state.
                            listView.onRefreshComplete();
                        }
                        // Timeouts get their own message, and every other IOException falls
                        // through to the generic connection failure text.
                        if (e instanceof SocketTimeoutException){
                            ToastUtils.showToast(LingQuRenActivity.this,"网络连接超时");
                        }else {
                            ToastUtils.showToast(LingQuRenActivity.this,"连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response)throws IOException {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                // When the HTTP status is not successful, a toast is shown and records stay
                // unchanged.
                if (response.isSuccessful()){
                    // The body is read here on the worker thread because string() performs
                    // blocking I/O; only the resulting text is passed into the UI runnable.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView!=null){
                                listView.onRefreshComplete();
                            }
                            try {
                                // The reply is Base64 text of AES-encrypted JSON. If the decrypted
                                // text is not a JSON object with both code and message,
                                // JSONException is thrown and the data error toast is shown.
                                JSONObject array=new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = array.getString("code");
                                String message = array.getString("message");
                                if (code.equals("0")){
                                    JSONArray array2=array.getJSONObject("result").getJSONArray("dataList");
                                    // Records are cleared only when dataList has entries, so an
                                    // empty list leaves the previous rows on screen;
                                    // notifyDataSetChanged runs in both cases.
                                    if (array2.length()>0){
                                        records.clear();
                                        // Every entry must carry all eight fields with the
                                        // expected types. A missing field throws JSONException
                                        // partway through the loop, and notifyDataSetChanged is
                                        // then skipped.
                                        for (int i=0;i<array2.length();i++){
                                            JSONObject object=array2.getJSONObject(i);
                                            String name=object.getString("trueName");
                                            String phone=object.getString("receiveUserId");
                                            double money=object.getDouble("sharingMoney");
                                            String date=object.getString("sharingReceiveCreateTime");
                                            String recomPhone=object.getString("userName");
                                            int count=object.getInt("oldState");
                                            int rank=object.getInt("useState");
                                            // This local shadows the field of the same name only
                                            // inside the loop; the field used by later requests
                                            // keeps its value.
                                            int sharingId=object.getInt("sharingId");

                                            Transaction transaction=new Transaction(name,phone,money,date,count,recomPhone,rank,sharingId);
                                            records.add(transaction);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }else {
                                    ToastUtils.showToast(LingQuRenActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(LingQuRenActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }else {
                    // A non-2xx status reads no body, but it still ends the refresh spinner before
                    // the generic failure toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView!=null){
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(LingQuRenActivity.this,"连接失败");
                        }
                    });
                }
            }
        });
    }


    /**
     * Shows the loading dialog at once, before the list is set up and the first request is sent;
     * only the response callbacks dismiss it.
     */
    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        loadingDialog= DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }



    /**
     * Reads the activity's records list directly rather than holding its own copy. Rows are
     * indexed by position as given, unlike the click handler, which subtracts one.
     */
    class SharingListAdapter extends BaseAdapter{
        LayoutInflater inflater;

        public SharingListAdapter(Context context){
            inflater= LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder reuse: a new row is inflated and its child views are looked up once, and
            // recycled rows get their holder back from the tag.
            if (convertView==null){
                convertView=inflater.inflate(R.layout.item_yilingqu_layout2,parent,false);
                holder=new ViewHolder();

                holder.moneyText=(TextView)convertView.findViewById(R.id.money);
                holder.nameText=(TextView)convertView.findViewById(R.id.userName);
                holder.phoneText=(TextView)convertView.findViewById(R.id.phone);
                holder.dateText=(TextView)convertView.findViewById(R.id.date);

                holder.tagImage=(ImageView)convertView.findViewById(R.id.biaoQian);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder) convertView.getTag();
            }
            int count1=records.get(position).getCount();
            int count2=records.get(position).getRank();
            // Picks the badge from the same two states the click handler uses: none for 0/0, ygq
            // for 1/0, and ysy for 0/1 and every other pair. The visible branches set visibility
            // again because a recycled row may have been hidden.
            if (count1==0&&count2==0){
                holder.tagImage.setVisibility(View.GONE);
            }else if (count1==0&&count2==1){
                holder.tagImage.setImageResource(R.mipmap.ysy);
                holder.tagImage.setVisibility(View.VISIBLE);
            }else if(count1==1&&count2==0){
                holder.tagImage.setImageResource(R.mipmap.ygq);
                holder.tagImage.setVisibility(View.VISIBLE);
            }else {
                holder.tagImage.setImageResource(R.mipmap.ysy);
                holder.tagImage.setVisibility(View.VISIBLE);
            }
            holder.nameText.setText(records.get(position).getCode());
            holder.phoneText.setText(records.get(position).getMemo());
            holder.dateText.setText("领取时间:"+records.get(position).getCurrency());
            holder.moneyText.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getAmount(),0));

            return convertView;
        }
        class ViewHolder{
            TextView moneyText,nameText,phoneText,dateText;
            ImageView tagImage;
        }
    }
}
