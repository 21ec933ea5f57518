/*
 * Adjusts the status bar for an Activity on KitKat and later. applyStatusBar makes the bar
 * translucent and lets the SystemBarTintManager library draw colorPrimaryDark behind it. init and
 * setTranslucent instead make the bar fully transparent (translucent on KitKat) and let the layout
 * start at the top of the screen. getStatusBarHeight gives the height a top spacer view needs in
 * that layout.
 */
package com.elriza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.elriza.yhb.R;

public class StatusBarUtils {

    public static void applyStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            setTranslucentStatus(activity, true);
        }

        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        // The tint manager draws a coloured view under the translucent bar; without enabling it,
        // the window content shows through.
        tintManager.setStatusBarTintEnabled(true);
        //使用颜色资源
        tintManager.setStatusBarTintResource(R.color.colorPrimaryDark);
    }

    //设置状态栏全透明
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // OR sets only this bit and AND with its complement clears only this bit, leaving the
        // window's other flags unchanged.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    //全屏布局：状态栏透明，内容从屏幕顶端开始
    public static void init(Activity activity) {
        setTranslucentStatus(activity);
    }

    public static void setTranslucent(Activity activity) {
        setTranslucentStatus(activity);
    }

    /**
     * On Lollipop and later, the translucent flag is cleared so the system does not draw its own
     * scrim. The layout flags extend content under the bar, and the bar background is then drawn
     * in transparent. KitKat falls back to the translucent flag, and older versions are left
     * unchanged.
     */
    public static void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window win = activity.getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
        }
    }

    //状态栏高度，供顶部占位视图使用
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no such dimension, and 0 is returned in
        // that case.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

}
