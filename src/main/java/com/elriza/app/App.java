/*
 * Sets up the app and holds shared static state. onCreate loads the skin type and sets the API
 * host from saved preferences. It then starts the push and share SDKs and stores the instance for
 * getInstance. registerActivity keeps activities in a static map keyed by name.
 */
package com.elriza.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.elriza.config.ApiConstants;
import com.elriza.utils.SkinUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Application that reads the API host from sharedPreferences, initializes the SDKs
 * and keeps track of registered activities.
 */
public class App extends Application {

    public static boolean isLock = false;
    public static boolean isLogin = false;
    public static boolean needsRefresh = false;
    private static Application instance;
    public static Map<String, Activity> activities = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        SkinUtils.loadSkinType(this);
        SharedPreferences preferences = getSharedPreferences("ip_tag", MODE_PRIVATE);
        ApiConstants.defaultHostUrl = preferences.getString("ip_tag", "http://www.service-host.example");
        ApiConstants.appBaseUrl = ApiConstants.defaultHostUrl + "/app2/";
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        ShareSDK.initSDK(this);
        instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * Does nothing when show is false, so callers can turn toasts off with a flag.
     */
    public static void showToast(Context context, String text, boolean show) {
        if(show)
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

    public static void registerActivity(Activity activity, String name) {
        // Registering a second activity under an existing name replaces the first in the map.
        activities.put(name, activity);
    }

    public static void finishActivities(String name) {
        for(String str : activities.keySet()) {
            activities.get(name).finish();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so multidex is installed before any SDK setup.
        MultiDex.install(this);
    }
}
