package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The last argument resolves references through to the final value; 0 comes back when the
        // attribute is missing or resolves to a plain value with no resource behind it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, or white. */
    static int getTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the active colour at half alpha. */
    static int getInactiveColor(Context themed, int activeColor) {
        // The fallback halves the alpha and keeps the RGB, e.g. 0xFF336699 gives 0x7F336699; the
        // unsigned shift keeps an opaque (negative) colour from sign-extending.
        return themeColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24));
    }

    /** The colour of a theme attribute, or 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        // The TypedArray goes back to the pool in the finally block even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
