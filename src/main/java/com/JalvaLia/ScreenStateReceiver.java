package com.JalvaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import e.i.b.d_2;

public final class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        d_2.d(context, "context");
        d_2.b(intent);
        // On screen on, the countdown ticker and the lock-service tick restart. Each is touched
        // only if its service reports running.
        if (d_2.a(intent.getAction(), "android.intent.action.SCREEN_ON")) {
            OnLock_ServiceCountdown.Companion companion = OnLock_ServiceCountdown.Companion;
            if (companion.isRunning()) {
                companion.runTicker();
            }
            OnLock_Service.ServiceHelper serviceHelper = OnLock_Service.helper;
            if (serviceHelper.isRunning()) {
                serviceHelper.tick();
            }
        } else if (d_2.a(intent.getAction(), "android.intent.action.SCREEN_OFF")) {
            OnLock_ServiceCountdown.Companion companion = OnLock_ServiceCountdown.Companion;
            if (companion.isRunning()) {
                companion.stopTicker();
            }
            OnLock_Service.ServiceHelper serviceHelper = OnLock_Service.helper;
            if (serviceHelper.isRunning()) {
                serviceHelper.stopTicking();
            }
        }

    }
}
