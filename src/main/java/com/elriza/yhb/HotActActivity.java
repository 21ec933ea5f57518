/*
 * Shows a paged list of hot activities fetched with a GET request, with pull-down to reload and
 * pull-up to load the next page. The shared pageNo is advanced before each request and stepped
 * back whenever a page fails or comes back empty, so the next pull asks for the same page again.
 * Parsed rows go into actList, which the inner adapter reads directly. Tapping a row opens
 * OfficialWebActivity with that row's link and share fields.
 */
package com.elriza.yhb;

import okhttp3.Call;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.http.ResponseCallback;
import com.elriza.model.HotActInfo;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门活动页面
 */

public class HotActActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private PullRefreshListView2 listView;
    private HotActAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Page index sent as "pageNo", starting at 1. The refresh listener sets or raises it before
     * calling loadActivities, and the callbacks lower it again on failure, but never below 1.
     */
    private int pageNo = 1;
    /**
     * Rows backing the adapter. They are only changed inside runOnUiThread blocks, and the list is
     * cleared only when a mode 0 load returns data.
     */
    private List<HotActInfo> actList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_act);
        initViews();

        adapter = new HotActAdapter(this);
        listView.setAdapter(adapter);
        // BOTH enables the two gestures below: pull-down resets to the first page and pull-up
        // loads the following one.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Back to the first page with mode 0, so the returned rows replace the current
                // list instead of being added to it.
                pageNo = 1;
                loadActivities(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request. If that page fails or is empty, the
                // callback undoes the increment.
                pageNo++;
                loadActivities(1);
            }
        });

        // Initial load. The loading dialog shown in initViews is dismissed by this request's
        // callback.
        loadActivities(0);
    }

    /**
     * Requests one page of 20 items. Mode 0 replaces actList when data arrives, and any other
     * value appends to it. All UI updates and pageNo changes happen on the main thread through
     * runOnUiThread, because OkHttp invokes the callback on a background thread.
     */
    private void loadActivities(final int mode) {
        // 使用OkHttp请求
        OkHttpClient client = new OkHttpClient();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("size", "20");
        params.put("pageNo", String.valueOf(pageNo));
        
        String url = UrlBuilder.buildUrl(params, "index/getActivities.do");

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        client.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undo the pull-up increment so a retry requests the same page; page 1 is
                        // left as is.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            // Ends the pull indicator. It is also called on every other outcome,
                            // so the list never stays in the refreshing state.
                            listView.onRefreshComplete();
                        }
                        ToastUtils.showToast(HotActActivity.this, "加载失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed for any response, including non-2xx ones, before the body is examined.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read here on the background thread, and only the resulting
                    // string is passed to the UI thread.
                    final String body = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");

                                // Only code "0" is treated as success. Any other code rolls back
                                // the page and shows the server's message text.
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    JSONArray json_dataList = result.getJSONArray("dataList");
                                    // An empty dataList on page 1 means nothing exists. On a later
                                    // page it means the end was reached, e.g. pulling up from page
                                    // 2 to 3 with no rows sets pageNo back to 2.
                                    if (json_dataList.length() > 0) {
                                        // Clearing waits until data is present, so a refresh that
                                        // returns nothing keeps the rows already shown.
                                        if (mode == 0) {
                                            actList.clear();
                                        }

                                        for (int i = 0; i < json_dataList.length(); i++) {
                                            // optString yields an empty string for missing keys. A
                                            // non-object element makes getJSONObject throw, which
                                            // lands in the catch below.
                                            JSONObject item = json_dataList.getJSONObject(i);
                                            String img = item.optString("img");
                                            String startTime = item.optString("startTime");
                                            String state = item.optString("state");
                                            String title = item.optString("title");
                                            String url = item.optString("url");
                                            String shareImg = item.optString("shareImg");
                                            String shareName = item.optString("shareName");
                                            String subTitle = item.optString("subTitle");

                                            HotActInfo actInfo = new HotActInfo(img, startTime, state, title, url, shareImg, shareName, subTitle);
                                            actList.add(actInfo);
                                        }
                                        // Notify once after the whole page has been added.
                                        adapter.notifyDataSetChanged();
                                    } else if (pageNo == 1) {
                                        ToastUtils.showToast(HotActActivity.this, "暂无热门活动");
                                    } else {
                                        pageNo--;
                                        ToastUtils.showToast(HotActActivity.this, "没有数据了");
                                    }
                                } else {
                                    if (pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(HotActActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ToastUtils.showToast(HotActActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                pageNo--;
                            }
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(HotActActivity.this, "加载失败");
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        listView = (PullRefreshListView2) findViewById(R.id.lv);

        // Created non-cancelable and shown right away, so the screen is blocked until the first
        // load's callback dismisses it.
        loadingDialog = DialogUtil.createDialog(this, "加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void onClick(View childView) {
        switch (childView.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Reads actList from the enclosing activity rather than keeping its own copy, so
     * notifyDataSetChanged is enough to refresh it.
     */
    class HotActAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public HotActAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return actList.size();
        }

        @Override
        public Object getItem(int position) {
            return actList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row view is inflated only when none is recycled. Its child lookups are cached in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hotact, parent, false);
                holder = new ViewHolder();
                holder.dateView = convertView.findViewById(R.id.date);
                holder.stateView = convertView.findViewById(R.id.state);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.imageView = convertView.findViewById(R.id.iamge);
                holder.bgLayout = convertView.findViewById(R.id.beijing);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows the part of startTime before the first space, e.g. "A B" displays "A". A value
            // without spaces is shown whole.
            holder.dateView.setText(actList.get(position).getStartTime().split(" ")[0]);
            holder.titleView.setText(actList.get(position).getTitle());
            ImageLoader.loadImageFull(context, actList.get(position).getImg(), holder.imageView);
            // State "0" shows the in-progress label on the textview_shape9 background. Any other
            // state, including an empty one, shows the ended label on textview_shape10.
            if (actList.get(position).getState().equals("0")) {
                holder.stateView.setText("活动进行中");
                holder.bgLayout.setBackgroundResource(R.drawable.textview_shape9);
            } else {
                holder.stateView.setText("活动已结束");
                holder.bgLayout.setBackgroundResource(R.drawable.textview_shape10);
            }

            // Copied into finals so the click listener below can use this row's values.
            final String url = actList.get(position).getUrl();
            final String shareName = actList.get(position).getShareName();
            final String shareImg = actList.get(position).getShareImg();
            final String subTitle = actList.get(position).getSubTitle();

            // The listener is replaced on every bind, so a recycled row opens the item it
            // currently displays.
            holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, OfficialWebActivity.class);
                    // Passes a type of 3 together with the row's page link and share data.
                    intent.putExtra("type", 3);
                    intent.putExtra("url", url);
                    intent.putExtra("shareImg", shareImg);
                    intent.putExtra("shareName", shareName);
                    intent.putExtra("subTitle", subTitle);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView dateView;
            TextView stateView;
            TextView titleView;
            ImageView imageView;
            LinearLayout bgLayout;
        }
    }
}
