/*
 * Shows the signed-in user's total earnings on a share card and lets them share either a web link
 * supplied by the server or a screenshot of the screen. onCreate reads login data from the
 * "loginInfo" preferences and then starts two independent jobs: an OkHttp POST for the earnings
 * sum, and a background thread that writes a QR code image file. Both network calls sign a sorted
 * parameter map with SignUtils, post it with userId and a timestamp in seconds, and decode the
 * reply from Base64 and then AES before reading JSON whose "code" of "0" means success. Link
 * sharing is allowed only after sumMoney has loaded. Screenshot sharing first asks for storage
 * permission, and the grant callback for request code 1 runs the capture on a worker thread.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elriza.config.ApiConstants;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.QrCodeUtils;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 晒收益
 *
 */
public class ShaiShouYiActivity extends PermissionActivity implements View.OnClickListener{
    /**返回按钮*/
    private RelativeLayout backLayout;
    /**用户id*/
    private String userId;
    /**用户手机号*/
    private String phone;
    /**token值*/
    private String token;
    /**头像*/
    private String headImage;
    /**总收益*/
    private String sumMoney;
    /**用户真实姓名*/
    private String trueName;
    /**总收益,用户信息摘要*/
    private TextView sumMoneyView,resumeView;
    /**二维码，头像*/
    private ImageView qrImageView,headImageView;
    /**分享链接，分享截图*/
    private TextView shareUrlView,shareImgView;
    /**主布局*/
    private LinearLayout mainLayout;
    /**加载框*/
    private Dialog loadingDialog;
    /**
     * Holds userId, phone, token and headImage under the "loginInfo" file. Those values are
     * written by other screens.
     */
    private SharedPreferences loginPrefs;
    /**
     * A single client serves both requests, so they share its connection pool.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**请求域名*/
    private String baseUrl = ApiConstants.defaultHostUrl;
    /**用户级别*/
    private int distributorLevel;
    //分销商级别文字
    private String levelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shai_shou_yi);
        // Binds every view and creates loadingDialog. It must run before ImageLoader and the
        // network callbacks touch those fields.
        initViews();
        loginPrefs = getSharedPreferences("loginInfo",Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings rather than null.
        userId = loginPrefs.getString("userId","");
        phone = loginPrefs.getString("phone","");
        token = loginPrefs.getString("token","");
        headImage = loginPrefs.getString("headImage","");
        // The level arrives as the intent extra "distributorLvl" and defaults to 0. Only 1, 2 and
        // 3 assign a label; any other value leaves levelName null.
        distributorLevel = getIntent().getIntExtra("distributorLvl",0);
        switch (distributorLevel){
            case 1:
                levelName = "一级理财师";
                break;
            case 2:
                levelName = "二级理财师";
                break;
            case 3:
                levelName = "星级理财师";
                break;
        }
        ImageLoader.loadAvatar(this,headImage,headImageView);
        // Both jobs run concurrently, because the QR code needs only the phone and not the
        // earnings reply.
        loadTotalEarnings();
        createQrCode();
    }


    /**
     * Fetches the earnings sum and the user's real name and fills the amount and summary views.
     * Only on success does it reveal mainLayout, so the card stays hidden when the request or
     * parsing fails.
     */
    private void loadTotalEarnings() {
        if (loadingDialog != null) loadingDialog.show();
        // No business parameters are needed here, so the empty map is signed together with userId
        // and token.
        Map<String, String> map = new TreeMap<>();
        String sign = SignUtils.signRequest(map,userId,token);
        FormBody formBody = new FormBody.Builder()
                .add("userId",userId)
                .add("sign",sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000L))
                .build();
        Request  request = new Request
                .Builder()
                .url(ApiConstants.appBaseUrl + "revenue/sumRevenue.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls its callbacks on a background thread, so dismissing the dialog and
                // showing the toast are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog!=null)loadingDialog.dismiss();
                        ToastUtils.showToast(ShaiShouYiActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog!=null)loadingDialog.dismiss();
                if (response.isSuccessful()){
                    // string() does blocking I/O, so the body is read here on the callback thread.
                    // Only the finished String is handed to the UI thread.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reply is Base64 text of AES ciphertext, so it is decoded and
                                // then decrypted to get the JSON.
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = object.optString("code");
                                String message = object.optString("message");
                                // optString returns "" for a missing code, so a reply with no code
                                // takes the else branch and shows the server message.
                                if (code.equals("0")){
                                    JSONObject object1 = object.getJSONObject("result");
                                    sumMoney = object1.getString("sumMoney");
                                    // The same formatted amount is used in the large figure and in
                                    // the summary sentence below.
                                    sumMoneyView.setText(MoneyFormatter.formatTwoDecimals(sumMoney,1));
                                    trueName = object1.getString("trueName");
                                    // Html.fromHtml renders the font tags, so the name and the
                                    // amount appear in colour #dd410b inside the plain sentence.
                                    resumeView.setText(Html.fromHtml("我是余惠宝的"+levelName+"<font color='#dd410b'>" + trueName + "</font>，我在余惠宝已经获取了<font color='#dd410b'>"+ MoneyFormatter.formatTwoDecimals(sumMoney,1) +"</font>元收益，你也赶快来投资吧。"));
                                    //显示内容
                                    mainLayout.setVisibility(View.VISIBLE);
                                }else{
                                    ToastUtils.showToast(ShaiShouYiActivity.this,message);
                                }
                            } catch (JSONException e) {
                                // Reached when decrypted text is not JSON, or when getJSONObject
                                // or getString finds result, sumMoney or trueName missing.
                                ToastUtils.showToast(ShaiShouYiActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Builds a 600x600 QR image that encodes the registration link with the user's phone as the
     * parent parameter and the app icon passed in. It writes the image to a file and shows it only
     * when generation returns true.
     */
    private void createQrCode() {
        //二维码图片的保存路径
        final String path = getStorageDir(this)+File.separator+"qr_"+System.currentTimeMillis()+".jpg";
        // Generating the code and decoding the icon happen off the UI thread; only setImageBitmap
        // is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //生成二维码
                if (QrCodeUtils.generateQrCode(baseUrl+"/member/regist?parent=" + phone,600,600,BitmapFactory.decodeResource(ShaiShouYiActivity.this.getResources(), R.mipmap.app_aicon2),path)){
                    //显示图片
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The image is read back from the file that generateQrCode wrote to
                            // path.
                            qrImageView.setImageBitmap(BitmapFactory.decodeFile(path));
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Returns the app-specific external files directory when media is mounted and that call
     * returns non-null. Otherwise it returns the internal files directory.
     */
    private String getStorageDir(Context context) {
        // 是否有外部存储，并且已经挂载
        boolean isExternalStorageEnable = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        String path = null;
        // 如果有外部存储，则获取它的路径
        if (isExternalStorageEnable) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                path = file.getAbsolutePath();
            } else {
                file = context.getFilesDir();
                path = file.getAbsolutePath();
            }
        } else {
            // 没有外部存储，
            File file = context.getFilesDir();
            path = file.getAbsolutePath();
        }
        return path;
    }

    private void initViews() {
        shareUrlView = (TextView) findViewById(R.id.fenxiangUrl);
        // This activity handles clicks for link sharing, screenshot sharing and back.
        shareUrlView.setOnClickListener(this);
        shareImgView = (TextView) findViewById(R.id.fenxiangImg);
        shareImgView.setOnClickListener(this);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        sumMoneyView = (TextView) findViewById(R.id.sumMoney);
        resumeView = (TextView) findViewById(R.id.resume);
        headImageView = (ImageView) findViewById(R.id.headImage);
        qrImageView = (ImageView) findViewById(R.id.erweima);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.fenxiangUrl:
                // sumMoney is sent as the "money" parameter of the share request, so a null or
                // blank value means the earnings have not loaded yet.
                if (sumMoney==null||sumMoney.trim().length()<=0){
                    ToastUtils.showToast(this,"页面数据未加载，请加载成功后再分享");
                    return;
                }
                requestShareUrl();
                break;
            case R.id.fenxiangImg:
                // Request code 1 must match the case in onPermissionGranted, which starts the
                // screenshot only after the grant.
                requestPermissionsWithRationale(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1,"截图分享功能需要《写入存储卡权限》，请前往授予权限。");
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode){
            case 1:
                if (loadingDialog!=null) loadingDialog.show();
                // saveScreenshot blocks while it waits for the UI thread to capture and then
                // writes a file, so it needs its own thread.
                new Thread(){
                    @Override
                    public void run() {
                        saveScreenshot();
                    }
                }.start();
                break;
        }
    }

    /**
     * 可获取指定activity不带状态栏的截图
     */
    public Bitmap captureScreen(Activity activity) {
        // Crops the decor view's drawing cache, removing the strip above the visible frame (the
        // status bar). For example, a 1080x1920 display with rect.top 72 gives a 1080x1848 bitmap
        // that starts at y=72.
        View cv = activity.getWindow().getDecorView();
        cv.buildDrawingCache();

        Rect rect = new Rect();
        cv.getWindowVisibleDisplayFrame(rect);
        int rectTop = rect.top;

        Display display = activity.getWindowManager().getDefaultDisplay();

        int realScreenWidth = display.getWidth();
        int realScreenHeight = display.getHeight();

        cv.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(cv.getDrawingCache(), 0, rectTop, realScreenWidth, realScreenHeight - rectTop);
        cv.destroyDrawingCache();

        return bmp;
    }
    /**
     * 保存图像
     */
    private void saveBitmap(Bitmap bitmap, String storePath, String bitName) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 判断文件夹存在不存在
            File file = new File(storePath);
            if (!file.exists()) {
                file.mkdir();
            }
            // 判断文件是否存在
            file = new File(storePath + bitName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // 写入SD卡
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                if (null != fos) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    shareImage(storePath + bitName);
                    fos.flush();
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                // Errors from opening or writing the stream are printed and swallowed, while an
                // IOException from createNewFile propagates to the caller.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveScreenshot(){
        // View drawing must happen on the UI thread. The FutureTask is a Runnable posted by
        // runOnUiThread, and get() blocks this worker thread until it has run.
        FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                //获得屏幕
                View screenThree = getWindow().getDecorView();
                //首先设置view可以缓存
                screenThree.setDrawingCacheEnabled(true);
                //生成view的绘制缓存
                screenThree.buildDrawingCache();
                //获得缓存中的图片
                Bitmap cache = screenThree.getDrawingCache();
                // The copy detaches the image from the view's drawing cache, which the view can
                // rebuild or release. A null cache yields null.
                return cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false);
            }
        });
        runOnUiThread(capture);
        Bitmap map;
        try {
            map = capture.get();
        } catch (Exception e) {
            map = null;
        }
        if (map!=null){
            FileOutputStream out = null;
            try{
                String storePath = Environment.getExternalStorageDirectory() + "/YhbDownloads";
                File appDir = new File(storePath);
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                // The fixed name s.png means each screenshot share overwrites the previous file.
                File file = new File(storePath, "s.png");
                out = new FileOutputStream(file);
                Bitmap bitmap = map;
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                shareImage(file.getPath());
            }catch(Exception e){
                // This code runs on the worker thread, so the toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(ShaiShouYiActivity.this,"分享失败了，请重试");
                    }
                });
            }finally {
                if (loadingDialog!=null)loadingDialog.dismiss();
                if (out!=null){
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the share title, subtitle, image and url for type "5" with the current
     * earnings, then opens the share panel on the UI thread.
     */
    private void requestShareUrl() {
        if (loadingDialog!=null) loadingDialog.show();
        Map<String,String> map = new TreeMap<>();
        // The same type and money values go into the signed map and into the form body. TreeMap
        // keeps the keys in sorted order for signing.
        map.put("type","5");
        map.put("money",sumMoney);
        String sign = SignUtils.signRequest(map,userId,token);
        FormBody formBody = new FormBody.Builder()
                .add("userId",userId)
                .add("type","5")
                .add("money",sumMoney)
                .add("sign",sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis()/1000L))
                .build();
        Request request  = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/urlMessage.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog!=null)loadingDialog.dismiss();
                        ToastUtils.showToast(ShaiShouYiActivity.this,"连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog!=null)loadingDialog.dismiss();
                if (response.isSuccessful()){
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String url;
                                String title;
                                String subTitle;
                                String img;
                                String code = object.optString("code");
                                String message = object.optString("message");
                                if (code.equals("0")){
                                    JSONObject object1 = object.optJSONObject("result");
                                    // Missing fields come back from optString as "", so the share
                                    // panel still opens with blank parts.
                                    img = object1.optString("image");
                                    subTitle = object1.optString("subTitle");
                                    title = object1.optString("title");
                                    url = object1.optString("url");
                                    //分享
                                    shareWebLink(title,subTitle,url,img);
                                }else{
                                    ToastUtils.showToast(ShaiShouYiActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ShaiShouYiActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * 分享链接到社交平台
     */
    private void shareWebLink(String title,String content,String url,String imgUrl){
        // Opens the share panel for a web link. The page url gains a parent parameter carrying the
        // user's phone, and the same link is used as title, site and target URL.
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle(title);
        // 分享文本
        oks.setText(content);
        // 评论使用标题
        oks.setComment(title);
        // imageUrl是图片的网络路径
        oks.setImageUrl(imgUrl);

        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // The separator depends on whether a query already exists. "page?id=7" becomes
        // "page?id=7&parent=" plus the phone, while "page" becomes "page?parent=" plus the phone.
        if (url.contains("?")) {
            oks.setTitleUrl(url+"&parent="+ phone);
            oks.setSiteUrl(url+"&parent="+ phone);
            oks.setUrl(url+"&parent="+ phone);
        } else {
            oks.setTitleUrl(url+"?parent="+ phone);
            oks.setSiteUrl(url+"?parent="+ phone);
            oks.setUrl(url+"?parent="+ phone);
        }
        // 启动分享GUI
        oks.show(this);
    }
    /**
     * 分享图片
     */
    private void shareImage(String imgPath){
        // Shares a local image file by path instead of a network image, with the app name as the
        // site.
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(imgPath);
        oks.setSite(getString(R.string.app_name));
        // 启动分享GUI
        oks.show(this);
    }
}
