/*
 * Shows the application screen for one advisor level and posts the application to
 * agent/applyDealer.do. onCreate reads the saved login token and userId, then reads the level,
 * invested amount, qualification text and rights text from the launching Intent, and picks the
 * badge and title from the level. A tap on the apply button checks the amount against that level's
 * threshold in onClick, and only then calls submitDealerApplication. Its OkHttp callback parses
 * the encrypted reply and, on success, opens ZhiFuResultActivity with tag 5 and finishes this
 * screen.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShenQingJXActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * money is the "money" Intent extra kept as text and parsed with Double.parseDouble on each
     * apply tap; level is the "id" extra and is 0 when that extra is absent.
     */
    private String token, userId, money;
    private int level;
    private RelativeLayout backLayout;
    private ImageView headImage;
    private TextView levelText, qualificationText, incomeText, qualificationButton;
    private String qualification, rights;
    private Dialog loadingDialog;
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shen_qing_jx);
        initViews();
        // Both values fall back to an empty string when no login has been saved, and
        // submitDealerApplication sends them as they are.
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        level = getIntent().getIntExtra("id", 0);
        money = getIntent().getStringExtra("money");
        qualification = getIntent().getStringExtra("zige");
        rights = getIntent().getStringExtra("right");
        qualificationText.setText(qualification);
        incomeText.setText(rights);
        // Levels 1 and 2 have their own badge and title; every other value, including 3 and the
        // default 0, gets the star-level badge.
        if (level == 1) {
            headImage.setImageResource(R.mipmap.yijijxs);
            levelText.setText("一级理财师");

        } else if (level == 2) {
            headImage.setImageResource(R.mipmap.ejjxs);
            levelText.setText("二级理财师");

        } else {
            headImage.setImageResource(R.mipmap.xjyh);
            levelText.setText("星级理财师");
        }
    }

    private void initViews() {
        // The loading dialog exists before any click can reach submitDealerApplication, which
        // shows it.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        headImage = (ImageView) findViewById(R.id.headImage);
        levelText = (TextView) findViewById(R.id.jxs);
        qualificationText = (TextView) findViewById(R.id.shenqingzige);
        qualificationButton = (TextView) findViewById(R.id.txt_shenqing);
        qualificationButton.setOnClickListener(this);
        incomeText = (TextView) findViewById(R.id.shouyi2);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                ShenQingJXActivity.this.onBackPressed();
                break;
            case R.id.txt_shenqing:
                // each level requires a minimum invested amount before applying
                if (level == 1) {
                    // The amount is compared as a double, so an amount text of "999999.5" is below
                    // 1000000 and only produces the toast.
                    if (Double.parseDouble(money) < 1000000) {
                        ToastUtils.showToast(this, "需先投资满100万才能申请");
                    } else {
                        submitDealerApplication();
                    }
                } else if (level == 2) {
                    if (Double.parseDouble(money) < 100000) {
                        ToastUtils.showToast(this, "需先投资满10万才能申请");
                    } else {
                        submitDealerApplication();
                    }
                } else if (level == 3) {
                    if (Double.parseDouble(money) < 50000) {
                        ToastUtils.showToast(this, "需先投资满5万才能申请");
                    } else {
                        submitDealerApplication();
                    }
                } else {
                    // Levels other than 1, 2 and 3, such as the default 0, skip the amount check
                    // and submit directly.
                    submitDealerApplication();
                }
                break;
            default:
                break;
        }
    }

    private void submitDealerApplication() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The map passed to signRequest holds only distributorApplyLvl, and TreeMap keeps its keys
        // sorted; userId and token go to signRequest as separate arguments.
        Map<String, String> requestMap = new TreeMap<>();
        requestMap.put("distributorApplyLvl", String.valueOf(level));
        String signStr = SignUtils.signRequest(requestMap, userId, token);
        // The timestamp is whole seconds since the epoch and is added to the form after signing,
        // so it is not in the signed map.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("distributorApplyLvl", String.valueOf(level))
                .add("sign", signStr)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "agent/applyDealer.do").post(formBody).build();
        Call call = client.newCall(request);
        // enqueue runs the call off the main thread, so each UI change in the callbacks is posted
        // back with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ShenQingJXActivity.this, "加载失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed for every HTTP response; for a non-successful status
                // nothing else happens and no message is shown.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                        // body().string() does blocking IO, so it is read here on the callback
                        // thread and only the resulting text is passed to the UI thread.
                        final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body text is Base64-decoded, decrypted with AesUtils and
                                // parsed as JSON; bad JSON or a missing code or message field
                                // lands in the catch below.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.getString("code");
                                String msg = jsonObject.getString("message");
                                // Code "0" means the application was accepted, and finish() keeps
                                // back from returning here; any other code shows the server's
                                // message.
                                if (code.equals("0")) {
                                    ToastUtils.showToast(ShenQingJXActivity.this, "申请已提交");
                                    Intent intent = new Intent(ShenQingJXActivity.this, ZhiFuResultActivity.class);
                                    intent.putExtra("tag", 5);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtils.showToast(ShenQingJXActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ShenQingJXActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
