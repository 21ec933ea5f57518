/*
 * Lists the logged-in user's profit-share records page by page, optionally filtered to one day.
 * Each load posts a signed, paged request with the date filter taken from dateText, decrypts the
 * reply, and replaces or extends records, which FenRunAdapter renders. pageNo is shared state:
 * pull-down and search reset it to 1, and pull-up advances it before the request. Each failure,
 * and an empty page past the first, steps it back so the next pull-up asks for the same page
 * again. The mode argument tells a fresh load (0, shows the dialog and replaces the list) from a
 * pull-up append (1).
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProfitRecord;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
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

public class FenRunDetailActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private TextView dateText, areaText;
    private Button searchButton;
    /**
     * The picker only writes the chosen day into dateText. The list reloads on search or on a
     * pull, not on selection.
     */
    private TimePickerView timePicker;
    private SimpleDateFormat dateFormat;
    private PullRefreshListView2 listView;
    private FenRunAdapter adapter;
    private String userId = "", token = "";
    /**
     * Backing list for the adapter. It is changed only inside runOnUiThread blocks, each followed
     * by notifyDataSetChanged.
     */
    private List<ProfitRecord> records = new ArrayList<>();
    /**
     * 1-based number of the page most recently requested.
     */
    private int pageNo = 1;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fen_run_detail);

        initViews();

        // 获取用户信息
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");

        // 日期格式，默认显示全部
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The label "全部" is a marker. loadProfitList turns it into an empty addTime before
        // sending.
        dateText.setText("全部");

        // 日历选择器
        timePicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                dateText.setText(dateFormat.format(date));
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY).build();
        // The picker opens on today's date.
        timePicker.setDate(Calendar.getInstance());

        // 数据显示列表
        adapter = new FenRunAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables pull-down to refresh and pull-up to load more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh starts again from page 1, and mode 0 replaces the list.
                pageNo = 1;
                loadProfitList(0, dateText.getText().toString());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request. The failure paths in loadProfitList
                // step it back.
                pageNo++;
                loadProfitList(1, dateText.getText().toString());
            }
        });
        // First load, using the "全部" marker, so no date is sent.
        loadProfitList(0, dateText.getText().toString());
    }

    private void initViews() {
        // 初始化控件
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        dateText = (TextView) findViewById(R.id.date);
        dateText.setOnClickListener(this);
        areaText = (TextView) findViewById(R.id.txt_jjdq);
        areaText.setOnClickListener(this);
        searchButton = (Button) findViewById(R.id.search);
        searchButton.setOnClickListener(this);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
    }

    /**
     * mode 0 shows the dialog and clears records when data arrives. mode 1 keeps existing rows and
     * appends. date is the dateText label, and pageNo is read from the field rather than passed
     * in.
     */
    private void loadProfitList(final int mode, String date) {
        // Pull-up loads skip the dialog and rely on the list's own refresh indicator.
        if (loadingDialog != null && mode == 0) {
            loadingDialog.show();
        }
        // 请求到后台数据
        OkHttpClient httpClient = new OkHttpClient();
        if (date.equals("全部")) {
            date = "";
        }
        // 构建请求参数
        Map<String, String> params = new TreeMap<>();
        // The map and the form below carry the same Size, pageNo and addTime values. Changing one
        // without the other makes the sign cover values other than those sent. userId is passed to
        // signRequest separately and is not put in the map.
        params.put("Size", "20");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("addTime", date);
        String sign = SignUtils.signRequest(params, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("Size", "20")
                .add("pageNo", String.valueOf(pageNo))
                .add("addTime", date)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/profitList.do")
                .post(formBody)
                .build();
        Call call = httpClient.newCall(request);
        // Callbacks run on an OkHttp worker thread, so list and view changes are posted with
        // runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes a pull-up's increment so a retry asks for the same page. Page 1
                        // is never stepped below 1.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        // A timeout gets its own message, and any other IOException gets the
                        // generic one.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(FenRunDetailActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(FenRunDetailActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed here for every HTTP reply, successful or not.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // 请求到后台数据
                if (response.isSuccessful()) {
                    // Read on the worker thread, because string() does I/O and the body can be
                    // consumed only once.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The refresh indicator is stopped before parsing, so it also stops
                            // when the reply turns out to be malformed.
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                JSONObject jsonRoot = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String message = jsonRoot.getString("message");
                                // The string code "0" marks success. message is read first so a
                                // failure can show it.
                                if (jsonRoot.getString("code").equals("0")) {
                                    // 有返回值
                                    JSONObject object = jsonRoot.getJSONObject("result");
                                    JSONArray array = object.getJSONArray("dataList");
                                    if (array.length() > 0) {
                                        // Records are cleared only once non-empty data has
                                        // arrived, so a fresh load that returns rows replaces the
                                        // old list. An empty reply to a fresh load is handled in
                                        // the branch below.
                                        if (mode == 0) {
                                            // 首次加载应该清楚之前的缓存
                                            records.clear();
                                        }
                                        // Rows are appended in the order the server returns them.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject itemObject = array.getJSONObject(i);
                                            String userName = itemObject.getString("userName_give");
                                            String addTime = itemObject.getString("addTime");
                                            // A missing field throws JSONException mid-loop. Rows
                                            // added before it remain, and the catch still
                                            // refreshes the adapter.
                                            double profitMoney = itemObject.getDouble("profitMoney");
                                            // 创建对象 存进数组
                                            ProfitRecord record = new ProfitRecord(userName, profitMoney, addTime);
                                            records.add(record);
                                        }
                                    } else {
                                        // 当数据等于0的时候，数据列表清零
                                        if (pageNo == 1) {
                                            // An empty first page on a fresh load empties the list
                                            // and shows "no profit" instead of keeping stale rows.
                                            if (mode == 0) {
                                                records.clear();
                                            }
                                            ToastUtils.showToast(FenRunDetailActivity.this, "暂无分润收益");
                                        } else {
                                            // An empty later page means the end was reached. For
                                            // example, a pull-up moves pageNo from 2 to 3, page 3
                                            // comes back empty, and pageNo returns to 2, so
                                            // another pull-up tries page 3 again.
                                            pageNo--;
                                            ToastUtils.showToast(FenRunDetailActivity.this, "没有数据了");
                                        }
                                    }
                                    // Runs for both the data and the empty-page cases, so clears
                                    // and appends both reach the screen.
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // 请求失败
                                    if (pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(FenRunDetailActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                adapter.notifyDataSetChanged();
                                ToastUtils.showToast(FenRunDetailActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // The body is never read on this path, so the response is closed explicitly.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                pageNo--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(FenRunDetailActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.date:
                // 弹出时间选择器
                timePicker.show();
                break;
            case R.id.txt_jjdq:
                // Opens ZiShangHuOutActivity without passing any extras.
                startActivity(new Intent(this, ZiShangHuOutActivity.class));
                break;
            case R.id.search:
                // 新的查询从第一页开始
                pageNo = 1;
                // Uses whatever dateText shows, either a picked day in yyyy-MM-dd or the "全部"
                // marker.
                loadProfitList(0, dateText.getText().toString());
                break;
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing activity's records list directly instead
     * of holding its own copy.
     */
    class FenRunAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FenRunAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, because records have no ID field here.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused, and only a new row inflates the layout. Every field is set
            // below, so a reused row shows no stale text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_frd, viewGroup, false);
            }
            TextView shangHu = (TextView) convertView.findViewById(R.id.shanghu);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            shangHu.setText(records.get(i).getUserName());
            // Keeps only the part of addTime before the first space, such as the day from a "day
            // time" string. With no space, the whole string is shown.
            time.setText(records.get(i).getAddTime().split(" ")[0]);
            // The amount goes through MoneyFormatter.formatTwoDecimals with a second argument of
            // 1.
            money.setText(MoneyFormatter.formatTwoDecimals(records.get(i).getProfitMoney(), 1));
            return convertView;
        }
    }

}
