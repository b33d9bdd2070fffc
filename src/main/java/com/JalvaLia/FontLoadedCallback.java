/*
 * Stores a font loaded in the background as the helper's secondary typeface and sets the body-font
 * flag; a failed load is ignored, so the flag stays unset.
 */
package com.JalvaLia;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public final class FontLoadedCallback extends ResourcesCompat.FontCallback {
  
    FontLoadedCallback() {
        super();
    }

    @Override
    public void onFontRetrievalFailed(int code) {
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        DateAlarm.instance.setSecondaryTypeface(typeface);
        DateAlarm.setBodyFontLoaded(true);
    }
}
