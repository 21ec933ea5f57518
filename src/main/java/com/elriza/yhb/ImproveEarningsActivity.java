/*
 * Shows a pull-to-refresh list of insurance products loaded from the server and runs the purchase
 * flow for one of them, plus a footer text fetched separately. onCreate reads userId and token
 * from the "loginInfo" preferences, then starts the footer and list requests. Tapping a product's
 * buy button leads through a confirm dialog and a pay-password existence check to the six-digit
 * keypad; once a password is entered it is verified, and only then is the purchase sent. Every
 * request goes through one shared OkHttpClient asynchronously and returns to the UI thread with
 * runOnUiThread before views are touched. Except for the footer, response bodies are
 * Base64-decoded and decrypted before being parsed as JSON.
 */
package com.elriza.yhb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mock.alipay.KeypadListener;
import com.mock.alipay.PasswordKeypad;
import com.elriza.config.ApiConstants;
import com.elriza.model.InsuranceItem;
import com.elriza.myview.ConfirmDialog;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImproveEarningsActivity extends PermissionActivity implements View.OnClickListener{
    private PullRefreshListView2 listView;
    private InsuranceAdapter adapter;
    private ImageView backButton;
    private TextView recordButton;
    private TextView bottomTextView;
    private String token;
    private String userId;
    private Dialog loadingDialog;
    /**
     * Backing list shared by loadInsurances, which clears and refills it in place, and
     * InsuranceAdapter, which reads it by position; it is replaced only on the UI thread so the
     * adapter never sees a half-built list.
     */
    private List<InsuranceItem> insurances = new ArrayList<>();
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Footer text from the last successful loadBottomText; it stays null until then and is passed
     * as the "message" extra to the record page.
     */
    private String bottomWord;
    private PasswordKeypad payPasswordKeypad;
    /**
     * Insurance chosen in the buy confirm dialog, held here across the asynchronous password check
     * and verification steps until a verified password triggers buyInsurance with it.
     */
    private String pendingInsuranceId;
    /**
     * Holds whichever confirm dialog was built last; both dialog builders overwrite it, so their
     * button listeners dismiss the dialog that is currently showing.
     */
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_improve_earnings);
        // initViews has to run first: it creates payPasswordKeypad, bottomTextView and the list
        // view that the following lines and the request callbacks use.
        initViews();

        // Missing preferences fall back to empty strings, so the requests below still go out with
        // an empty userId and token rather than failing on null.
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        loadBottomText();
        
        // The adapter reads the insurances field directly, so it starts with zero rows until the
        // first loadInsurances response fills the list.
        adapter = new InsuranceAdapter(this);
        listView.setAdapter(adapter);
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull gesture simply repeats the full list request; each callback path calls
                // onRefreshComplete so the pull indicator stops.
                loadInsurances();
            }
        });
        
        // 设置支付密码键盘监听器
        payPasswordKeypad.setKeypadListener(new KeypadListener() {
            @Override
            public void onForgetPassword() {
                // 点击忘记密码跳转到设置支付密码页面
                Intent intent = new Intent(ImproveEarningsActivity.this, ChangeZhiFuActivity.class);
                startActivity(intent);
            }

            @Override
            public void onPasswordComplete(final CharSequence password) {
                // 延迟0.5秒后验证
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 验证支付密码
                        verifyPayPassword(String.valueOf(password));
                    }
                }, 500);
            }
            
            @Override
            public void onCancel() {
                // 键盘被取消时，重置键盘状态并重新加载列表
                if (payPasswordKeypad != null) {
                    // Clears the entered digits so the keypad starts empty the next time it is
                    // shown, then refreshes the list to reflect any purchase state change.
                    payPasswordKeypad.reset();
                }
                loadInsurances();
            }

            @Override
            public void onSuccess() {
            }
        });
        
        loadInsurances();
    }

    /**
     * 验证支付密码
     * @param payPassword 用户输入的支付密码
     */
    private void verifyPayPassword(final String payPassword) {
        // Sent as plain form fields, without the sign and timestamp that the signed endpoints
        // below carry.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("payPassword", payPassword)
                .build();
                
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "judgePayPassword.do")
                .post(formBody)
                .build();
        // Both network failure and a non-2xx status show the same retry message on the keypad,
        // keeping it open for another attempt.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payPasswordKeypad != null) {
                            payPasswordKeypad.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Code "0" moves on to the purchase, "-500" reports a wrong
                                // password, and any other code leaves the keypad unchanged; a
                                // missing "code" key makes getString throw and lands in the catch.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");
                                
                                if (code.equals("0")) {
                                    // 验证成功，继续执行购买保险的逻辑
                                    buyInsurance(pendingInsuranceId);
                                } else if(code.equals("-500")){
                                    if (payPasswordKeypad != null) {
                                        payPasswordKeypad.showResult(false, "密码输入错误");
                                    }
                                }
                            } catch (JSONException e) {
                                if (payPasswordKeypad != null) {
                                    payPasswordKeypad.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (payPasswordKeypad != null) {
                                payPasswordKeypad.showResult(false, "连接失败，请重新输入");
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 购买保险
     * @param insuranceId 保险ID
     */
    private void buyInsurance(String insuranceId) {
        // 使用TreeMap确保参数按字典序排序
        Map<String, String> parameters = new TreeMap<>();
        // Only insuranceId goes into the signed map; userId and token are handed to signRequest
        // separately and the timestamp is added to the form afterwards.
        parameters.put("insuranceId", insuranceId);
        String sign = SignUtils.signRequest(parameters, userId, token);
        
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("insuranceId", insuranceId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();
                
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "content/buyInsurance.do")
                .post(formBody)
                .build();
        // Only a successful HTTP response is handled; the server's message is shown for both
        // success and rejection.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payPasswordKeypad != null) {
                            payPasswordKeypad.showResult(false, "连接失败，请重新输入");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");
                                // getString on "message" throws if the key is absent, so a success
                                // response without a message is reported as a data error instead
                                // of a toast.
                                String message = jsonObject.getString("message");
                                
                                if (code.equals("0")) {
                                    // 显示购买成功提示
                                    ToastUtils.showToast(ImproveEarningsActivity.this, message);
                                    // 通知密码键盘操作成功
                                    if (payPasswordKeypad != null) {
                                        // Marks the keypad as succeeded so it can close, in
                                        // contrast to showResult(false, ...) which keeps it open
                                        // with an error.
                                        payPasswordKeypad.setSuccess(true);
                                    }
                                } else if (payPasswordKeypad != null) {
                                    payPasswordKeypad.showResult(false, message);
                                }
                            } catch (JSONException e) {
                                if (payPasswordKeypad != null) {
                                    payPasswordKeypad.showResult(false, "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Decides between the keypad and the set-password prompt, so a user without a pay password is
     * never asked to type one.
     */
    private void checkPayPasswordExists(){
        // 显示加载对话框
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        
        // 先验证用户是否已设置支付密码
        String isExistsPayPassword = ApiConstants.appBaseUrl + "isExistsPayPassword.do";
        // userId is appended straight to the query string of a GET request built by
        // HttpUtils.getAsync.
        Request passwordRequest = HttpUtils.getAsync(isExistsPayPassword+"?userId="+userId);
        httpClient.newCall(passwordRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏加载对话框
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ImproveEarningsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 隐藏加载对话框
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jsonObject.getString("code");
                                
                                // "-500" means no pay password exists and leads to the
                                // set-password prompt; "0" shows the keypad; any other code only
                                // dismisses the loading dialog.
                                if (code.equals("-500")) {
                                    // 用户当前无支付密码，显示设置支付密码对话框
                                    showSetPasswordDialog();
                                } else if (code.equals("0")) {
                                    // 用户已设置支付密码，显示键盘
                                    if (payPasswordKeypad != null) {
                                        // The keypad is shown as a fragment through the support
                                        // fragment manager with the tag "PasswordKeypad".
                                        payPasswordKeypad.show(getSupportFragmentManager(), "PasswordKeypad");
                                    }
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ImproveEarningsActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Called at startup, on every pull-to-refresh and whenever the keypad is cancelled; each call
     * replaces the whole list.
     */
    private void loadInsurances() {
        // 使用TreeMap确保参数按字典序排序
        Map<String, String> parameters = new TreeMap<>();
        // The parameter map is empty, so the sign covers only userId and token as signRequest
        // combines them.
        String sign = SignUtils.signRequest(parameters, userId, token);
        
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "content/getInsurances.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏加载对话框
                        if (loadingDialog != null) {
                            // The loading dialog shown in initViews is first dismissed here or in
                            // onResponse, whichever path the first list request takes.
                            loadingDialog.dismiss();
                        }
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        ToastUtils.showToast(ImproveEarningsActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 隐藏加载对话框
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                // optString is used here, so a missing code becomes "" and falls
                                // to the else branch, showing the (possibly empty) message.
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    // Expects result.dataList to be an array; each element's
                                    // fields are read with optString, so absent fields become
                                    // empty strings rather than errors.
                                    JSONArray insuranceArray = result.optJSONArray("dataList");
                                    // Clearing right before the loop means a successful response
                                    // always fully replaces the previous rows, and an empty
                                    // dataList leaves an empty list.
                                    insurances.clear();
                                    for (int i = 0; i < insuranceArray.length(); i++) {
                                        JSONObject newsObject = insuranceArray.optJSONObject(i);
                                        
                                        String money = newsObject.optString("price");

                                        String name = newsObject.optString("name");
                                        String insuranceId = newsObject.optString("insuranceId");
                                        String term = newsObject.optString("term");
                                        String state = newsObject.optString("state");
                                        String type = newsObject.optString("type");
                                        String content = newsObject.optString("content");
                                        
                                        // Constructor argument order is name, price, id, term,
                                        // state, content, type, which differs from the order the
                                        // fields are read above.
                                        InsuranceItem item = new InsuranceItem(name, money, insuranceId, term, state, content, type);
                                        insurances.add(item);
                                    }
                                    // Notifying after the loop redraws once with the complete list
                                    // instead of once per added item.
                                    adapter.notifyDataSetChanged();
                                }else {
                                    ToastUtils.showToast(ImproveEarningsActivity.this, message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ImproveEarningsActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(ImproveEarningsActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        // The loading dialog is made non-cancelable and shown at once, so the screen stays blocked
        // until the first list request finishes.
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        recordButton = (TextView) findViewById(R.id.jilu);
        recordButton.setOnClickListener(this);
        payPasswordKeypad = new PasswordKeypad();
        // Six digits are expected before onPasswordComplete fires.
        payPasswordKeypad.setPasswordLength(6);
        // bottomTextView must be bound before loadBottomText runs, since its callbacks write to
        // it.
        bottomTextView = (TextView) findViewById(R.id.resume);

    }

    private void loadBottomText() {
        // Unlike the other requests this one is unsigned, carries no userId, and its response is
        // parsed as plain JSON without Base64 decoding or decryption.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/contentDetail.do")
                .get()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same fixed fallback sentence is used on network failure, a non-zero
                        // code and a parse error, so the footer is never left with stale or empty
                        // text in those cases.
                        bottomTextView.setText("账户安全由银行和保理公司共同保障");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    // Stored in the field as well as shown, because onClick later
                                    // forwards it to the record page.
                                    bottomWord = result.optString("bottomWord");
                                    String title = result.optString("title");
                                    bottomTextView.setText(bottomWord);
                                } else {
                                    bottomTextView.setText("账户安全由银行和保理公司共同保障");
                                }
                            } catch (JSONException e) {
                                bottomTextView.setText("账户安全由银行和保理公司共同保障");
                            }
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.jilu:
                // Opens the purchase record page, passing the credentials and the footer text as
                // extras; bottomWord may still be null if the footer has not loaded.
                Intent intent = new Intent(this , BaoXianJiLuActivity.class);
                intent.putExtra("userId" , userId);
                intent.putExtra("token" , token);
                intent.putExtra("message" , bottomWord);
                startActivity(intent);
                break;
        }
    }
    
    /**
     * Shown when the server reports that no pay password exists; confirming opens the password
     * setup page and closes the prompt.
     */
    private void showSetPasswordDialog() {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        confirmDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // 跳转到设置支付密码页面
                Intent intent = new Intent(ImproveEarningsActivity.this, SheZhiZhiFuMiMaActivity.class);
                startActivity(intent);
                // Dismissed after startActivity, so the prompt is closed once the user leaves the
                // setup page and returns.
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Entry point of the purchase flow, called from a row's buy button for products in state "0".
     */
    private void showBuyConfirmDialog(final String insuranceId) {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("是否购买该保险？");
        confirmDialog.setConfirmButton("立即购买", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // 立即购买逻辑
                // 关闭确认对话框
                confirmDialog.dismiss();
                
                // 保存待购买的保险ID
                pendingInsuranceId = insuranceId;
                // 开始购买流程
                checkPayPasswordExists();
            }
        });
        confirmDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                // 取消按钮逻辑
                confirmDialog.dismiss();
            }
        });
        // Hides any leftover loading dialog before the confirm dialog appears;
        // checkPayPasswordExists shows it again once the user confirms.
        loadingDialog.dismiss();
        confirmDialog.show();
    }

    /**
     * Binds each InsuranceItem to a reusable row view and routes the row's button by the item's
     * state.
     */
    class InsuranceAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public InsuranceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return insurances.size();
        }

        @Override
        public Object getItem(int i) {
            return insurances.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is offered; the ViewHolder saved in the
            // tag avoids repeated findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_baozhang2, viewGroup, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.ProName);
                holder.storyView = view.findViewById(R.id.story);
                holder.moneyView = view.findViewById(R.id.money);
                holder.timeView = view.findViewById(R.id.time);
                holder.buyButton = view.findViewById(R.id.buy);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final InsuranceItem item = insurances.get(i);
            final String type = item.getType();
            holder.nameView.setText(item.getName());
            holder.storyView.setText(item.getContent());
            // Term is shown as a count of years, for example "3" becomes "3年".
            holder.timeView.setText(item.getTerm() + "年");
            // Keeps only the part before the first dot: "199.00" shows as "199元" and "199" stays
            // "199元"; an empty price shows just "元".
            holder.moneyView.setText(item.getPrice().split("\\.")[0] + "元");
            // State "0" is purchasable, "1" is already owned and shows a details button, and any
            // other value disables the button for the current cycle.
            if (item.getState().equals("0")) {
                holder.buyButton.setText("立即购买");
                holder.buyButton.setBackgroundResource(R.drawable.buy_baoxian_shape);
                holder.buyButton.setEnabled(true);
            } else if (item.getState().equals("1")) {
                holder.buyButton.setText("查看详情");
                holder.buyButton.setBackgroundResource(R.drawable.buy_baoxian_shape2);
                holder.buyButton.setEnabled(true);
            } else {
                holder.buyButton.setText("周期内无法购买");
                holder.buyButton.setBackgroundResource(R.drawable.buy_baoxian_shape3);
                holder.buyButton.setEnabled(false);
            }
            // The listener is set on every bind because it captures this row's item and type, and
            // recycled views would otherwise keep a previous item's listener.
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (item.getState()){
                        case "0":
                            showBuyConfirmDialog(item.getInsuranceId());
                            break;
                        case "1":
                            // Type "0" opens an in-app web page with type 5 and a URL carrying
                            // userId; other types open the detail screen without extras.
                            if (type.equals("0")){
                                Intent intent = new Intent(ImproveEarningsActivity.this, OfficialWebActivity.class);
                                intent.putExtra("type",5);
                                intent.putExtra("url", ApiConstants.defaultHostUrl + "/html/user-insurance-old.html?userId="+userId);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(ImproveEarningsActivity.this, BaoXianDetailActivity.class);
                                startActivity(intent);
                            }
                            break;
                        // Disabled buttons normally do not deliver clicks, and any other state
                        // does nothing here in any case.
                        default:
                            break;
                    }
                }
            });
            return view;
        }

        /**
         * Caches the row's child views so getView can rebind a recycled row without searching the
         * layout again.
         */
        private class ViewHolder {
            TextView nameView;
            TextView moneyView;
            TextView storyView;
            TextView timeView;
            Button buyButton;
        }
    }
}
