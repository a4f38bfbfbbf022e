package com.brilero.app.brilero.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Base of receivers for the device idle (Doze) mode change. Filter is the filter to register them
 * with; launchMaskActivtiy briefly brings up MaskActivity, which wakes the app out of idle.
 */
public abstract class IdleChangeReceiver extends BroadcastReceiver {

    public static final IntentFilter Filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

    protected void launchMaskActivtiy(Context context) {
        Intent intent = new Intent(context, MaskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
