/*
 * Lists the products that a gift (type 1, 2 or another value, taken from the launching intent) can
 * be applied to, and lets the user either open a product or add the gift to one. onCreate reads
 * the login userId and token and the gift extras, then builds the views. loadGiftProducts then
 * posts a signed request, Base64-decodes and AES-decrypts the reply, and refills the shared
 * products list that ProductAdapter draws. A row's 追加 control records selectedIndex and calls
 * showAddDialog, whose confirm button passes that row's data to useGiftProduct. A success reply
 * closes the activity, and pull-to-refresh reruns loadGiftProducts.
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
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProductCatalog;
import com.elriza.myview.ConfirmDialog;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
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

public class LiQuanShiYongActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private PullRefreshListView2 listView;
    private ProductAdapter adapter;

    /**
     * Shared by the load callback, which replaces its contents, and by ProductAdapter and the add
     * dialog, which read it by position. All of these run on the UI thread, because the callback
     * edits it inside runOnUiThread.
     */
    private List<ProductCatalog.CatalogItem> products = new ArrayList<>();

    /**
     * One client serves both the list request and the use request.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Read from the loginInfo preferences with an empty-string default, so a missing login gives
     * "" rather than null. Both userId and token feed SignUtils, and userId is also posted in each
     * form.
     */
    private String userId;
    private String token;
    /**
     * Created and shown in initViews, so it is already visible when the first load starts. Every
     * callback of both requests dismisses it, and useGiftProduct shows it again before sending.
     */
    private Dialog loadingDialog;
    private String giftId;
    private int actId;
    private double actMoney;
    /**
     * Gift kind from the intent. 1, 2 or any other value chooses the dialog wording, the day extra
     * sent to the detail screen, and whether the rule minimum applies before 追加.
     */
    private int type;
    private int day;
    private String actName;
    private int sendId;
    /**
     * Compared as a plain string against a row's getCode() in showAddDialog; it is not read when
     * type is 1.
     */
    private String time;
    /**
     * For type 1, the amount that a row's getRate() must reach before 追加 is allowed; it is also
     * forwarded to the detail screen.
     */
    private int rule;
    private String source;
    private double exeRate;
    /**
     * Row whose 追加 was tapped last. The add dialog's confirm button reads it, so it must be set
     * before showAddDialog runs.
     */
    private int selectedIndex=0;
    private ConfirmDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_li_quan_shi_yong);
        App.registerActivity(this, "LiQuan");
        // A missing preference file or key leaves userId and token as empty strings.
        SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = sp.getString("userId", "");
        token = sp.getString("token", "");
        giftId = getIntent().getStringExtra("id");
        // actId and sendId both read the "sendId" extra, so they always hold the same value. actId
        // goes to the detail screen and sendId goes to useGiftProduct.
        actId = getIntent().getIntExtra("sendId", 0);
        actMoney = getIntent().getDoubleExtra("actMon", 0);
        type = getIntent().getIntExtra("type", 0);
        day = getIntent().getIntExtra("day", 0);
        actName = getIntent().getStringExtra("actName");
        sendId = getIntent().getIntExtra("sendId", 0);
        time = getIntent().getStringExtra("time");
        rule = getIntent().getIntExtra("rule", 0);
        source = getIntent().getStringExtra("source");
        exeRate = getIntent().getDoubleExtra("exeRate", 0);
        // initViews must run before the adapter is attached because it assigns listView. It also
        // shows the loading dialog that the first load's callback dismisses.
        initViews();
        adapter = new ProductAdapter(this);
        listView.setAdapter(adapter);
        // Pulling down reloads the list; every callback path of the load calls onRefreshComplete
        // to stop the spinner.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGiftProducts();
            }
        });
        loadGiftProducts();
    }


    /**
     * Fetches the products for this gift and replaces products with them. Only id, type and source
     * go into the signature map, and the TreeMap hands them to signRequest in key order. The
     * posted form also carries userId and a timestamp in whole seconds, so 12345678 ms becomes
     * "12345".
     */
    private void loadGiftProducts() {
        Map<String, String> params = new TreeMap<>();
        params.put("id", String.valueOf(giftId));
        params.put("type", String.valueOf(type));
        params.put("source", source);

        String sign = SignUtils.signRequest(params, userId, token);

        FormBody requestBody = new FormBody.Builder()
                .add("id", giftId)
                .add("userId", userId)
                .add("type", String.valueOf(type))
                .add("sign", sign)
                .add("source", source)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "product/giftProductList.do")
                .post(requestBody)
                .build();

        // OkHttp runs these callbacks on a worker thread, so the list, toast and refresh work is
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        // A timeout gets its own network-timeout message; any other IOException
                        // shows the connection-failed toast.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(LiQuanShiYongActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(LiQuanShiYongActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if(response.isSuccessful()) {
                    // The body is read here on the worker thread because network reads are not
                    // allowed on the main thread and an OkHttp body can be read only once. The
                    // resulting string is then captured by the UI runnable.
                    String responseData = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                // The reply is Base64 text holding AES-encrypted JSON. After
                                // decoding, a code of "0" means success; otherwise message carries
                                // the server's text, which is shown as a toast.
                                String content = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject obj = new JSONObject(content);
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                if (code.equals("0")) {
                                    JSONObject result = obj.getJSONObject("result");
                                    JSONArray dataList = result.getJSONArray("dataList");
                                    // An empty dataList keeps the previously shown items, because
                                    // clear() runs only inside this branch, and it shows a
                                    // no-available-products toast instead.
                                    if(dataList.length()>0){
                                        products.clear();
                                        for (int i = 0; i < dataList.length(); i++) {
                                            JSONObject product = dataList.getJSONObject(i);
                                            // Both branches read the same fields and build the
                                            // item the same way, so every entry in dataList is
                                            // added whatever its state.
                                            String state=product.getString("state");
                                            if(state.equals("1")){
                                                int fpid = product.getInt("fpid");
                                                int maxDate = product.getInt("maxDate");
                                                int fpuid = product.getInt("fpuid");
                                                double frozenMoney =product.getDouble("frozenMoney");
                                                String productEndTime = product.getString("productEndTime");
                                                String productsState = product.getString("FProductsState");
                                                String state1 = product.getString("state");
                                                double yearRates =product.getDouble("yearRates");
                                                String productName = product.getString("productName");
                                                ProductCatalog.CatalogItem item = new ProductCatalog.CatalogItem(maxDate, state1, fpid, fpuid, productEndTime, frozenMoney, yearRates, productName, productsState);
                                                products.add(item);
                                            }else{
                                                int fpid = product.getInt("fpid");
                                                int fpuid = product.getInt("fpuid");
                                                int maxDate = product.getInt("maxDate");
                                                double frozenMoney = product.getDouble("frozenMoney");
                                                String productEndTime = product.getString("productEndTime");
                                                String productsState = product.getString("FProductsState");
                                                String state1 = product.getString("state");
                                                double yearRates = product.getDouble("yearRates");
                                                String productName = product.getString("productName");
                                                ProductCatalog.CatalogItem item = new ProductCatalog.CatalogItem(maxDate, state1, fpid, fpuid, productEndTime, frozenMoney, yearRates, productName, productsState);
                                                products.add(item);
                                            }

                                        }
                                        // The adapter is notified once after the loop, so the
                                        // ListView redraws from the fully refilled list.
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        ToastUtils.showToast(LiQuanShiYongActivity.this,"暂无可用产品");
                                    }

                                } else {
                                    ToastUtils.showToast(LiQuanShiYongActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(LiQuanShiYongActivity.this,"服务器数据异常");
                            }
                        }
                    });
                } else {
                    // A non-2xx status stops the refresh spinner and shows connection failed
                    // without reading the body.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(LiQuanShiYongActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the back bar and the list, then creates and shows the loading dialog before any
     * request is queued.
     */
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        loadingDialog=DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.show();
    }


    /**
     * Applies the gift to an existing holding. The params map must hold sendId, type and fpuid,
     * which are copied into the form, and the whole map, including userId from showAddDialog, is
     * signed. On code "0" the server message is shown and the activity finishes; any other code
     * only shows the message.
     */
    private void useGiftProduct(Map<String, String> params) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        String sign = SignUtils.signRequest(params, userId, token);

        FormBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sendId", params.get("sendId"))
                .add("type", params.get("type"))
                .add("fpuid", params.get("fpuid"))
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "product/useGiftProduct.do")
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(LiQuanShiYongActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if(response.isSuccessful()) {
                    String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String content = AesUtils.decrypt(AesUtils.decodeBase64(responseData));
                                JSONObject obj = new JSONObject(content);
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                if (code.equals("0")) {
                                    ToastUtils.showToast(LiQuanShiYongActivity.this, message);
                                    // Finishing returns the user to the previous screen once the
                                    // server accepts the gift.
                                    finish();
                                } else {
                                    ToastUtils.showToast(LiQuanShiYongActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(LiQuanShiYongActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the back bar is registered with this listener, in initViews.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }


    /**
     * Builds the 追加 confirmation for a row, given that row's getCode() string. For types 2 and 3,
     * time is compared with code lexicographically. A positive result picks a warning that the
     * gift expires later than the product, with a choose-another-product left button. For type 2,
     * a negative result asks the plain question. Every case the branches above do not match uses
     * the last message. Each left button only dismisses the dialog, and the right button is the
     * same for all cases.
     */
    private void showAddDialog(String code) {
        tipDialog = new ConfirmDialog(this);
        if (type == 1) {
            tipDialog.setMessage("是否追加使用该红包？");
            tipDialog.setLeftButton("取消", new ConfirmDialog.CancelListener() {
                @Override
                public void onCancel() {
                    tipDialog.dismiss();
                }
            });
        } else if (type == 2 && time.compareTo(code) > 0) {
            tipDialog.setMessage("该加息券到期时间晚于该产品，是否追加使用该加息券？");
            tipDialog.setLeftButton("选择其他产品", new ConfirmDialog.CancelListener() {
                @Override
                public void onCancel() {
                    tipDialog.dismiss();
                }
            });
        } else if (type == 2 && time.compareTo(code) < 0) {
            tipDialog.setMessage("是否追加使用该加息券？");
            tipDialog.setLeftButton("取消", new ConfirmDialog.CancelListener() {
                @Override
                public void onCancel() {
                    tipDialog.dismiss();
                }
            });
        } else if (type == 3 && time.compareTo(code) > 0) {
            tipDialog.setMessage("该体验金到期时间晚于该产品，是否追加使用该体验金？");
            tipDialog.setLeftButton("选择其他产品", new ConfirmDialog.CancelListener() {
                @Override
                public void onCancel() {
                    tipDialog.dismiss();
                }
            });
        } else {
            tipDialog.setMessage("是否追加使用该体验金？");
            tipDialog.setLeftButton("取消", new ConfirmDialog.CancelListener() {
                @Override
                public void onCancel() {
                    tipDialog.dismiss();
                }
            });
        }
        // Confirming builds the request from products at selectedIndex, so it relies on the row's
        // 追加 click having set that index just before. The dialog is dismissed right after the
        // request is queued.
        tipDialog.setRightButton("追加", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Map<String, String> params = new TreeMap<>();
                params.put("sendId", ""+sendId);
                params.put("userId", userId);
                params.put("type", String.valueOf(type));
                // The selected row's getSize() value is sent as fpuid.
                params.put("fpuid", String.valueOf(products.get(selectedIndex).getSize()));
                useGiftProduct(params);
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }

    /**
     * Draws products by reading the outer list and the gift fields directly, so each row reflects
     * whatever the last load left there.
     */
    class ProductAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public ProductAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view state that a branch changes has to be set again for
            // each position. The button's tag keeps its original background for this reason.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_keyongcp_layout, parent, false);
            }
            TextView proName = (TextView) convertView.findViewById(R.id.proName);
            TextView proYear = (TextView) convertView.findViewById(R.id.date);
            TextView proRate = (TextView) convertView.findViewById(R.id.rate);
            TextView proMoney = (TextView) convertView.findViewById(R.id.money);
            TextView proRemanyDate = (TextView) convertView.findViewById(R.id.riqi);
            Button proRuzhu = (Button) convertView.findViewById(R.id.liji);
            TextView proZhuijia = (TextView) convertView.findViewById(R.id.zhuijia);
            // Only the part of getCode() before the first space is shown. For example, "A B"
            // splits into "A" and "B", so s1 is "A"; a string with no space is shown whole.
            String code1 = products.get(position).getCode();
            String[] split = code1.split(" ");
            String s1 = split[0];
            // getName() chooses the row's mode. "1" allows opening but greys out 追加 and shows --
            // when getRate() is zero or less. "2" allows both. "3" greys and disables the open
            // button. Any other value matches no case, so a recycled row keeps its previous state.
            switch (products.get(position).getName()) {
                case "1":
                    proRuzhu.setEnabled(true);
                    // Puts back the background saved by case "3" when a greyed recycled row is
                    // reused for an enabled one.
                    if (proRuzhu.getTag() != null) {
                        proRuzhu.setBackgroundDrawable((Drawable) proRuzhu.getTag());
                    }
                    proZhuijia.setTextColor(getResources().getColor(R.color.gray));
                    proZhuijia.setEnabled(false);
                    if (products.get(position).getRate() <= 0) {
                        proMoney.setText("--");
                        proRemanyDate.setText("--");
                    }else{
                        proMoney.setText(MoneyFormatter.formatTwoDecimals(products.get(position).getRate(),0));
                        proMoney.setTextColor(getResources().getColor(R.color.redtextcolor));
                        proRemanyDate.setText(s1);
                    }
                    break;
                case "2":
                    proRuzhu.setEnabled(true);
                    if (proRuzhu.getTag() != null) {
                        proRuzhu.setBackgroundDrawable((Drawable) proRuzhu.getTag());
                    }
                    proZhuijia.setTextColor(getResources().getColor(R.color.earningscolor));
                    proZhuijia.setEnabled(true);
                    proMoney.setText(MoneyFormatter.formatTwoDecimals(products.get(position).getRate(),0));
                    proMoney.setTextColor(getResources().getColor(R.color.redtextcolor));
                    proRemanyDate.setText(s1);
                    break;
                case "3":
                    // The original background is saved once, before grey replaces it, so a later
                    // reuse of this view can restore it.
                    if (proRuzhu.getTag() == null) {
                        proRuzhu.setTag(proRuzhu.getBackground());
                    }
                    proRuzhu.setBackgroundResource(R.color.gray);
                    proRuzhu.setEnabled(false);
                    proMoney.setText(MoneyFormatter.formatTwoDecimals(products.get(position).getRate(),0));
                    proMoney.setTextColor(getResources().getColor(R.color.redtextcolor));
                    proRemanyDate.setText(s1);
                    break;
            }

            // A new listener is attached on every bind and captures this row's position, so a
            // recycled view opens the product it currently shows.
            proRuzhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LiQuanShiYongActivity.this, ProductDetailsActivity.class);
                    // All three branches send the same extras except day, which is 0 for type 1
                    // and the intent's day value for every other type.
                    if (type == 1) {
                        intent.putExtra("FPid", products.get(position).getId());
                        intent.putExtra("actId", actId);
                        intent.putExtra("actMon", actMoney);
                        intent.putExtra("day", 0);
                        intent.putExtra("actName", actName);
                        intent.putExtra("rule", rule);
                        intent.putExtra("type", type);
                        intent.putExtra("exeRate", exeRate);
                        intent.putExtra("proName", products.get(position).getLabel());
                    } else if (type == 2) {
                        intent.putExtra("FPid", products.get(position).getId());
                        intent.putExtra("actId", actId);
                        intent.putExtra("actMon", actMoney);
                        intent.putExtra("actName", actName);
                        intent.putExtra("day", day);
                        intent.putExtra("rule", rule);
                        intent.putExtra("type", type);
                        intent.putExtra("exeRate", exeRate);
                        intent.putExtra("proName", products.get(position).getLabel());
                    } else {
                        intent.putExtra("FPid", products.get(position).getId());
                        intent.putExtra("actId", actId);
                        intent.putExtra("day", day);
                        intent.putExtra("rule", rule);
                        intent.putExtra("actMon", actMoney);
                        intent.putExtra("actName", actName);
                        intent.putExtra("type", type);
                        intent.putExtra("exeRate", exeRate);
                        intent.putExtra("proName", products.get(position).getLabel());
                    }
                    startActivity(intent);
                }
            });
            proZhuijia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex=position;
                    // For type 1, a row whose getRate() is below rule is refused with a
                    // must-invest-at-least-rule-yuan toast. For example, rule 1000 with getRate()
                    // 500 shows the toast, while 1000 with 1000 opens the dialog. Other types
                    // always open it.
                    if(type==1&&rule>products.get(position).getRate()){
                        ToastUtils.showToast(LiQuanShiYongActivity.this,"必须投资满"+rule+"元才能追加");
                    }else{
                        showAddDialog(products.get(position).getCode());
                    }

                }
            });
            proName.setText(products.get(position).getLabel());
            proYear.setText(products.get(position).getMaxDate() + "天");
            // getWeight() is multiplied by 100 before formatting and a % is appended, so 0.085
            // becomes 8.5 before it reaches formatTwoDecimals.
            proRate.setText(MoneyFormatter.formatTwoDecimals(products.get(position).getWeight() * 100, 1) + "%");
            return convertView;
        }
    }
}
