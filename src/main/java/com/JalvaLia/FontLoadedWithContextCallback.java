package com.JalvaLia;

import android.content.Context;
import android.graphics.Typeface;

import b.e.i.f_2;

public final class FontLoadedWithContextCallback extends f_2.c_2 {
       final Context context;
    FontLoadedWithContextCallback(Context context) {
        this.context = context;
    }

    @Override
    public void a(int code) {
    }

    @Override
    public void b(Typeface typeface) {
        DateAlarm.AlarmHelper helper = DateAlarm.instance;
        // The typeface, the loaded flag and drawer readiness are all set before refreshWidgets, so
        // that refresh already sees them updated.
        helper.setPrimaryTypeface(typeface);
        DateAlarm.setTitleFontLoaded(true);
        ClockWidgetProvider.drawer.setReady(true);
        helper.refreshWidgets(this.context);
    }
}
