/*
 * Keeps the skin choice in the "skin_tag" preferences and caches it in the static skinType. The
 * setters use that cached value to pick either the skin resource or the default one for a view.
 * loadSkinType must run before the setters, or every view gets the default.
 */
package com.elriza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SkinUtils {

    /**
     * Only "1" selects the alternate skin; any other value means default. It is shared by the
     * whole process.
     */
    public static String skinType="0";

    public static void loadSkinType(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("skin_tag", context.MODE_PRIVATE);
        // Falls back to "0" when nothing has been saved yet.
        skinType = sp.getString("skin_type","0");
    }

    public static String getPreference(Context context,String key,String defaultStr)
    {
        SharedPreferences sp = context.getSharedPreferences("skin_tag", context.MODE_PRIVATE);
        return sp.getString(key,defaultStr);
    }

    public static void savePreference(Context context,String key,String str)
    {
        SharedPreferences sp = context.getSharedPreferences("skin_tag", context.MODE_PRIVATE);
        // commit writes synchronously; saving "skin_type" here does not change skinType until
        // loadSkinType runs again.
        sp.edit().putString(key,str).commit();
    }

    public static void setSkinBackground(Context context,View v,int resourceId,int skinId)
    {
        if(skinType.equals("1")) //换肤
        {
            v.setBackground(ContextCompat.getDrawable(context, skinId));
        }
        else  //默认
        {
            v.setBackground(ContextCompat.getDrawable(context, resourceId));
        }
    }

    /**
     * v must be a TextView, or the cast throws ClassCastException.
     */
    public static void setSkinTextColor(Context context,View v,int resourceId,int skinId) {
        if (skinType.equals("1")) //换肤
        {
            ((TextView)v).setTextColor(ContextCompat.getColor(context, skinId));
        }
        else   //默认
            {
            ((TextView)v).setTextColor(ContextCompat.getColor(context, resourceId));
        }
    }

    /**
     * v's layout params must be LinearLayout.LayoutParams, meaning its parent is a LinearLayout;
     * all four sizes are passed through DialogUtil.dpToPx first.
     */
    public static void setSkinLayoutSize(Context context,View v,int defaultWidth,int defaultHeight,int skinWidth,int skinHeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();

        if (skinType.equals("1")) //换肤
        {
            params.width = DialogUtil.dpToPx(context, skinWidth);
            params.height = DialogUtil.dpToPx(context, skinHeight);
            v.setLayoutParams(params);
        }
        else //默认
            {
            params.width = DialogUtil.dpToPx(context, defaultWidth);
            params.height = DialogUtil.dpToPx(context, defaultHeight);
            v.setLayoutParams(params);
        }
    }

}
