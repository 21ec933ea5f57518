/*
 * Shows the signed-in user's total earnings with a distributor title, an avatar and a referral QR
 * code, and lets the user share either a referral link or a screenshot of the page. onCreate reads
 * login data from the loginInfo preferences and the level from the intent, then starts the
 * earnings request and the QR generation. The earnings request fills sumMoney, which the
 * link-share button needs before it will ask the server for a share URL. The screenshot button
 * first asks for external storage write permission, and onPermissionGranted with request code 1
 * then captures the window, writes it as a PNG and opens the share panel. Server responses are
 * Base64 text that is decrypted before being parsed as JSON, and code "0" marks success.
 */
package com.elriza.yhb;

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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from the back layout and both share views are routed to onClick.
 */
public class ShaiShouActivity extends PermissionActivity implements View.OnClickListener{
    private TextView shareUrlView, shareImgView;
    private RelativeLayout backLayout;
    private TextView sumMoneyView, resumeView;
    private ImageView headImageView, qrImageView;
    private LinearLayout mainLayout;
    /**
     * Empty until the earnings request succeeds. onClick checks it before link sharing, and
     * requestShareUrl sends it as the money parameter.
     */
    private String sumMoney;//收益总额
    /**
     * Set from distributorLevel in onCreate, and used in the summary sentence. A level outside 0
     * to 4 leaves it null.
     */
    private String levelName;
    private int distributorLevel;
    private String userId;
    private String phone;
    private String token;
    private String headImage;
    /**
     * Host for the registration link encoded in the QR code. The API calls use
     * ApiConstants.appBaseUrl instead.
     */
    private String baseUrl = ApiConstants.defaultHostUrl;

    /**
     * Created in initViews, shown before each network request or screenshot, and dismissed when
     * that work ends.
     */
    private Dialog loadingDialog;
    /**
     * One client is shared by the earnings request and the share URL request.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shai_shou);

        // initViews must run before the requests start, because their callbacks write to the views
        // it looks up.
        initViews();
        // Each value defaults to an empty string when its key is missing, so a missing phone still
        // builds the QR and share links with an empty parent value.
        SharedPreferences sp=getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        phone = sp.getString("phone", "");
        userId = sp.getString("userId", "");
        token = sp.getString("token", "");
        headImage = sp.getString("headImage", "");
        // Defaults to 0 when the extra is absent, which selects the first title.
        distributorLevel = getIntent().getIntExtra("distributorLvl", 0);
        switch(distributorLevel){
            case 0: levelName = "普通商户";break;
            case 1: levelName = "一级理财师";break;
            case 2: levelName = "二级理财师";break;
            case 3: levelName = "星级理财师";break;
            case 4: levelName = "会员商户";break;
        }

        ImageLoader.loadAvatar(this, headImage, headImageView);

        // Both calls run in the background and do not wait for each other. The revenue request
        // fills the text views, and createQrCode draws the QR image.
        loadTotalEarnings();
        //init QR image
        createQrCode();
    }

    /**
     * Posts userId, a signature and a timestamp to revenue/sumRevenue.do. On success it fills the
     * amount and the summary text and makes mainLayout visible.
     */
    private void loadTotalEarnings(){
        if(loadingDialog != null)
            loadingDialog.show();

        // No extra parameters are signed here, so the signature is computed from an empty map
        // together with userId and token.
        Map<String,String> params = new TreeMap<>();
        String sign = SignUtils.signRequest(params, userId, token);//使用treeMap按key排序
        // The timestamp is milliseconds divided by 1000, so 1234567 ms is sent as 1234 seconds.
        RequestBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "revenue/sumRevenue.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(ShaiShouActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog != null)
                    loadingDialog.dismiss();
                // A non-2xx response only dismisses the dialog. No toast is shown and the page
                // stays unfilled.
                if(response.isSuccessful()) {
                    // The body is read on the callback thread before posting, because string()
                    // consumes the stream, which can be read only once.
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is Base64 text: it is decoded, decrypted with AesUtils,
                                // then parsed. A parse error falls through to the data-error
                                // toast.
                                JSONObject jo = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jo.optString("code");
                                String msg = jo.optString("message");
                                if (code.equals("0")) {
                                    // getJSONObject and getString throw if result or sumMoney is
                                    // missing, which also ends in the data-error toast.
                                    JSONObject result = jo.getJSONObject("result");
                                    sumMoney = result.getString("sumMoney");
                                    sumMoneyView.setText(MoneyFormatter.formatTwoDecimals(sumMoney, 1));
                                    // The formatted amount is wrapped in a font tag so that
                                    // Html.fromHtml colors it inside the sentence.
                                    resumeView.setText(Html.fromHtml("我是余惠宝的" + levelName + "，我在余惠宝已经获取了<font color='#dd410b'>" + MoneyFormatter.formatTwoDecimals(sumMoney, 1) + "</font>元奖励，你也赶快来投资吧。"));
                                    mainLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(ShaiShouActivity.this, msg);
                                }
                            } catch (JSONException e1) {
                                ToastUtils.showToast(ShaiShouActivity.this, "服务器数据异常");
                            }

                        }
                    });
                }
            }
        });
    }


    /**
     * Builds a 600 by 600 QR image of the registration link, with the phone as the parent
     * parameter, writes it to a file, and loads that file into qrImageView.
     */
    private void createQrCode(){
        // The millisecond timestamp gives each call a new file name, for example qr_1234567.jpg.
        final String path = getSaveDir(this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg" ;
        // Generation and the file write run off the UI thread, and only setImageBitmap is posted
        // back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean f = QrCodeUtils.generateQrCode(baseUrl + "/member/regist?parent=" + phone, 600, 600,
                        BitmapFactory.decodeResource(getResources(), R.mipmap.app_aicon2), path);
                // If generation reports failure, the QR view is left unchanged and no message is
                // shown.
                if(f){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImageView.setImageBitmap(BitmapFactory.decodeFile(path));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Prefers the app-specific external files directory when storage is mounted.
     * getExternalFilesDir can still return null, and in that case the internal files directory is
     * used.
     */
    private String getSaveDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalFilesDir(null);
            if (file != null)
                return file.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    private void initViews(){
        shareUrlView = (TextView) findViewById(R.id.fenxiangUrl);
        shareUrlView.setOnClickListener(this);
        shareImgView = (TextView) findViewById(R.id.fenxiangImg);
        shareImgView.setOnClickListener(this);

        backLayout = (RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        sumMoneyView = (TextView) findViewById(R.id.sumMoney);
        resumeView = (TextView) findViewById(R.id.resume);
        headImageView = (ImageView)findViewById(R.id.headImage);
        qrImageView = (ImageView)findViewById(R.id.erweima);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.fenxiangUrl:
                // sumMoney is only set after the earnings request succeeds and is sent as the
                // money field, so sharing is blocked while it is null or blank.
                if(sumMoney == null || sumMoney.trim().length() <= 0){
                    ToastUtils.showToast(ShaiShouActivity.this, "页面数据未加载，请加载成功后再分享");
                    return;
                }
                requestShareUrl();
                break;
            case R.id.fenxiangImg:
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                String tips = "截图分享功能需要《写入存储卡权限》，请前往授予权限。";
                // Request code 1 is matched in onPermissionGranted, which then performs the
                // screenshot share.
                requestPermissionsWithRationale(permissions, 1, tips);
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Only request code 1 has a case here. Any other code does nothing beyond the base class
        // call.
        switch(requestCode) {
            case 1:
                if(loadingDialog != null)
                    loadingDialog.show();
                // The loading dialog is shown first. The capture, compression and file write then
                // run on the UI thread, where the views live.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        saveScreenshot();
                    }
                });
                break;
        }
    }

    /**
     * 截图
     */
    public Bitmap captureScreen(Activity context) {
        // Crops the window drawing cache to remove the status bar, using rect.top from the visible
        // frame as its height. On a 1080 by 1920 display with a top of 72, the result is 1080 by
        // 1848, taken from y = 72.
        View cv = context.getWindow().getDecorView();
        cv.buildDrawingCache();
        Rect rect = new Rect();
        cv.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Display display = context.getWindowManager().getDefaultDisplay();
        int widths = display.getWidth();
        int heights = display.getHeight();
        cv.setDrawingCacheEnabled(true);
        Bitmap bmp = cv.getDrawingCache();
        bmp = Bitmap.createBitmap(bmp, 0, statusBarHeight, widths,
                heights - statusBarHeight);
        cv.destroyDrawingCache();
        return bmp;
    }

    /**
     * Writes mBitmap as a PNG to spath + name and opens the image share panel for that file.
     * Nothing is written when external storage is not mounted.
     */
    private void saveBitmap(Bitmap mBitmap, String spath, String name) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(spath);
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so the parent of spath must already
                // exist.
                dir.mkdir();
            }

            // The two strings are joined with no separator, so spath must end with one.
            File file = new File(spath + name);//将要保存图片的路径
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                if (out != null) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    shareImage(spath + name);
                    out.flush();
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 截取当前窗口保存到存储卡后分享
     */
    private void saveScreenshot() {
        FileOutputStream out = null;
        // The full decor view is captured with the status bar included, unlike captureScreen,
        // which crops it off.
        View cv = getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bmp=cv.getDrawingCache();
        // getDrawingCache can return null, and then the method returns with nothing saved or
        // shared.
        if(bmp==null) {
            return;
        }
        try {
            // The file goes to YhbDownloads under the external storage root with the fixed name
            // s.png, so each share overwrites the previous screenshot.
            String path = Environment.getExternalStorageDirectory() + "/YhbDownloads";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(path, "s.png");
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            shareImage(file.getPath());
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(ShaiShouActivity.this, "分享失败了，请重试");
                }
            });
        }finally {
            // The dialog shown in onPermissionGranted is dismissed here whether or not the write
            // succeeded.
            if(loadingDialog != null)
                loadingDialog.dismiss();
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
    
    /**
     * Asks acmain/urlMessage.do for share content built from type 2 and the loaded earnings, then
     * opens the link share panel with the returned title, subtitle, url and image.
     */
    private void requestShareUrl(){
        if(loadingDialog != null)
            loadingDialog.show();

        // The signed map holds type and money, the same values repeated in the form body. The
        // TreeMap orders them as money, then type.
        Map<String, String> params = new TreeMap<>();
        params.put("type", "2");
        params.put("money", sumMoney);
        String sign = SignUtils.signRequest(params, userId, token);//使用treeMap按key排序
        RequestBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("type", "2")
                .add("sign", sign)
                .add("money", sumMoney)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/urlMessage.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.showToast(ShaiShouActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog != null)
                    loadingDialog.dismiss();
                // As with the earnings request, a non-2xx status ends with the dialog dismissed
                // and no message.
                if(response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jo = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
                                String code = jo.optString("code");
                                String msg = jo.optString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jo.optJSONObject("result");
                                    // optString returns an empty string for a missing field, so
                                    // absent values reach shareLink as empty strings instead of
                                    // throwing.
                                    String image = result.optString("image");
                                    String subTitle = result.optString("subTitle");
                                    String title = result.optString("title");
                                    String urll = result.optString("url");
                                    shareLink(title, subTitle, urll, image);
                                } else {
                                    ToastUtils.showToast(ShaiShouActivity.this, msg);
                                }
                            } catch (JSONException e1) {
                                ToastUtils.showToast(ShaiShouActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the share panel for a web link. The title is also used as the comment, and imagePath
     * is passed to setImageUrl.
     */
    private void shareLink(String title, String desc, String link, String imagePath) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        //在自动授权时可以禁用SSO方式
        oks.setTitle(title);
        oks.setText(desc);
        oks.setComment(title);
        oks.setImageUrl(imagePath);
        oks.setSite(getString(R.string.app_name));
        // The phone is appended as the parent parameter with & when the link already has a query,
        // and with ? otherwise. So a/b?id=3 becomes a/b?id=3&parent= plus the phone, and a/b
        // becomes a/b?parent= plus the phone. The same link is set as title URL, site URL and
        // share URL.
        if(link.contains("?"))
        {
            oks.setTitleUrl(link + "&parent=" + phone);
            oks.setSiteUrl(link + "&parent=" + phone);
            oks.setUrl(link + "&parent=" + phone);
        }
        else
        {
            oks.setTitleUrl(link + "?parent=" + phone);
            oks.setSiteUrl(link + "?parent=" + phone);
            oks.setUrl(link + "?parent=" + phone);
        }
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Opens the share panel for the local image file at path, with the app name as the site.
     */
    private void shareImage(String path) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(path);
        oks.setSite(getString(R.string.app_name));
        // 启动分享GUI
        oks.show(this);
    }
}
