/*
 * Opens either GuideActivity or WaitActivity straight away and then finishes, so the splash screen
 * is not left on the back stack. The choice depends on the "guide_activity" value in the "my_pref"
 * preferences.
 */
package com.elriza.yhb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.elriza.utils.StatusBarUtils;

public class SplashActivity extends PermissionActivity {

    private static final String PREF_NAME = "my_pref";
    private static final String KEY_GUIDE = "guide_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBar(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        Intent intent = new Intent();
        if (shouldShowGuide(this, this.getClass().getName())) {
            intent.setClass(this, GuideActivity.class);
        } else {
            intent.setClass(this, WaitActivity.class);
        }
        startActivity(intent);
        finish();
    }

    // the guide is shown until its preference has been set to "false"
    private boolean shouldShowGuide(Context context, String name) {
        // As called from onCreate, the context is this activity and the name is a non-empty class
        // name, so execution always reaches the preference check.
        if (context == null || name == null || "".equalsIgnoreCase(name))
            return false;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        // A missing key reads as "", which is not "false", so the guide is shown; the comparison
        // ignores case, so "FALSE" also skips the guide.
        String state = pref.getString(KEY_GUIDE, "");
        return !state.equalsIgnoreCase("false");
    }
}
