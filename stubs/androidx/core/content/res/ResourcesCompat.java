// Stand-in for androidx core's ResourcesCompat, which the registries here don't serve: only the
// font loader that the app calls. It reads a font resource with Resources.getFont and reports the
// result to a FontCallback.
package androidx.core.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public abstract static class FontCallback {
        public FontCallback() {
        }

        /** The font could not be loaded. */
        public abstract void onFontRetrievalFailed(int reason);

        /** The font is loaded. */
        public abstract void onFontRetrieved(Typeface typeface);
    }

    /** Loads fontId and calls the callback, on the handler when one is given. */
    public static void getFont(Context context, int fontId, final FontCallback callback, Handler handler) {
        Typeface loaded;
        try {
            loaded = context.getResources().getFont(fontId);
        } catch (Resources.NotFoundException e) {
            loaded = null;
        }
        final Typeface typeface = loaded;
        Runnable report = () -> {
            if (typeface == null) {
                callback.onFontRetrievalFailed(-3); // the platform's code for a font load error
            } else {
                callback.onFontRetrieved(typeface);
            }
        };
        // A null handler runs the callback at once on the calling thread in this stub, unlike
        // androidx, which then posts it to the main thread.
        if (handler == null) {
            report.run();
        } else {
            handler.post(report);
        }
    }
}
