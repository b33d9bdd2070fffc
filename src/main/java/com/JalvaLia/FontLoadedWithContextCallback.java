/*
 * When the font loads, sets it as the primary typeface, marks the title font loaded and the widget
 * drawer ready, then redraws the widgets with the stored context, so the refresh already sees the
 * new typeface.
 */
package com.JalvaLia;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public final class FontLoadedWithContextCallback extends ResourcesCompat.FontCallback {
       final Context context;
    FontLoadedWithContextCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFontRetrievalFailed(int code) {
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        DateAlarm.AlarmHelper helper = DateAlarm.instance;
        helper.setPrimaryTypeface(typeface);
        DateAlarm.setTitleFontLoaded(true);
        ClockWidgetProvider.drawer.setReady(true);
        helper.refreshWidgets(this.context);
    }
}
