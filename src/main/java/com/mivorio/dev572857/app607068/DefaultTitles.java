package com.mivorio.dev572857.app607068;

import android.content.Context;

/** The app's own name, the title shared when there is nothing else to share. */
final class DefaultTitles {

    private DefaultTitles() {
    }

    /** The string id of the app's label. */
    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id, or the app's label when the id is 0 or -1. */
    static String getTitle(Context context, int id) {
        // A labelRes of 0 means the label is not a string resource, so the loaded label is used
        // instead; -1 is treated the same way.
        if (id == 0 || id == -1) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(id);
    }
}
