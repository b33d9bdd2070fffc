/*
 * Restarts the app's scheduled work after the device boots. On either boot action it reschedules
 * alarms, starts the countdown and lock services, then registers the screen receiver, all through
 * the shared DateAlarm.instance helper.
 */
package com.JalvaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        // Only these two boot actions are accepted; any other action makes the receiver do
        // nothing.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")) {
            DateAlarm.AlarmHelper helper = DateAlarm.instance;
            helper.scheduleAlarms(context);
            helper.startCountdownService(context);
            helper.startLockService(context);
            helper.registerScreenReceiver(context);
        }

    }
}
