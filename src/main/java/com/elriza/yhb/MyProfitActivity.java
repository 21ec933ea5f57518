/*
 * Shows the signed-in user's earnings summary. onCreate reads token and userId from the loginInfo
 * preferences and the resume text from the intent, binds the views in initViews, then calls
 * loadProfitSummary. That method posts a signed form request and, on the UI thread, decrypts and
 * parses the reply into the text fields. The level read from that reply is shared state: onClick
 * checks it before opening the profit-share screen or the apply dialog. resume and freezeMoney are
 * passed on to later screens.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收益
 */
public class MyProfitActivity extends PermissionActivity implements View.OnClickListener{
    //    finance 理财    pro  经验
    private TextView financeProfitText;//理财金收益
    private TextView financeAmountText;//理财额
    private TextView todaySumText;//经验金收益
    private TextView experienceProfitText;//体验金收益
    private TextView profitShareText;//分润收益
    private RelativeLayout backLayout;//返回
    private LinearLayout mainLayout;
    private TextView balanceText;//余额
    private Button improveButton;
    private LinearLayout currentLayout;

    private Dialog loadingDialog;
    private String token,userId,resume,freezeMoney;
    /**
     * -1 means no summary has been parsed yet, and onClick uses that to refuse the profit-share
     * tap. A successful reply overwrites it, and optInt gives 0 when the field is absent.
     */
    private int level=-1;
    /**
     * Nothing in this class ever puts entries into this map, so signRequest always receives it
     * empty.
     */
    private Map<String, String> params=new TreeMap<String, String>();

    private ConfirmDialog confirmDialog;
    /**
     * One client per activity with 13-second connect and read timeouts. A timeout reaches
     * onFailure as a SocketTimeoutException and shows the timeout toast instead of the generic
     * one.
     */
    private OkHttpClient client=new OkHttpClient.Builder()
            .connectTimeout(13, TimeUnit.SECONDS)
            .readTimeout(13, TimeUnit.SECONDS)
            .build();
    private LinearLayout proSyLayout;
    private LinearLayout fenRunLayout;
    private TextView resumeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profit);

        // Both values fall back to empty strings when nothing is stored under loginInfo, and they
        // are sent unchanged in the request.
        token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
        resume = getIntent().getStringExtra("resume");

        initViews();
        // A missing or empty resume falls back to a fixed security notice. onClick and
        // showApplyDialog apply the same fallback when they forward resume.
        if (resume==null || resume.length()==0){
            resumeText.setText("账户安全由银行和保理公司共同保障");
        }else {
            resumeText.setText(resume);
        }
        // Runs after initViews so that the loading dialog exists and the text views are bound
        // before the callback writes to them.
        loadProfitSummary();
    }
    /**
     * 网络请求,并获取服务器数据
     */
    private void loadProfitSummary() {
        if (loadingDialog!=null){
            loadingDialog.show();
        }
        // The signature is computed from the params map together with userId and token, and is
        // sent as the sign field.
        String signature = SignUtils.signRequest(params, userId, token);
        // The timestamp is in whole seconds: 1700000000123 ms becomes 1700000000.
        FormBody body = new FormBody.Builder()
                .add("userId",userId)
                .add("sign", signature)
                .add("timestamp",String.valueOf(System.currentTimeMillis()/1000))
                .build();
        final Request request=new Request.Builder()
                .url(ApiConstants.appBaseUrl+"revenue/calRevenue.do")
                .post(body)
                .build();

        // enqueue runs the call off the main thread, which is why every view update below is
        // posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                MyProfitActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(MyProfitActivity.this,"连接超时");
                        }else {
                            ToastUtils.showToast(MyProfitActivity.this,"连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                // A non-2xx reply only dismisses the dialog. No field changes, no toast appears
                // and level keeps its previous value.
                if (response.isSuccessful()) {
                    // The body is read here on the callback thread because string() does blocking
                    // I/O. Only the resulting text crosses to the UI thread.
                    final String responseBody = response.body().string();
                    MyProfitActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64 text of AES-encrypted JSON, so it is
                                // decoded, then decrypted, then parsed.
                                String decrypt = AesUtils.decrypt(AesUtils.decodeBase64(responseBody));
                                JSONObject jsonObject=new JSONObject(decrypt);
                                String message = jsonObject.optString("message");
                                // Only this exact success message fills the screen. Any other
                                // message is shown as a toast and level stays -1, so the
                                // profit-share tap stays blocked.
                                if (message.equals("成功")){
                                    JSONObject jsonObject1 = jsonObject.optJSONObject("result");
                                    level = jsonObject1.optInt("level");
                                    todaySumText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.optString("todaySumMoney"), 1));
                                    profitShareText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.optString("distributeMoney"), 1));
                                    experienceProfitText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.optString("sumExperienceMoney"), 1));
                                    balanceText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.optString("userBalances"), 1));
                                    // The raw, unformatted string is kept because showApplyDialog
                                    // forwards it as the money extra.
                                    freezeMoney = jsonObject1.optString("freezeMoney");
                                    financeAmountText.setText(MoneyFormatter.formatTwoDecimals(freezeMoney, 1));
                                    financeProfitText.setText(MoneyFormatter.formatTwoDecimals(jsonObject1.optString("sumMoney"),1));
                                    // Made visible only after every field above has been set from
                                    // this reply.
                                    mainLayout.setVisibility(View.VISIBLE);
                                }else {
                                    ToastUtils.showToast(MyProfitActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // Reached when the decrypted text is not valid JSON; the views are
                                // left unchanged.
                                ToastUtils.showToast(MyProfitActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化
     */
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);//返回
        backLayout.setOnClickListener(this);

        financeProfitText = (TextView) findViewById(R.id.licaishouyi);//理财金收益
        financeAmountText = (TextView) findViewById(R.id.licaijine);//理财额
        todaySumText = (TextView) findViewById(R.id.proMoney);//经验金收益
        experienceProfitText = (TextView) findViewById(R.id.tiyanjinshouyi);//体验金收益
        profitShareText = (TextView) findViewById(R.id.fenrunshouyi);//分润收益
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        balanceText =(TextView) findViewById(R.id.yue);//余额
        improveButton = (Button) findViewById(R.id.tishen);
        improveButton.setOnClickListener(this);
        currentLayout = (LinearLayout) findViewById(R.id.btn_hqbshouyi);//活期收益
        currentLayout.setOnClickListener(this);

        // Non-cancellable, so the back key cannot dismiss it while the summary request is in
        // flight.
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        loadingDialog.setCancelable(false);
        proSyLayout = (LinearLayout) findViewById(R.id.proSY);
        proSyLayout.setOnClickListener(this);

        fenRunLayout = (LinearLayout) findViewById(R.id.fenrun);
        fenRunLayout.setOnClickListener(this);
        resumeText = (TextView) findViewById(R.id.resume);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.fenrun:
                // Example: before any successful reply level is -1, so a toast appears. Level 0 or
                // 4 opens the apply dialog, and any other value such as 1, 2 or 3 opens
                // FenRunDetailActivity.
                if (level==-1){
                    ToastUtils.showToast(this,"页面数据未加载成功，请重新打开该页面~");
                }else{
                    if (level==0 || level==4){
                        showApplyDialog();
                    }else {
                        startActivity(new Intent(this,FenRunDetailActivity.class));
                    }
                }
                break;
            case R.id.proSY:
                startActivity(new Intent(this,BuyProActivity.class));
                break;
            case R.id.btn_hqbshouyi://活期宝
                Intent intent=new Intent(this,CurrentActivity.class);
                if (resume==null || resume.length()==0){
                    intent.putExtra("resume","账户安全由银行和保理公司共同保障");
                }else {
                    intent.putExtra("resume",resume);
                }
                startActivity(intent);
                break;
            case R.id.tishen:
                startActivity(new Intent(this,ImproveEarningsActivity.class));
                break;
        }
    }

    /**
     * 申请成为理财师对话框
     */
    private void showApplyDialog() {
        // A new dialog is built on each call. The field holds it so that both listeners can
        // dismiss it.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("您还不具备理财师资格，是否立即申请成为理财师？");
        confirmDialog.setConfirmButton("立即申请", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(MyProfitActivity.this,DealerActivity.class);
                // This path is reachable only after a successful reply set level, so freezeMoney
                // carries that reply's raw amount.
                intent.putExtra("money",freezeMoney);
                intent.putExtra("level",level);
                if (resume==null || resume.length()==0){
                    intent.putExtra("resume","账户安全由银行和保理公司共同保障");
                }else {
                    intent.putExtra("resume",resume);
                }
                startActivity(intent);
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
}
