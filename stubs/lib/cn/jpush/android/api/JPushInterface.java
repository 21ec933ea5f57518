// Stand-in for the JPush client's JPushInterface (cn.jpush.android.api), a push service that is not
// rebuilt here: it registers nowhere and receives nothing, so the registration id stays empty, as it is
// before a real registration succeeds.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
