/*
 * Lists real-time news in a pull-to-refresh list backed by newsList, fetched page by page from the
 * server. initViews binds the list, wires pull-down to reload page 1 and pull-up to fetch the next
 * page, and starts the first load. loadNews posts size and pageNo, then on the UI thread either
 * replaces or appends entries and notifies NewsAdapter, which reads newsList directly. pageNumber
 * is shared state: it is advanced before a load-more request and stepped back whenever that
 * request yields nothing usable.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.UserToken;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时动态
 */
public class NewActActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;//返回
    private PullRefreshListView2 listView;
    private NewActActivity.NewsAdapter adapter;
    private List<UserToken> newsList = new ArrayList<>();
    /**
     * pageNumber is 1-based and names the page last requested. pageSize is sent as the size field
     * on every request.
     */
    private int pageSize = 10, pageNumber = 1;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_act);

        initViews();
    }

    /**
     * 网络请求,并获取服务器数据，展示界面
     */
    private void initViews() {
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        // Shown once, before the first load, and dismissed by whichever callback ends it. Later
        // pulls rely only on the list's own refresh indicator.
        loadingDialog.show();
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        adapter = new NewsAdapter(NewActActivity.this);
        listView.setAdapter(adapter);
        // BOTH enables the pull-down and pull-up gestures handled by the listener below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // 下拉刷新、上拉加载监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh always restarts from the first page, and loadMode 0 makes a non-empty
                // result replace the list.
                pageNumber = 1;
                loadNews(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request so that it asks for the next page, and each
                // failure path below undoes it. Example: at page 2 a pull-up requests page 3; if
                // page 3 comes back empty, pageNumber returns to 2.
                pageNumber++;
                loadNews(1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NewActActivity.this,DongTaiDetailActivity.class);
                // Subtracting one maps the reported position to a newsList index, so position 1
                // reads newsList.get(0). getExpiresIn() of that entry is passed as the Id extra.
                intent.putExtra("Id", newsList.get(position - 1).getExpiresIn());
                startActivity(intent);
            }
        });
        loadNews(0);
    }

    /**
     * 服务器获取新闻
     *
     * @param loadMode 0 刷新，1 加载更多
     */
    private void loadNews(final int loadMode) {
        // A fresh client with default settings is built for every call.
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("size", String.valueOf(pageSize))
                .add("pageNo", String.valueOf(pageNumber))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"index/getRtkNews.do")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                NewActActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a load-more request raises pageNumber above 1, so stepping back
                        // lets the next pull-up retry the same page.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        if(loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            // Stops the pull indicator; each outcome below does the same so the
                            // list never stays in its refreshing state.
                            listView.onRefreshComplete();
                        }
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(NewActActivity.this,"网络连接超时");
                        }else {
                            ToastUtils.showToast(NewActActivity.this,"连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responseBody = response.body().string();
                    //上啦下拉刷新需要停止
                    NewActActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(responseBody);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // This reply is plain JSON, and success is code "0". getString
                                // throws when code or message is missing, which lands in the catch
                                // below.
                                if (code.equals("0")) {
                                    JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                                    JSONArray dataArray = jsonObjectResult.getJSONArray("dataList");//将数据转换为array格式
                                    if (dataArray.length() > 0) {
                                        // The list is cleared only when the new page has data, so
                                        // a refresh that returns nothing keeps the old entries.
                                        if (loadMode == 0) {
                                            newsList.clear();
                                        }
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            jsonObject = dataArray.getJSONObject(i);
                                            String createTime = jsonObject.getString("createTime");
                                            int newsId = jsonObject.getInt("newsID");
                                            String newsTitle = jsonObject.getString("newsTitle");
                                            UserToken userToken = new UserToken(createTime, newsId, newsTitle);
                                            newsList.add(userToken);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty first page means there is no news at all. An
                                        // empty later page means the end was passed, so pageNumber
                                        // steps back: an empty page 3 returns it to 2.
                                        if (pageNumber == 1) {
                                            ToastUtils.showToast(NewActActivity.this,"无更多实时动态");
                                        } else {
                                            pageNumber--;
                                            ToastUtils.showToast(NewActActivity.this,"没有数据了");
                                        }
                                    }
                                } else {
                                    if (pageNumber > 1) {
                                        pageNumber--;
                                    }
                                    ToastUtils.showToast(NewActActivity.this,message);
                                }
                            } catch (JSONException e) {
                                // Items parsed before a malformed entry are already in newsList
                                // (after any clear), so the adapter is notified to show them.
                                adapter.notifyDataSetChanged();
                                if (pageNumber > 1) {
                                    pageNumber--;
                                }
                                ToastUtils.showToast(NewActActivity.this,"服务器数据异常");
                            }
                        }
                    });
                } else {
                    NewActActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNumber > 1) {
                                pageNumber--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(NewActActivity.this,"连接失败");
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
                finish();
                break;
        }
    }

    /**
     * Reads newsList from the enclosing activity, so calling notifyDataSetChanged after each
     * change is what refreshes the rows.
     */
    class NewsAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public NewsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given. The two text views are looked up on
            // every call because no holder is kept.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_newact_layout, parent, false);
            }
            TextView timeText = (TextView) convertView.findViewById(R.id.date);
            TextView titleText = (TextView) convertView.findViewById(R.id.story);

            // getToken() fills the date view and getUserId() fills the title view.
            timeText.setText(newsList.get(position).getToken());
            titleText.setText(newsList.get(position).getUserId());
            return convertView;
        }
    }
}
