/*
 * Splash screen that shows a randomly chosen advertisement and a four-second countdown before
 * moving on. timerHandler ticks once a second; each tick re-posts itself and calls countDown,
 * which navigates when the count reaches zero. The skip button and the countdown both choose the
 * next screen from the isLock preference: gesture login when it is set, the main page otherwise.
 * Tapping the ad instead opens BannerActivity with the ad's link. Two requests start in onCreate:
 * one fetches the ad list and loads a random picture, the other stores skin settings in
 * preferences.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elriza.app.App;
import com.elriza.model.BannerItem;
import com.elriza.config.ApiConstants;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等待页面-广告页面
 */
public class WaitActivity extends PermissionActivity{
    /**
     * Seconds left, decremented once per tick: it reads 3 after one second and reaches 0 at the
     * fourth tick, when the next screen starts.
     */
    private int countdown=4;
    private LinearLayout skipLayout;//跳转
    /**
     * Null until the ad list arrives; the ad click handler falls back to a fixed URL in that case.
     */
    private BannerItem selectedAd;// 随机选中的广告
    private List<BannerItem> ads;
    private ImageView adImage;//广告图片
    private TextView countText;//倒计时
    private Animation blinkAnim;//倒计时动画


    private OkHttpClient httpClient=new OkHttpClient();
    private SharedPreferences prefs;

    /**
     * Each message with what 0 schedules the next one a second later before updating the text, so
     * ticks continue until removeMessages(0) in a navigation handler or onDestroy stops them.
     */
    private Handler timerHandler=new Handler(){//倒计时
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==0){
                timerHandler.sendEmptyMessageDelayed(0,1000);
                countText.setText(""+ countDown());
                // Resetting lets the blink animation replay on every tick rather than only once.
                blinkAnim.reset();
                countText.startAnimation(blinkAnim);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wait);
        adImage=(ImageView) findViewById(R.id.waitImg);
        // The bundled loading image is shown first and stays if the ad request fails or yields no
        // ads.
        Glide.with(this)
                .load(Integer.valueOf(R.mipmap.app_loading2))
                .into(adImage);
        skipLayout=(LinearLayout)findViewById(R.id.jump);
        countText= (TextView) findViewById(R.id.num);
        blinkAnim= AnimationUtils.loadAnimation(this, R.anim.anim_text);
        // The first tick comes after one second; until then the counter shows its layout text.
        timerHandler.sendEmptyMessageDelayed(0,1000);//开始倒计时

        prefs=this.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);//登录信息

        ads=new ArrayList<>();

        skipLayout.setOnClickListener(new View.OnClickListener() {//跳转
            @Override
            public void onClick(View v) {
                if (prefs!=null){
                    // The lock flag is re-read from preferences into the shared App.isLock at
                    // navigation time, so a change saved elsewhere is seen here.
                    App.isLock=prefs.getBoolean("isLock",false);
                }
                if (App.isLock){
                    Intent intent=new Intent(WaitActivity.this, GestureLoginActivity.class);//手势密码登录页面
                    startActivity(intent);
                    // Pending ticks are removed before finishing so the countdown cannot also
                    // start a screen.
                    timerHandler.removeMessages(0);
                    finish();
                }else {
                    Intent intent=new Intent(WaitActivity.this, MainActivity.class);//主页面
                    startActivity(intent);
                    timerHandler.removeMessages(0);
                    finish();
                }
            }
        });

        fetchAdvertisement();//广告
        loadSkinConfig();

        adImage.setOnClickListener(new View.OnClickListener() {//广告点击
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(WaitActivity.this,BannerActivity.class);//详情
                // An ad with a blank URL, or no ad yet, opens the fixed home page instead.
                if (selectedAd!=null&&selectedAd.getUrl().toString().trim().length()>0){
                    intent.putExtra("url",selectedAd.getUrl());
                }else {
                    intent.putExtra("url","http://www.homepage.example");
                }

                startActivity(intent);
                timerHandler.removeMessages(0);
                finish();
            }
        });
    }

    /**
     * 倒计时减一, 到0时跳转到下一页面
     */
    private int countDown() {
        // With countdown 1 on entry it becomes 0 here, the next screen starts and the activity
        // finishes; the returned 0 is still written to the counter.
        countdown--;
        if (prefs!=null){
            App.isLock=prefs.getBoolean("isLock",false);
        }
        if (countdown==0&&App.isLock){
            Intent intent=new Intent(WaitActivity.this, GestureLoginActivity.class);
            startActivity(intent);
            finish();
        }else if (countdown==0&&!App.isLock){
            Intent intent=new Intent(WaitActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return countdown;
    }

    /**
     * 获取皮肤配置并保存
     */
    private void loadSkinConfig(){
        // Runs independently of the countdown; its result only lands in preferences, and failures
        // are ignored.
        httpClient.newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl+"index/getIndexUrlMessage.do")).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This callback stays on the OkHttp worker thread; it touches no views, only
                // preferences through SkinUtils.
                if (response.isSuccessful()){
                    final String body=response.body().string();
                    try {
                        JSONObject obj=new JSONObject(body);
                        String code=obj.optString("code");
                        obj.optString("message");
                        if (code.equals("0")){
                            JSONObject result = obj.optJSONObject("result");
                            String skin = result.optString("skin");
                            // An empty skin value is stored as "0".
                            if (skin.length() == 0) {
                                skin = "0";
                            }
                            SkinUtils.savePreference(WaitActivity.this, "skin_type", skin);
                            // getString throws if url or activityIsOpen is missing; the exception
                            // is swallowed, leaving skin_type saved but the later keys untouched.
                            String bannerUrl = result.getString("url");
                            SkinUtils.savePreference(WaitActivity.this, "skin_bannerUrl", bannerUrl);
                            String activityOpen = result.getString("activityIsOpen");
                            SkinUtils.savePreference(WaitActivity.this, "skin_banner", activityOpen);
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        });
    }


    private void fetchAdvertisement() {

        // Plain GET with no parameters or signature.
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl+"index/getAdvertisementPage.do").build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()){
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject obj = new JSONObject(body);
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                // The list is rebuilt from scratch on each reply.
                                ads.clear();
                                if (code.equals("0")) {
                                    JSONObject result = obj.getJSONObject("result");
                                    JSONArray arr = result.getJSONArray("dataList");
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject temp = arr.getJSONObject(i);
                                        // Only the image and url fields are used; the other
                                        // BannerItem slots get empty strings.
                                        ads.add(new BannerItem(temp.optString("image"), "", temp.optString("url"), "", ""));
                                    }

                                    // Nothing is loaded when the list is empty; the main-thread
                                    // check guards the Glide call, and this runnable already runs
                                    // there through runOnUiThread.
                                    if(ads == null || ads.size() <= 0 || !com.bumptech.glide.util.Util.isOnMainThread()){
                                    } else {
                                        // Picks uniformly among the ads, e.g. with 3 ads
                                        // nextInt(3) yields 0, 1 or 2.
                                        selectedAd = ads.get(new Random().nextInt(ads.size()));
                                        // The application context keeps the load from depending on
                                        // this short-lived activity; on a load error the bundled
                                        // image is shown.
                                        Glide.with(WaitActivity.this.getApplicationContext())
                                                .load(selectedAd.getImage())
                                                .error(R.mipmap.app_loading2)
                                                .fitCenter()
                                                .into(adImage);
                                    }
                                } else {
                                    ToastUtils.showToast(WaitActivity.this, message);
                                }

                            } catch (JSONException e) {
                                ToastUtils.showToast(WaitActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the handler does not call countDown after the activity is gone.
        timerHandler.removeMessages(0);
    }
}
