/*
 * Listens for connectivity broadcasts and shows a toast only when no active network is connected;
 * it ignores any other action.
 */
package com.elriza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elriza.utils.ToastUtils;

/**
 * Registered by MainActivity for connectivity changes: tells the user when the network is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network, so the toast still shows.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null and a
        // disconnected network both count as offline.
        if (info == null || !info.isConnected()) {
            ToastUtils.showToast(context, "网络连接已断开，请检查网络设置");
        }
    }
}
