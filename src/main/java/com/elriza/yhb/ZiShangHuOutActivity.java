/*
 * Shows a paged, pull-to-refresh list of SubMerchantProduct entries with a total amount, sortable
 * by date or by amount. onCreate reads the login token and user id from preferences, builds the
 * views and loads the first page. loadData posts a signed form, then on the UI thread decodes and
 * decrypts the JSON reply and either replaces or extends the shared items list behind ItemAdapter.
 * The two sort buttons pick one of four sort codes, redraw the tabs through updateSortTabs, reset
 * pageNo and reload. pageNo, sortOrder and sortDirection are shared state that these steps read
 * and change in that order.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.elriza.config.ApiConstants;
import com.elriza.model.SubMerchantProduct;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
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

public class ZiShangHuOutActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Backing list for ItemAdapter; rows are added or cleared only in the response handler's
     * UI-thread block.
     */
    private List<SubMerchantProduct> items;
    private ItemAdapter adapter;
    private Dialog loadingDialog;

    private String userId;// 用户id
    private String token;// token
    private RelativeLayout backButton;
    private LinearLayout dateButton;
    private TextView dateText;
    private ImageView dateArrow;
    private LinearLayout amountButton;
    private TextView amountText;
    private ImageView amountArrow;
    private TextView moneyText;
    private PullRefreshListView2 productList;
    /**
     * Count of pages loaded so far; requests send pageNo + 1, so server pages start at 1. It grows
     * only when a non-empty page arrives and is reset to 0 before a full reload.
     */
    private int pageNo = 0;
    private int pageSize = 20;
    /**
     * Sort code sent to the server, one of "1" to "4" as listed above updateSortTabs; initView
     * sets it to "2" before the first load.
     */
    private String sortOrder = "1";
    /**
     * TOP and BOTTOM are stored as view tags on the arrows to remember each tab's last direction;
     * LEFT and RIGHT are the values of sortDirection.
     */
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    /**
     * LEFT while a date sort (1 or 2) is active, RIGHT while an amount sort (3 or 4) is; onClick
     * uses it to tell a tap on the active tab from a tab switch.
     */
    private String sortDirection = LEFT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zishanghuout);

        // Both values fall back to empty strings when nothing is stored, and the request is then
        // sent with them as they are.
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token",
                "");
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString(
                "userId", "");
        // initView must run first, because loadData's callbacks use the list view, adapter, dialog
        // and text views it assigns.
        initView();
        loadData(0);
    }

    private void initView() {
        // 返回按钮
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // 设置金额
        moneyText = (TextView) findViewById(R.id.txt_money);
        // 设置列表内容
        items = new ArrayList<SubMerchantProduct>();
        // The adapter reads items directly, so the list must exist before the adapter is attached
        // below.
        adapter = new ItemAdapter();
        // 设置日期筛选按钮
        dateButton = (LinearLayout) findViewById(R.id.btn_riqi);
        dateButton.setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.txt_riqi);
        dateArrow = (ImageView) findViewById(R.id.img_riqi);
        // 设置金额筛选按钮
        amountButton = (LinearLayout) findViewById(R.id.btn_jine);
        amountButton.setOnClickListener(this);
        amountText = (TextView) findViewById(R.id.txt_jine);
        amountArrow = (ImageView) findViewById(R.id.img_jine);
        // 初始化Tab
        sortOrder = "2";
        dateText.setTextColor(ContextCompat.getColor(this, R.color.color_gray4));
        amountText.setTextColor(ContextCompat.getColor(this, R.color.color_gray2));
        dateArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_bottom));
        dateArrow.setTag(BOTTOM);
        amountArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_bottom));
        amountArrow.setTag(BOTTOM);
        // 设置列表事件
        productList = (PullRefreshListView2) findViewById(R.id.lv_dataList);
        productList.setAdapter(adapter);
        productList.setMode(PullToRefreshBase.Mode.BOTH);
        productList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting pageNo makes loadData request page 1, and the argument 0 tells the
                // response handler to clear the old rows first.
                pageNo = 0;
                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageNo is left unchanged, so this asks for the page after the last one loaded
                // and appends its rows.
                loadData(1);
            }


        });
        // 执行加载
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        // Shown once here; the response and failure handlers dismiss it, and the sort buttons show
        // it again.
        loadingDialog.show();
    }

    /**
     * The page argument only decides whether rows are replaced (0) or appended (1); the page
     * number sent comes from the pageNo field. Example: after one page of 20 rows pageNo is 1, so
     * a pull-up sends pageNo=2.
     */
    private void loadData(final int page) {
        // 创建连接
        OkHttpClient client = new OkHttpClient();
        // 服务器地址
        String url = ApiConstants.appBaseUrl + "acmain/lcsAndHisChildren.do";
        // The TreeMap orders the signed parameters by key (pageNo, size, sort); userId and
        // timestamp go into the form but not into this map, and userId and token are passed to the
        // signer separately.
        Map<String, String> linked = new TreeMap<>();
        linked.put("pageNo", String.valueOf(pageNo + 1));
        linked.put("size", String.valueOf(pageSize));
        linked.put("sort", sortOrder);
        // 加入参数
        FormBody formBody = new FormBody.Builder().add("userId", userId)
                .add("pageNo", String.valueOf(pageNo + 1))
                .add("size", String.valueOf(pageSize)).add("sort", sortOrder)
                .add("sign", SignUtils.signRequest(linked, userId, token))
                .add("timestamp",
                        String.valueOf(System.currentTimeMillis() / 1000)).build();
        // 创建请求
        Request request = new Request.Builder().url(url).post(formBody).build();
        Call call = client.newCall(request);
        // Both callbacks run on an OkHttp worker thread; list updates and toasts are posted with
        // runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ZiShangHuOutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the loading dialog and the pull spinner so a failed request leaves
                        // the screen usable.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (productList != null) {
                            productList.onRefreshComplete();
                        }
                        ToastUtils.showToast(ZiShangHuOutActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The body is read on the worker thread because reading it is blocking I/O and
                    // can be done only once; the string is then handed to the UI thread.
                    final String responseBody = response.body().string();
                    ZiShangHuOutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (productList != null) {
                                    productList.onRefreshComplete();
                                }
                                // The reply is Base64 text that decodes to AES-encrypted JSON; a
                                // parse failure lands in the JSONException branch below.
                                JSONObject jsonObject = new JSONObject(AesUtils
                                        .decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                // Code "0" means success; any other code shows the server's
                                // message and leaves the list unchanged.
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    JSONArray dataList = result.optJSONArray("dataList");
                                    // The total from allMoney is updated on every successful
                                    // reply, even one with no rows.
                                    moneyText.setText(MoneyFormatter.formatTwoDecimals(
                                            result.getString("allMoney"), 0));
                                    if (dataList.length() > 0) {
                                        // pageNo advances only on a non-empty page, so an empty
                                        // next page leaves it at the last real page and a later
                                        // pull-up asks for the same page again.
                                        pageNo++;
                                        // Rows are cleared only once new rows have arrived, so
                                        // after a refresh or sort change the old rows stay visible
                                        // until the reply is parsed.
                                        if (page == 0) {
                                            items.clear();
                                        }
                                        for (int i = 0; i < dataList.length(); i++) {
                                            SubMerchantProduct item = new SubMerchantProduct();
                                            item.setArriveTime(dataList.getJSONObject(i).getString(
                                                    "arriveTime"));
                                            item.setBuyMoney(dataList.getJSONObject(i).getString(
                                                    "buyMoney"));
                                            item.setProductsName(dataList.getJSONObject(i)
                                                    .getString("fProductsName"));
                                            item.setTrueName(dataList.getJSONObject(i).getString(
                                                    "trueName"));
                                            item.setUserName(dataList.getJSONObject(i).getString(
                                                    "userName"));
                                            items.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // pageNo 0 here means no page has held rows since the last
                                        // reset, so the no-items message is shown instead of the
                                        // end-of-list one.
                                        if (pageNo == 0) {
                                            ToastUtils.showToast(ZiShangHuOutActivity.this,
                                                    "近期没有子商户产品到期哦");
                                        } else {
                                            ToastUtils.showToast(ZiShangHuOutActivity.this,
                                                    "没有数据了");
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(ZiShangHuOutActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ZiShangHuOutActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // A non-2xx status only stops the spinner and shows the connection-failure
                    // toast; the loading dialog was already dismissed above.
                    ZiShangHuOutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (productList != null) {
                                productList.onRefreshComplete();
                            }
                            ToastUtils.showToast(ZiShangHuOutActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each sort button either flips the direction of its own tab or, when the other tab was
        // active, restores this tab's last direction from its arrow tag.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_riqi:
                // Example: from the start (code 2, date arrow BOTTOM, sortDirection LEFT) a tap
                // takes the else branch and picks 1; a second tap sees TOP and picks 2. Coming
                // from an amount sort, the date arrow's stored tag is reused unchanged.
                if (sortDirection.equals(RIGHT)) {
                    if (dateArrow.getTag().equals(TOP)) {
                        sortOrder = "1";
                    } else {
                        sortOrder = "2";
                    }
                } else {
                    if (dateArrow.getTag().equals(TOP)) {
                        sortOrder = "2";
                    } else {
                        sortOrder = "1";
                    }
                }
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                // updateSortTabs must follow the new sortOrder so tags and sortDirection match it
                // before the next tap; pageNo is reset so the reload starts at page 1 and replaces
                // the rows.
                updateSortTabs();
                pageNo = 0;
                loadData(0);
                break;
            case R.id.btn_jine:
                // Mirror of the date case: coming from the date tab keeps the amount arrow's last
                // direction, while a tap on the active amount tab flips between 3 and 4.
                if (sortDirection.equals(LEFT)) {
                    if (amountArrow.getTag().equals(TOP)) {
                        sortOrder = "3";
                    } else {
                        sortOrder = "4";
                    }
                } else {
                    if (amountArrow.getTag().equals(TOP)) {
                        sortOrder = "4";
                    } else {
                        sortOrder = "3";
                    }
                }
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                updateSortTabs();
                pageNo = 0;
                loadData(0);
                break;
        }
    }

    /**
     * Reads the activity's items list directly, so notifyDataSetChanged must be called after that
     * list changes.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since the rows carry no key of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when none is recycled; its text views are cached in a
            // ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(ZiShangHuOutActivity.this).inflate(
                        R.layout.item_zishanghuout, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                holder.phoneView = (TextView) convertView.findViewById(R.id.txt_phone);
                holder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
                holder.amountView = (TextView) convertView.findViewById(R.id.txt_money);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(items.get(position).getTrueName());
            holder.phoneView.setText(items.get(position).getUserName());
            holder.timeView.setText(items.get(position).getArriveTime());
            // Formatted the same way as the total at the top of the screen.
            holder.amountView.setText(MoneyFormatter.formatTwoDecimals(items.get(position)
                    .getBuyMoney(), 0));
            return convertView;
        }

    }

    /**
     * Per-row cache of the four text views, stored as the row view's tag.
     */
    class ViewHolder {
        public TextView nameView;
        public TextView phoneView;
        public TextView timeView;
        public TextView amountView;
    }

    // 按排序方式(1/2: 日期升/降, 3/4: 金额升/降)更新筛选Tab
    private void updateSortTabs() {
        // Each case sets sortDirection, colors the active tab's text color_gray4 and the other
        // color_gray2, and updates only the active tab's arrow; the inactive arrow keeps its tag
        // for onClick to read later. An unknown code changes nothing.
        switch (sortOrder) {
            case "1":
                sortDirection = LEFT;
                dateText.setTextColor(ContextCompat.getColor(this, R.color.color_gray4));
                amountText.setTextColor(ContextCompat.getColor(this, R.color.color_gray2));
                dateArrow.setTag(TOP);
                dateArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_top));
                break;
            case "2":
                sortDirection = LEFT;
                dateText.setTextColor(ContextCompat.getColor(this, R.color.color_gray4));
                amountText.setTextColor(ContextCompat.getColor(this, R.color.color_gray2));
                dateArrow.setTag(BOTTOM);
                dateArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_bottom));
                break;
            case "3":
                sortDirection = RIGHT;
                dateText.setTextColor(ContextCompat.getColor(this, R.color.color_gray2));
                amountText.setTextColor(ContextCompat.getColor(this, R.color.color_gray4));
                amountArrow.setTag(TOP);
                amountArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_top));
                break;
            case "4":
                sortDirection = RIGHT;
                dateText.setTextColor(ContextCompat.getColor(this, R.color.color_gray2));
                amountText.setTextColor(ContextCompat.getColor(this, R.color.color_gray4));
                amountArrow.setTag(BOTTOM);
                amountArrow.setBackground(ContextCompat.getDrawable(this, R.mipmap.sort_bottom));
                break;
        }
    }

}
