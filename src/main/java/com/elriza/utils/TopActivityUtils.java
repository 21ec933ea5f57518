/*
 * Tells whether the top activity of the most recent running task has exactly the given class name.
 */
package com.elriza.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class TopActivityUtils {
    /**
     * 判断activity是否在栈顶
     * @param pKG activity的类名
     */
    public static boolean isTopActivity(Context context, String pKG) {
        // A null context or a null or empty name returns false without querying the system.
        if (context == null || TextUtils.isEmpty(pKG)) {
            return false;
        }

        // 获取activity管理器
        ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 获取最顶端的ACTIVITY
        List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(1);
        // getRunningTasks(1) asks for at most one task, the most recent one, and an empty or null
        // list gives false. The name must be the fully qualified class name, since that is what
        // getClassName returns.
        if (taskList != null && taskList.size() > 0) {
            // 获取顶端ACTIVITY的名字
            String name = taskList.get(0).topActivity.getClassName();
            // 顶端界面类名与传入名称相同则返回true
            return pKG.equals(name);
        }

        return false;
    }
}
