package com.elriza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elriza.utils.CallbackRegistry;

/**
 * Declared in the manifest for the red-packet rain's pushes (MainActivity.ACTION_ZHEZHAO with the
 * countdown's seconds as "data", MainActivity.ACTION_HONGBAO): hands the action and its number to
 * CallbackRegistry, which MainActivity joins.
 */
public class RedPacketReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CallbackRegistry.getInstance().notifyListeners(intent.getAction(), intent.getIntExtra("data", 0));
    }
}
