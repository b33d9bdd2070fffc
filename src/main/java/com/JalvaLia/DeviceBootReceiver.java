package com.JalvaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import e.i.b.d_2;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        d_2.d(context, "context");
        d_2.b(intent);
        // Reacts to either boot action and ignores any other. Alarms are scheduled before the
        // countdown, lock and screen services start.
        if (d_2.a(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || d_2.a(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")) {
            DateAlarm.AlarmHelper helper = DateAlarm.instance;
            helper.scheduleAlarms(context);
            helper.startCountdownService(context);
            helper.startLockService(context);
            helper.registerScreenReceiver(context);
        }

    }
}
