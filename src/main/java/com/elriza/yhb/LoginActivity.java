/*
 * Collects a phone number and password, checks them locally and posts them to the login endpoint
 * through a CacheHttpClient. onClick validates the input and shows a non-cancelable dialog before
 * calling login. The login callback either hands a failure to showNetworkError or decrypts the
 * Base64 AES reply on the UI thread. A code of "0" closes any registered "Regist" activities,
 * reads userId and token, and opens CreateGestureActivity with them before finishing this screen.
 * The activity registers itself with App under "Login" and runs in a full-screen window.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.http.CacheHttpClient;
import com.elriza.http.CachePolicy;
import com.elriza.http.ResponseCallback;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PermissionActivity implements View.OnClickListener {

    //元素声明
    private EditText phoneEdit,passwordEdit;
    private TextView findPswText,registText;
    private Button loginButton;
    private CacheHttpClient httpManager;
    private Dialog loadingDialog;
    private LinearLayout backLayout;

    private CheckBox hideCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏flag
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // Gives the status_bar_fix view full width and the status bar height reported by
        // StatusBarUtils. This must come after setContentView, because the lookup needs the
        // inflated layout.
        findViewById(R.id.status_bar_fix).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StatusBarUtils.getStatusBarHeight(this)));
        App.registerActivity(this,"Login");
        httpManager=new CacheHttpClient.Builder(this).build();
        //元素初始化
        initViews();

        // Toggling swaps input types: checked shows plain characters through the visible-password
        // variation, and unchecked restores a masked text field.
        hideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    private void initViews() {
        registText= (TextView) findViewById(R.id.tvRegist);
        findPswText=(TextView) findViewById(R.id.findPsw);
        loginButton=(Button) findViewById(R.id.login);
        phoneEdit=(EditText) findViewById(R.id.editPhone);
        passwordEdit=(EditText) findViewById(R.id.editPassword);
        backLayout= (LinearLayout) findViewById(R.id.back);
        hideCheckBox=(CheckBox)findViewById(R.id.hide);

        loadingDialog= DialogUtil.createLoadingDialog(this,"登录中");
        // The user cannot dismiss the dialog, so only the callbacks in login and showNetworkError
        // close it.
        loadingDialog.setCancelable(false);

        backLayout.setOnClickListener(this);
        registText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        findPswText.setOnClickListener(this);
    }

    /**
     *监听事件
     */
    @Override
    public void onClick(View v) {

        // One Intent is created for each click, but only the registration and password-recovery
        // branches fill it in.
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.back:
                finish();
                break;

            case R.id.tvRegist:
                intent.setClass(this, RegistActivity.class);
                startActivity(intent);
            break;

            case R.id.login:
                // The checks run in order and stop at the first failure: empty phone, phone
                // shorter than 11, empty password, password shorter than 6. Lengths are taken
                // after trimming, so " 1234567890 " trims to 10 characters and is rejected.
                if ((phoneEdit.getText().toString().trim()).length()==0){
                    ToastUtils.showToast(this,"请输入手机号");
                }else if ((phoneEdit.getText().toString().trim()).length()<11){
                    ToastUtils.showToast(this,"手机号至少为11位数字");
                }else if ((passwordEdit.getText().toString().trim()).length()==0){
                    ToastUtils.showToast(this,"请输入密码");
                }else if ((passwordEdit.getText().toString().trim()).length()<6){
                    ToastUtils.showToast(this,"密码至少为6位的字母和数字");
                }else{
                    // Shown before the request so that every callback path has a dialog to
                    // dismiss.
                    loadingDialog.show();
                    //发送登录请求
                    login(0);
                }
                break;

            case R.id.findPsw:
                intent.setClass(this,FindPswActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The policy value is passed straight to CacheHttpClient, and onClick always passes 0.
     */
    private void login(@CachePolicy int policy) {


        // String.valueOf on the editable returns the raw text, so the form carries the fields as
        // typed, including any spaces that validation trimmed away.
        FormBody body = new FormBody.Builder()
                .add("userAccount", String.valueOf(phoneEdit.getText()))
                .add("userPassword",String.valueOf(passwordEdit.getText()))
                .build();



        //发送请求
        final Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"login.do")
                .post(body)
                .build();
        httpManager.requestWithCallback(request, policy, new ResponseCallback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Failures go to showNetworkError, which moves to the UI thread before it touches
                // the dialog or shows a toast.
                showNetworkError(e);
            }

            @Override
            public void onResponse(Call call,final Response  response) throws IOException {
                // The dialog is dismissed for every response before the status is checked; a
                // non-2xx status ends here with no message.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if(response.isSuccessful()){
                    // The analytics event fires for any 2xx reply before the body is parsed, so
                    // replies whose code is not "0" are counted too.
                    MobclickAgent.onEvent(LoginActivity.this,"Login");
                    // Read on the callback thread because string() blocks; only the text crosses
                    // into the UI runnable.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject array = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = array.getString("code");
                                String message = array.getString("message");


                                if(code.equals("0")) {

                                    if (App.activities.get("Regist")!=null){
                                        App.finishActivities("Regist");
                                    }

                                    JSONObject info=array.getJSONObject("result");
                                    // The value is discarded, but getString throws JSONException
                                    // when the key is absent. A result without JSESSIONID
                                    // therefore ends in the data error toast, and the app does not
                                    // move on.
                                    info.getString("JSESSIONID");
                                    String userId=info.getString("userId");
                                    String token=info.getString("token");

                                    // The server message is shown only when it differs from the
                                    // usual success text.
                                    if (!message.equals("登录成功")){
                                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                    // The next screen gets the phone as typed, the server's userId
                                    // and token, and the fixed type "Login".
                                    Intent intent = new Intent(LoginActivity.this, CreateGestureActivity.class);
                                    intent.putExtra("phone", phoneEdit.getText().toString());
                                    intent.putExtra("userId",userId);
                                    intent.putExtra("token",token);
                                    intent.putExtra("type","Login");
                                    startActivity(intent);
                                    // Finishing here removes the login form, so going back from
                                    // the gesture screen does not return to it.
                                    finish();
                                }else {
                                    ToastUtils.showToast(LoginActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(LoginActivity.this,"服务器数据异常");
                            }
                        }
                    });


                }
            }
        });
    }

    private void showNetworkError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // ConnectException and SocketTimeoutException are unrelated subclasses of
                // IOException, so the order of these checks does not change which message appears;
                // any other exception gets the generic text.
                if(e instanceof ConnectException){
                    ToastUtils.showToast(LoginActivity.this,"网络连接失败点击重试");
                }else if (e instanceof SocketTimeoutException){
                    ToastUtils.showToast(LoginActivity.this,"网络连接超时点击重试");
                }else {
                    ToastUtils.showToast(LoginActivity.this,"网络连接异常点击重试");
                }
            }
        });

    }

}
