// Stand-in for outside code: an obfuscated font-loading helper. The loader reads a font resource
// with Resources.getFont and reports the result to a c_2 callback.
package b.e.i;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;

public final class f_2 {
    private f_2() {
    }

    public abstract static class c_2 {
        public c_2() {
        }

        /** The font could not be loaded. */
        public abstract void a(int code);

        /** The font is loaded. */
        public abstract void b(Typeface typeface);
    }

    /** Loads fontId and calls the callback, on the handler when one is given. */
    public static void a(Context context, int fontId, final c_2 callback, Handler handler) {
        Typeface loaded;
        try {
            loaded = context.getResources().getFont(fontId);
        } catch (Resources.NotFoundException e) {
            loaded = null;
        }
        final Typeface typeface = loaded;
        Runnable report = () -> {
            if (typeface == null) {
                callback.a(-3); // the platform's code for a font load error
            } else {
                callback.b(typeface);
            }
        };
        if (handler == null) {
            report.run();
        } else {
            handler.post(report);
        }
    }
}
