package com.JalvaLia;

import android.graphics.Typeface;

import b.e.i.f_2;

public final class FontLoadedCallback extends f_2.c_2 {
  
    FontLoadedCallback() {
        super();
    }

    @Override
    public void a(int code) {
    }

    @Override
    public void b(Typeface typeface) {
        // Stores the body typeface. Unlike the title callback, no widget refresh follows.
        DateAlarm.instance.setSecondaryTypeface(typeface);
        DateAlarm.setBodyFontLoaded(true);
    }
}
