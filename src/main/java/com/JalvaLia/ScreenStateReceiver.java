/*
 * Pauses and resumes the tickers of the two OnLock services on screen events. SCREEN_ON restarts
 * the ticker of each service that is running, SCREEN_OFF stops it, and any other action does
 * nothing.
 */
package com.JalvaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_ON")) {
            OnLock_ServiceCountdown.Companion companion = OnLock_ServiceCountdown.Companion;
            // A ticker is touched only while its service reports running, so a screen event never
            // starts a ticker for a stopped service; the two services are checked independently of
            // each other.
            if (companion.isRunning()) {
                companion.runTicker();
            }
            OnLock_Service.ServiceHelper serviceHelper = OnLock_Service.helper;
            if (serviceHelper.isRunning()) {
                serviceHelper.tick();
            }
        } else if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_OFF")) {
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
