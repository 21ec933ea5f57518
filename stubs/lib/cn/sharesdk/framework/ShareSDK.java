// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework), a share service that is not rebuilt here:
// there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
