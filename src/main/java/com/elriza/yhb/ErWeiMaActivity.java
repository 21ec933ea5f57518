/*
 * Shows the logged-in user's invitation QR code and lets them share a screenshot of the screen.
 * onCreate reads the saved login values and fills the avatar and phone, then loadUserInfo posts a
 * signed request. The decrypted reply supplies the name and level, reveals the main layout, and
 * starts a worker thread that renders the QR image to a file before it is shown. Tapping share
 * goes through the storage permission request with code 1. onPermissionGranted then captures the
 * window, writes it to a PNG and hands that path to the share panel.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.QrCodeUtils;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PermissionActivity so the share button can go through requestPermissionsWithRationale
 * and get its result back in onPermissionGranted.
 */
public class ErWeiMaActivity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private ImageView headImage, qrImage;
    private TextView userNameText, levelText;
    private RelativeLayout mainLayout;
    /**
     * Filled from the loginInfo preferences in onCreate, each defaulting to an empty string when
     * the key is absent. trueName is set only from a successful userInfo reply. phone also becomes
     * the parent parameter of the QR link.
     */
    private String userId, token, phone, headImageUrl, trueName;
    /**
     * One client per activity instance, reused by loadUserInfo.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created in initViews and shared by the user-info request and the screenshot flow. It is made
     * non-cancelable, so it goes away only when the code dismisses it.
     */
    private Dialog loadingDialog;
    /**
     * Level code from the server. Only 0 to 4 change levelText.
     */
    private int userLevel;
    private ImageView shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_er_wei_ma);

        // Must run before the lines below, which write into the views it looks up.
        initViews();

        // 获取用户信息
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", "");
        token = sharedPreferences.getString("token", "");
        phone = sharedPreferences.getString("phone", "");
        headImageUrl = sharedPreferences.getString("headImage", "");

        ImageLoader.loadAvatar(this, headImageUrl, headImage);
        // The phone number stands in as the displayed name. The real name from the server goes
        // into levelText instead.
        userNameText.setText(phone);
        // Runs last, so userId and token are already loaded for signing.
        loadUserInfo();
    }

    private void initViews() {
        // 初始化控件
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        headImage = (ImageView) findViewById(R.id.headImage);
        qrImage = (ImageView) findViewById(R.id.erweima);
        userNameText = (TextView) findViewById(R.id.userName);
        levelText = (TextView) findViewById(R.id.level);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        shareButton = (ImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        loadingDialog = DialogUtil.createLoadingDialog(ErWeiMaActivity.this, "加载中");
        // Without this, a tap outside or the back key could close the dialog while a request or
        // capture is still running.
        loadingDialog.setCancelable(false);
    }

    private void loadUserInfo() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // 构建请求参数
        Map<String, String> params = new TreeMap<>();
        // The parameter map is empty, so only userId and token are given to SignUtils.signRequest.
        // The timestamp is sent in the form but is not in the map passed for signing.
        String sign = SignUtils.signRequest(params, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/userInfo.do")
                .post(formBody)
                .build();
        Call call = httpClient.newCall(request);
        // enqueue returns at once, and the callbacks run on an OkHttp worker thread. That is why
        // every view update below is wrapped in runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ErWeiMaActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The dialog is dismissed for every HTTP reply, whatever its status. A
                // non-successful status does nothing else: there is no toast and the main layout
                // stays hidden.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // 请求到后台数据
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread, because string() does I/O and an
                    // OkHttp body can be consumed only once.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 解析用户信息
                            try {
                                // The reply is Base64 text of AES ciphertext, so it is decoded,
                                // then decrypted, then parsed. Only JSON parse and field errors
                                // land in the catch below.
                                JSONObject jsonRoot = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String message = jsonRoot.getString("message");
                                // Success is judged by comparing the message text with the
                                // literal, not by a code field.
                                if (message.equals("成功")) {
                                    // 获取请求结果
                                    JSONObject result = jsonRoot.getJSONObject("result");
                                    trueName = result.getString("trueName");
                                    userLevel = result.getInt("userLevel");
                                    // Levels 0 to 4 each append their label in brackets to the
                                    // name. Any other value leaves levelText as the layout set it.
                                    switch (userLevel) {
                                        case 0://普通商户
                                            levelText.setText(trueName + "(普通商户)");
                                            break;
                                        case 1://一级理财师
                                            levelText.setText(trueName + "(一级理财师)");
                                            break;
                                        case 2://二级理财师
                                            levelText.setText(trueName + "(二级理财师)");
                                            break;
                                        case 3://星级理财师
                                            levelText.setText(trueName + "(星级理财师)");
                                            break;
                                        case 4://会员商户
                                            levelText.setText(trueName + "(会员商户)");
                                            break;
                                    }
                                    // 开启子线程 生成二维码
                                    final String qrPath = getSaveDir(ErWeiMaActivity.this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
                                    // The QR is encoded and written to disk on this worker thread
                                    // to keep that work off the UI thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Encodes the registration link with the user's phone
                                            // as parent, at 600 by 600, and passes the decoded
                                            // app_aicon2 bitmap as well. The image is shown only
                                            // when generateQrCode returns true. On false, the QR
                                            // view stays empty and no message appears.
                                            if (QrCodeUtils.generateQrCode(ApiConstants.defaultHostUrl + "/member/regist?parent=" + phone, 600, 600, BitmapFactory.decodeResource(ErWeiMaActivity.this.getResources(), R.mipmap.app_aicon2), qrPath)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The saved file is decoded back into a bitmap, so
                                                        // the file at qrPath is the only hand-off between
                                                        // the two threads.
                                                        qrImage.setImageBitmap(BitmapFactory.decodeFile(qrPath));
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    // 显示主窗口
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // Shows the server's own message text when the reply is not a
                                    // success.
                                    ToastUtils.showToast(ErWeiMaActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // Shown when the decrypted text is not JSON or lacks message,
                                // result, trueName or userLevel.
                                ToastUtils.showToast(ErWeiMaActivity.this, "服务器数据异常");
                            }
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
            case R.id.share:
                // Request code 1 must match the case in onPermissionGranted. A different code
                // would grant the permission but never start the capture.
                requestPermissionsWithRationale(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, 1, "截图分享功能需要《写入存储卡权限》，请前往授予权限。");
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The base class handling runs first, then this activity acts on its own request code.
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 1:
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                // The screenshot and file write run on the main thread, where the views live. The
                // loading dialog stays up until captureScreen finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captureScreen();
                    }
                });
                break;
        }
    }

    // 截图分享
    private void captureScreen() {
        FileOutputStream fos = null;
        View view = getWindow().getDecorView();
        // The drawing cache must be enabled and built before getDrawingCache returns a bitmap of
        // the whole window. It can return null, which the else branch handles.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            try {
                // A fixed folder at the root of external storage, which is why
                // WRITE_EXTERNAL_STORAGE is requested first. mkdir creates only this one level. If
                // the folder is still missing, opening the stream throws and the catch shows the
                // failure toast.
                String path = Environment.getExternalStorageDirectory() + "/YhbDownloads";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdir();
                }
                // The file name is fixed, so each share overwrites the previous screenshot.
                File imgFile = new File(path, "s.png");
                fos = new FileOutputStream(imgFile);
                // PNG is lossless, so Android ignores the quality value 100 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // Hands the absolute path of the written file to the share panel.
                shareImage(imgFile.getPath());
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(ErWeiMaActivity.this, "分享失败了，请重试");
                    }
                });
            } finally {
                // Runs on success and on failure alike, so the dialog shown in onPermissionGranted
                // is dismissed either way.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    // 获取二维码保存路径
    private String getSaveDir(Context context) {
        // Uses the app-specific external directory when storage is mounted and that directory is
        // available. Otherwise it falls back to internal app storage, so the QR file still has a
        // place to go.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {//如果外部的存储卡的可用的
            File filesDir = context.getExternalFilesDir(null);//不用去添加读写的权限
            if (filesDir != null) {
                return filesDir.getAbsolutePath();
            }
        }
        //如果因为特殊情况，就没有外部的存储卡，使用内部存储
        File file = context.getFilesDir();//  data/data目录
        return file.getAbsolutePath();
    }

    // 图片分享
    private void shareImage(String filePath) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(filePath);// 截图图片路径
        // The app's name from resources is passed as the share site label.
        oks.setSite(getString(R.string.app_name));
        // Opens the share panel over this activity, with the screenshot path set above.
        oks.show(this);
    }
}
