/*
 * Shows a paged list of reward records for the logged-in user, filtered by a start date, an end
 * date and a type chosen from a popup menu, above three summary figures. Each query goes through
 * loadShareList, which posts a signed form, Base64-decodes and AES-decrypts the reply, and fills
 * the summary views and the shared shareList that ShareRecordAdapter renders. The pageNo field is
 * shared by every caller. Pull-down and the query button reset it to 1 and replace the list, while
 * pull-up increments it and appends. Failed or empty later pages step it back so the same page can
 * be requested again.
 */
package com.elriza.yhb;

import com.elriza.config.ApiConstants;
import com.elriza.model.ShareRecord2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.myview.PullRefreshListView2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuLiMingXiActivity extends PermissionActivity implements View.OnClickListener {

    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private SimpleDateFormat dateFormat;
    private RelativeLayout backLayout;
    private PullRefreshListView2 listView;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Backing list read directly by ShareRecordAdapter; it is changed only on the UI thread inside
     * loadShareList, followed by notifyDataSetChanged.
     */
    private List<ShareRecord2> shareList = new ArrayList<ShareRecord2>();
    private Dialog loadingDialog;
    private ShareRecordAdapter adapter;
    private RelativeLayout selectLayout;
    private TextView typeView;//类型
    private Button findButton;//查询
    // 类型选择弹出菜单
    private PopupWindow typePopup;
    private TextView newsTab;
    private TextView videoTab;
    private TextView matchTab;
    private TextView hongbaoTab;
    private TextView allTab;
    private String userId = "";
    private String token = "";
    private String sign;
    private LinearLayout mainLayout;
    /**
     * Page currently requested; callers set it before loadShareList, and the response handlers may
     * decrement it to undo a pull-up that brought nothing.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    private TextView registerCountView;
    private TextView investCountView;
    private TextView sumMoneyView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fu_li_ming_xi);
        // Both values come from the "loginInfo" preferences and default to empty strings when
        // absent; they are sent as userId and passed to SignUtils with every request.
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId","");
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token","");
        // This binds the views and creates the loading dialog, so it must run
        // before anything below touches startTimeView, listView or loadingDialog.
        initViews();
        // This builds the type popup and binds the three summary views, which
        // onResponse writes to.
        initTypePopup();
        // The selection callbacks use dateFormat, which is assigned further down; this works
        // because they fire only when the user picks a date, after onCreate has finished.
        startTimePicker = new TimePickerView.Builder(FuLiMingXiActivity.this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                startTimeView.setText(dateFormat.format(date));
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY)
        .build();
        endTimePicker = new TimePickerView.Builder(FuLiMingXiActivity.this, new TimePickerView.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调
                    endTimeView.setText(dateFormat.format(date));
                }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY)
        .build();
        Calendar selectedDate = Calendar.getInstance();
        // The end picker opens on today, matching the text set into endTimeView below.
        endTimePicker.setDate(selectedDate);
        // Must be created before the two setText calls below, which format the default range.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = new Date();
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(nowDate);
        // Default range covers the last week: the start is seven days before now.
        startTime.add(Calendar.WEEK_OF_YEAR, -1);
        startTimePicker.setDate(startTime);
        startTimeView.setText(dateFormat.format(startTime.getTime()));
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the current time
        // can be passed without building a Date.
        endTimeView.setText(dateFormat.format(System.currentTimeMillis()));
        adapter = new ShareRecordAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at the first page and replaces the list (isLoadMore
                // 0). The label-to-code mapping here must match the one in onClick and the labels
                // set by the popup items. Any label not listed, such as "App抢红包", falls through to
                // "5".
                pageNo = 1;
                String type = typeView.getText().toString();
                if (type.equals("全部")){
                    loadShareList("",0);
                }else if(type.equals("每日分享")){
                    loadShareList("4",0);
                }else if (type.equals("注册奖励")){
                    loadShareList("3",0);
                }else if (type.equals("首投奖励")){
                    loadShareList("2",0);
                }else {
                    loadShareList("5",0);
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page and appends (isLoadMore 1); if that page fails or
                // is empty, the handlers decrement pageNo again.
                pageNo ++;
                String type = typeView.getText().toString();
                if (type.equals("全部")){
                    loadShareList("",1);
                }else if(type.equals("每日分享")){
                    loadShareList("4",1);
                }else if (type.equals("注册奖励")){
                    loadShareList("3",1);
                }else if (type.equals("首投奖励")){
                    loadShareList("2",1);
                }else {
                    loadShareList("5",1);
                }
            }
        });
        // First load on opening: page 1 with the empty type code, the one the "全部" label maps to.
        loadShareList("",0);
    }

    /**
     * isLoadMore is 0 for a fresh load, which shows the loading dialog and clears the list on
     * data, and 1 for an append with no dialog. The date range is read from the two text views at
     * call time.
     */
    private void loadShareList(String type,final int isLoadMore) {
        if (loadingDialog != null && isLoadMore == 0){
            loadingDialog.show();
        }
        OkHttpClient httpClient = new OkHttpClient();
        // TreeMap keeps the parameters in key order for SignUtils. Only these five are in the
        // signed map: userId and token are passed separately, and the timestamp goes only into the
        // form.
        Map<String, String> paramaters = new TreeMap<String, String>();
        paramaters.put("pageNo",String.valueOf(pageNo));
        paramaters.put("size", String.valueOf(pageSize));
        // getText returns a CharSequence; String.valueOf turns it into the "yyyy-MM-dd" string
        // shown on screen.
        paramaters.put("startTime",String.valueOf(startTimeView.getText()));
        paramaters.put("endTime",String.valueOf(endTimeView.getText()));
        paramaters.put("type",type);
        sign = SignUtils.signRequest(paramaters, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("size", String.valueOf(pageSize))
                .add("pageNo",String.valueOf(pageNo))
                .add("type",type)
                .add("startTime",String.valueOf(startTimeView.getText()))
                .add("endTime",String.valueOf(endTimeView.getText()))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000L))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/getSignShareList.do")
                .post(formBody)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, so every view and list change
        // below is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes a pull-up increment so the next pull-up retries the same page.
                        // For example, pageNo 3 becomes 2, and the next pull-up requests 3 again.
                        if (pageNo > 1){
                            pageNo--;
                        }
                        if (loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                        if (listView != null){
                            listView.onRefreshComplete();
                        }
                        ToastUtils.showToast(FuLiMingXiActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()){
                    // The body is read here on the worker thread and handed to the UI runnable as
                    // a final string.
                    final String responseStr = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null){
                                listView.onRefreshComplete();
                            }
                            try {
                                // The reply text is Base64, decoded and then decrypted into JSON.
                                // A missing or mistyped field anywhere below raises JSONException,
                                // which ends in the "服务器数据异常" toast.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseStr)));
                                String code = object.getString("code");
                                String msg = object.getString("message");
                                // Only code "0" counts as success; any other code shows the
                                // server's message and rolls back the page.
                                if (code.equals("0")){
                                    JSONObject resultObj = object.getJSONObject("result");
                                    int investCount = resultObj.getInt("investCount");
                                    int registerCount = resultObj.getInt("registerCount");
                                    String sumMoney = resultObj.getString("sumMoney");
                                    // The summary figures are rewritten on every successful page,
                                    // including appended ones, so they reflect the latest reply.
                                    registerCountView.setText("注册量(人) " + registerCount);
                                    investCountView.setText("首投人数(人) " + investCount);
                                    sumMoneyView.setText("收益(元) " + MoneyFormatter.formatTwoDecimals(sumMoney,0));
                                    JSONArray dataArray = resultObj.getJSONArray("dataList");
                                    if (dataArray.length() > 0){
                                        // Clearing only on a fresh load is what makes pull-up
                                        // append to what is already shown.
                                        if (isLoadMore == 0){
                                            shareList.clear();
                                        }
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject dataObj = dataArray.getJSONObject(i);
                                            // Money is read as a double and turned into text, so a
                                            // value of 5 becomes "5.0" before the adapter formats
                                            // it.
                                            String shareMoney = String.valueOf(dataObj.getDouble("shareMoney"));
                                            String shareTime = dataObj.getString("shareTime");
                                            String type = dataObj.getString("type");
                                            String shareName = dataObj.getString("shareName");
                                            String userPhone = dataObj.getString("userPhone");
                                            ShareRecord2 list = new ShareRecord2(shareName, shareMoney, shareTime, userPhone, type);
                                            shareList.add(list);
                                        }
                                    }else{
                                        // An empty first page clears the list and reports no
                                        // records. An empty later page steps back: after a pull-up
                                        // to page 2 returns nothing, pageNo returns to 1 and the
                                        // next pull-up asks for 2 again.
                                        if (pageNo == 1){
                                            if (isLoadMore == 0){
                                                shareList.clear();
                                            }
                                            ToastUtils.showToast(FuLiMingXiActivity.this,"暂无相关记录");
                                        }else{
                                            pageNo--;
                                            ToastUtils.showToast(FuLiMingXiActivity.this,"没有数据了");
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    // The content layout is made visible on the first successful
                                    // reply and stays visible afterwards.
                                    mainLayout.setVisibility(View.VISIBLE);
                                }else{
                                    if (pageNo > 1){
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(FuLiMingXiActivity.this,msg);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1){
                                    pageNo--;
                                }
                                ToastUtils.showToast(FuLiMingXiActivity.this,"服务器数据异常");
                            }

                        }
                    });
                } else {
                    // Non-2xx HTTP status: the refresh indicator is stopped and the page is rolled
                    // back, as in onFailure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1){
                                pageNo--;
                            }
                            if (listView != null){
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(FuLiMingXiActivity.this,"服务器数据异常");
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        // Created first so loadShareList, called at the end of onCreate, can show it.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        backLayout = (RelativeLayout) this.findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) this.findViewById(R.id.lv);
        startTimeView = (TextView) this.findViewById(R.id.startTime);
        startTimeView.setOnClickListener(this);
        endTimeView = (TextView) this.findViewById(R.id.endTime);
        endTimeView.setOnClickListener(this);
        selectLayout = (RelativeLayout) this.findViewById(R.id.select);
        selectLayout.setOnClickListener(this);
        typeView = (TextView) this.findViewById(R.id.type);
        typeView.setOnClickListener(this);
        findButton = (Button) this.findViewById(R.id.find);
        findButton.setOnClickListener(this);
        mainLayout = (LinearLayout)this.findViewById(R.id.mainLayout);
    }

    /**
     * Handles the activity's own views and the five popup items, because initTypePopup registers
     * this activity as their click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.select:
                // Tapping either the surrounding layout or the type label opens the same menu,
                // anchored below selectLayout.
                typePopup.showAsDropDown(selectLayout);
                break;
            case R.id.type:
                typePopup.showAsDropDown(selectLayout);
                break;
            case R.id.startTime:
                startTimePicker.show();
                break;
            case R.id.endTime:
                endTimePicker.show();
                break;
            case R.id.find:
                // The query button starts again from page 1 and replaces the list, using the same
                // label-to-code mapping as pull-down.
                pageNo = 1;
                String type = typeView.getText().toString();
                if (type.equals("全部")){
                    loadShareList("",0);
                }else if(type.equals("每日分享")){
                    loadShareList("4",0);
                }else if (type.equals("注册奖励")){
                    loadShareList("3",0);
                }else if (type.equals("首投奖励")){
                    loadShareList("2",0);
                }else {
                    loadShareList("5",0);
                }
                break;
            case R.id.tv_news:
                // Choosing a menu item only changes the label and closes the popup; no request is
                // sent until the query button or a pull-down.
                typePopup.dismiss();
                typeView.setText("每日分享");
                break;
            case R.id.tv_video:
                typePopup.dismiss();
                typeView.setText("注册奖励");
                break;
            case R.id.tv_match:
                typePopup.dismiss();
                typeView.setText("首投奖励");
                break;
            case R.id.tv_hongbao:
                typePopup.dismiss();
                typeView.setText("App抢红包");
                break;
            case R.id.all:
                typePopup.dismiss();
                typeView.setText("全部");
                break;
        }
    }

    /**
     * Static, so it is shared by every instance of this activity. Each initTypePopup call adds
     * five views, and onDestroy empties it.
     */
    static List<TextView> tabViews = new ArrayList<TextView>();

    @Override
    protected void onDestroy() {
        tabViews.clear();
        super.onDestroy();
    }

    private void initTypePopup() {
        // 类型选择菜单弹出框
        DisplayMetrics dm = new DisplayMetrics();// 屏幕的高宽
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        View bottomMenu = LayoutInflater.from(this).inflate(R.layout.pop_type_layout, null);
        // The popup is a third of the screen width minus 16.9dp converted to pixels. On a 1080 px
        // screen where dip2px returns 51, it is 360 − 51 = 309 px wide. The last argument makes it
        // focusable.
        typePopup = new PopupWindow(bottomMenu, screenWidth/3 - DialogUtil.dip2px(this, 16.9f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = typePopup.getContentView();
        newsTab = (TextView) view.findViewById(R.id.tv_news);
        videoTab = (TextView) view.findViewById(R.id.tv_video);
        matchTab = (TextView) view.findViewById(R.id.tv_match);
        hongbaoTab = (TextView) view.findViewById(R.id.tv_hongbao);
        allTab = (TextView) view.findViewById(R.id.all);
        newsTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        matchTab.setOnClickListener(this);
        hongbaoTab.setOnClickListener(this);
        tabViews.add(newsTab);
        tabViews.add(videoTab);
        tabViews.add(matchTab);
        tabViews.add(allTab);
        tabViews.add(hongbaoTab);
        // A background drawable is set, which older Android versions need before an outside touch
        // dismisses the popup.
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        // The summary views live in the activity layout, not the popup, and must be bound before
        // the first response arrives.
        registerCountView = (TextView) this.findViewById(R.id.investCount);
        investCountView = (TextView) this.findViewById(R.id.registerCount);
        sumMoneyView = (TextView) this.findViewById(R.id.sumMoney);

    }

    /**
     * Inner class, so it reads the activity's shareList directly; its row count and rows always
     * reflect that list's current contents.
     */
    class ShareRecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public  ShareRecordAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return shareList.size();
        }

        @Override
        public Object getItem(int position) {
            return shareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when offered and only inflated when none is available. The
            // three text views are looked up again on every call.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_fuli_layout, parent, false);
            }

            TextView state = (TextView)convertView.findViewById(R.id.state);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView date = (TextView)convertView.findViewById(R.id.date);
            state.setText(shareList.get(position).getState());
            // An empty money string is replaced with "0" before formatting, so formatTwoDecimals
            // never receives "".
            money.setText(MoneyFormatter.formatTwoDecimals(shareList.get(position).getMoney().equals("")?"0":shareList.get(position).getMoney(),1));
            date.setText(shareList.get(position).getDate());
            return convertView;
        }
    }
}
