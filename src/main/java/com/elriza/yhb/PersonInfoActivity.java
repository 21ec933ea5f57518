/*
 * Shows the signed-in user's profile screen and routes each row tap to the right follow-up screen.
 * onCreate reads userId, token, phone and head image path from the "loginInfo" preferences, shows
 * phone and avatar, then asks the server for the verification state. Row taps either start another
 * activity directly or first make a server call (bank cards, pay password) whose reply picks the
 * next screen, a toast or a confirm dialog. A new avatar goes from the storage permission request
 * through onPermissionGranted to the GalleryFinal picker, whose callback shows the photo, uploads
 * it and saves the returned path. OkHttp delivers replies on background threads, so their JSON
 * handling runs inside runOnUiThread, and the loadingDialog and alertDialog fields are shared by
 * every call.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Passed to requestPermissionsWithRationale for the storage permission and matched again in
     * onPermissionGranted, where it opens the picker.
     */
    public static final int STORAGE_REQUEST_CODE = 8;

    /**
     * Wildcard image type given to the avatar's multipart file part.
     */
    private static final MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/*");

    private ImageView backImageView;

    private TextView nameText;

    private LinearLayout selectHeadLayout;

    private LinearLayout loginPswLayout;

    private LinearLayout payPswLayout;

    private LinearLayout phoneLayout;

    private LinearLayout gestureLayout;

    /**
     * Source of userId, token, headImage and phone; uploadHeadImage writes headImage back to the
     * same "loginInfo" file.
     */
    private SharedPreferences loginPrefs;

    /**
     * Read once in onCreate, empty string when not stored, and sent with every request.
     */
    private String userId;

    private String token;

    /**
     * Holds either an absolute http URL or a path that onCreate prefixes with
     * ApiConstants.defaultHostUrl.
     */
    private String headImageUrl;

    private String phone;

    /**
     * Built in initViews; shown before the bank, pay-password and upload requests and dismissed on
     * their reply or failure, but not shown for loadUserInfo.
     */
    private Dialog loadingDialog;

    private LinearLayout bankLayout;

    private LinearLayout qrCodeLayout;

    private LinearLayout userNameLayout;

    private TextView verifyText;

    /**
     * Holds the most recent confirm dialog so its own button listeners can dismiss it; each
     * show...Dialog method replaces it.
     */
    private ConfirmDialog alertDialog;

    /**
     * Set from the userInfo result with optInt, so a missing key gives 0.
     */
    private int userLevel;

    /**
     * Built in onCreate and handed both to GalleryFinal.init and to openGallerySingle, so the
     * picker allows camera, edit, square crop, rotate and preview with one selection at most.
     */
    private FunctionConfig galleryConfig;

    /**
     * Request code given to openGallerySingle; the result callback receives it but does not branch
     * on it.
     */
    private final int pickRequestCode = 1001;

    /**
     * Grows with each picker result, so the newest photo is always the last element.
     */
    private List<PhotoInfo> selectedPhotos = new ArrayList<>();

    /**
     * Set from the isPass value of bank card entries: 1 passed review, 2 failed, 0 under review,
     * as the toasts in loadBankCard show.
     */
    private int bankPassState;

    /**
     * Every uploaded avatar path is appended here and kept for the life of the activity.
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * One client per activity, shared by all four requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private ImageView headImageView;

    /**
     * A null result list is ignored; otherwise the last photo of the accumulated list is shown at
     * once from its local path and then sent to uploadHeadImage.
     */
    private GalleryFinal.OnHanlderResultCallback galleryCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
            if (resultList != null) {
                selectedPhotos.addAll(resultList);
                ImageLoader.loadAvatar(PersonInfoActivity.this, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), headImageView);
                uploadHeadImage(selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            // Shows the picker's own error text as a short toast.
            Toast.makeText(PersonInfoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Order matters: the layout must be set before initViews finds views, and nameText and
     * headImageView must exist before the stored phone and avatar are shown; GalleryFinal.init
     * must run before any tap can open the picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        // Registers this activity with App under the key "PersonalInfo".
        App.registerActivity(this, "PersonalInfo");

        initViews();

        loginPrefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = loginPrefs.getString("userId", "");
        token = loginPrefs.getString("token", "");

        // Default picker theme, needed by CoreConfig.Builder.
        ThemeConfig theme = new ThemeConfig.Builder().build();

        galleryConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setMutiSelectMaxSize(1)
                .build();
        // This loader instance is what the picker uses to draw its images.
        ImageLoader imageLoader = new ImageLoader();
        CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, theme)
                .setFunctionConfig(galleryConfig)
                .build();
        GalleryFinal.init(coreConfig);

        headImageUrl = loginPrefs.getString("headImage", "");
        phone = loginPrefs.getString("phone", "");
        // Shows the stored phone number, or an empty label when none is stored.
        nameText.setText("" + phone);
        ImageLoader.loadAvatar(this, headImageUrl.isEmpty() || headImageUrl.startsWith("http")
                ? headImageUrl : ApiConstants.defaultHostUrl + headImageUrl, headImageView);

        // Runs last so verifyText is bound before the reply can update it.
        loadUserInfo();
    }

    /**
     * Posts userId, a sign built by SignUtils from an empty parameter map plus userId and token,
     * and a timestamp in seconds (1700000000123 ms gives "1700000000"). The reply is Base64 text
     * that is decoded and AES-decrypted into JSON; code "0" fills userLevel and the verification
     * label, and any other code toasts the server message.
     */
    private void loadUserInfo() {

        HashMap<String, String> params = new HashMap<String, String>();
        String sign = SignUtils.signRequest(params, userId, token);

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        // 创建请求
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/userInfo.do")
                .post(formBody)
                .build();

        // enqueue returns at once; onFailure covers network errors and onResponse covers any HTTP
        // reply.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(PersonInfoActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only a 2xx reply is handled; its body is read here on the background thread
                // because string() blocks.
                if (response.isSuccessful()) {

                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Decode, decrypt, then parse; a missing code, message or result
                                // key throws JSONException and lands in the catch below.
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                final String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");

                                if (code.equals("0")) {

                                    JSONObject result = jsonObject.getJSONObject("result");
                                    userLevel = result.optInt("userLevel");
                                    // A missing isVerify reads as 0 and shows "未认证", the exact
                                    // text onClick compares to decide whether the real-name dialog
                                    // opens.
                                    if (result.optInt("isVerify") == 0) {

                                        verifyText.setText("未认证");
                                    } else {

                                        verifyText.setText("已认证");
                                    }

                                } else {

                                    ToastUtils.showToast(PersonInfoActivity.this, message);
                                }
                            } catch (JSONException e) {

                                ToastUtils.showToast(PersonInfoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds views and click listeners only.
     */
    private void initViews() {

        backImageView = (ImageView) findViewById(R.id.back);
        backImageView.setOnClickListener(this);

        selectHeadLayout = (LinearLayout) findViewById(R.id.selectHead);
        headImageView = (ImageView) findViewById(R.id.headImage);
        selectHeadLayout.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.name);

        loginPswLayout = (LinearLayout) findViewById(R.id.loginPsw);
        loginPswLayout.setOnClickListener(this);

        payPswLayout = (LinearLayout) findViewById(R.id.zhifumima);
        payPswLayout.setOnClickListener(this);

        phoneLayout = (LinearLayout) findViewById(R.id.phone);
        phoneLayout.setOnClickListener(this);

        gestureLayout = (LinearLayout) findViewById(R.id.shoushi);
        gestureLayout.setOnClickListener(this);

        // Created here, so the null checks before show and dismiss elsewhere pass once views are
        // bound.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");

        verifyText = (TextView) findViewById(R.id.renZheng);

        bankLayout = (LinearLayout) findViewById(R.id.bank);
        qrCodeLayout = (LinearLayout) findViewById(R.id.erweima);
        bankLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);

        userNameLayout = (LinearLayout) findViewById(R.id.userName);
        userNameLayout.setOnClickListener(this);
    }

    /**
     * The parent handles the grant first; only STORAGE_REQUEST_CODE is acted on here, and other
     * codes fall through the switch.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case STORAGE_REQUEST_CODE:
                GalleryFinal.openGallerySingle(pickRequestCode, galleryConfig, galleryCallback);
                break;
        }
    }

    /**
     * Dispatches by view id: back, phone, QR code, login password and gesture rows start
     * activities directly, while bank and pay-password rows make a server call first.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back:

                onBackPressed();
                break;

            case R.id.userName:

                // The dialog opens only while the account shows as unverified ("未认证").
                if (verifyText.getText().equals("未认证")) {

                    showRealNameDialog();
                }
                break;

            case R.id.phone:

                startActivity(new Intent(PersonInfoActivity.this, ChangePhoneActivity.class));
                break;

            // loadBankCard decides between the card list, a review-state toast and the bind-card
            // dialog.
            case R.id.bank:

                //查询银行卡是否存在

                loadBankCard();
                break;

            case R.id.erweima:

                startActivity(new Intent(PersonInfoActivity.this, ErWeiMaActivity.class));
                break;

            // The gallery opens only after the grant reaches onPermissionGranted; the string is
            // the rationale shown to the user.
            case R.id.selectHead:

                requestPermissionsWithRationale(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_REQUEST_CODE,
                        "APP设置头像需要《读取存储卡权限》，请前往授予权限。");
                break;

            case R.id.loginPsw:

                startActivity(new Intent(PersonInfoActivity.this, ChangeLoginPswActivity.class));
                break;

            case R.id.zhifumima:

                // The reply decides between setting and changing the pay password.
                checkPayPassword();
                break;

            case R.id.shoushi:

                startActivity(new Intent(PersonInfoActivity.this, GestureLogin2Activity.class));
                break;
        }
    }

    /**
     * Posts userId, sign and timestamp to getBank.do and decrypts the reply like loadUserInfo.
     * Success is judged by the message text "成功", not by code; an empty dataList opens the
     * bind-card dialog, otherwise the review state of the cards picks a screen or a toast.
     */
    private void loadBankCard() {

        if (null != loadingDialog) {

            loadingDialog.show();
        }

        TreeMap<String, String> params = new TreeMap<>();

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        // 创建请求
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getBank.do")
                .post(formBody)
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
                        ToastUtils.showToast(PersonInfoActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {

                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String message = jsonObject.getString("message");
                                if (message.equals("成功")) {

                                    JSONObject jsonResult = jsonObject.getJSONObject("result");
                                    JSONArray jsonArray = jsonResult.getJSONArray("dataList");
                                    if(jsonArray.length() == 0){

                                        showBindBankDialog();
                                    } else{

                                        // Each pass overwrites bankPassState, so the last entry
                                        // wins: [{isPass:0},{isPass:1}] leaves 1 and opens
                                        // BankCardActivity.
                                        for(int i = 0; i < jsonArray.length(); i++){

                                            JSONObject bank = jsonArray.getJSONObject(i);
                                            bankPassState = bank.getInt("isPass");
                                        }
                                        // Values other than 0, 1 or 2 match no branch and nothing
                                        // is shown.
                                        if(bankPassState == 1){

                                            Intent intent = new Intent(PersonInfoActivity.this, BankCardActivity.class);
                                            startActivity(intent);
                                        } else if(bankPassState == 2){

                                            ToastUtils.showToast(PersonInfoActivity.this, "银行卡审核失败");
                                        } else if(bankPassState == 0){

                                            ToastUtils.showToast(PersonInfoActivity.this, "银行卡审核中");
                                        }
                                    }

                                } else {

                                    ToastUtils.showToast(PersonInfoActivity.this, message);
                                }
                            } catch (JSONException e) {

                                ToastUtils.showToast(PersonInfoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Confirming opens AddBankActivity with extra "size" set to 0 and closes the dialog;
     * cancelling only closes it.
     */
    private void showBindBankDialog() {

        alertDialog = new ConfirmDialog(PersonInfoActivity.this);
        alertDialog.setMessage("您还没有绑定银行卡，是否立即绑定银行卡？");
        alertDialog.setConfirmButton("立即绑卡", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                Intent intent2 = new Intent(PersonInfoActivity.this, AddBankActivity.class);
                intent2.putExtra("size", 0);
                startActivity(intent2);
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelButton("等等再说", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the loading dialog, records the path and posts a multipart form with userId and the
     * file as "Filedata" to uploadHeadImg.do. Unlike the other calls the reply is parsed as plain
     * JSON without decryption; code "0" stores result.headImg under "headImage" and reloads the
     * avatar from the server.
     */
    private void uploadHeadImage(String path) {

        if (loadingDialog != null) {
            loadingDialog.show();
        }
        imagePaths.add(path);
        // each pass replaces the body, so only the last path is uploaded
        MultipartBody multipartBody = null;
        for (int i = 0; i < imagePaths.size(); i++) {
            File file = new File(imagePaths.get(i));
            if (file != null) {
                // OkHttp reads the file's bytes when the request body is written, not here.
                RequestBody fileBody = RequestBody.create(IMAGE_MEDIA_TYPE, file);
                multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("userId", userId)
                        .addFormDataPart("Filedata", file.getName(), fileBody)
                        .build();
            }
        }
        // 创建请求
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "img/uploadHeadImg.do")
                .post(multipartBody)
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
                        ToastUtils.showToast(PersonInfoActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {

                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Parsed directly; this endpoint's reply is not Base64 or AES
                                // encoded.
                                JSONObject jsonObject = new JSONObject(responseBody);
                                final String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")) {

                                    JSONObject result = jsonObject.getJSONObject("result");
                                    final String headImage = result.getString("headImg");
                                    // commit writes synchronously, so a later onCreate reads the
                                    // new path.
                                    getSharedPreferences("loginInfo", MODE_PRIVATE).edit()
                                            .putString("headImage", headImage).commit();
                                    // The server path is always prefixed with defaultHostUrl here,
                                    // without the http check used in onCreate.
                                    ImageLoader.loadAvatar(PersonInfoActivity.this, ApiConstants.defaultHostUrl + headImage, headImageView);
                                } else {

                                    ToastUtils.showToast(PersonInfoActivity.this, message);
                                }
                            } catch (JSONException e) {

                                ToastUtils.showToast(PersonInfoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends userId as a query parameter through HttpUtils.getAsync with no sign. The decrypted
     * code "-500" opens the set-password dialog, "0" opens ChangeZhiFuActivity, and any other code
     * shows nothing.
     */
    private void checkPayPassword() {

        if (loadingDialog != null) {
            loadingDialog.show();
        }

        String url = ApiConstants.appBaseUrl + "isExistsPayPassword.do";
        Request request = HttpUtils.getAsync(url + "?userId=" + userId);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(PersonInfoActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.getString("code");
                                if (code.equals("-500")) {

                                    showSetPayPasswordDialog();
                                } else if (code.equals("0")) {

                                    Intent intent = new Intent(PersonInfoActivity.this, ChangeZhiFuActivity.class);
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {

                                ToastUtils.showToast(PersonInfoActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Confirming opens SheZhiZhiFuMiMaActivity and closes the dialog; cancelling only closes it.
     */
    private void showSetPayPasswordDialog() {

        alertDialog = new ConfirmDialog(PersonInfoActivity.this);
        alertDialog.setMessage("您还没有设置支付密码，是否立即设置支付密码？");
        alertDialog.setConfirmButton("立即设置", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                Intent intent = new Intent(PersonInfoActivity.this, SheZhiZhiFuMiMaActivity.class);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Confirming opens AddBankActivity with "size" 0, the same target as the bind-card dialog,
     * then closes; cancelling only closes it.
     */
    private void showRealNameDialog(){

        alertDialog = new ConfirmDialog(this);
        alertDialog.setMessage("您还没有实名认证，是否立即实名认证？");
        alertDialog.setConfirmButton("前往认证", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                Intent intent = new Intent(PersonInfoActivity.this, AddBankActivity.class);
                intent.putExtra("size", 0);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
