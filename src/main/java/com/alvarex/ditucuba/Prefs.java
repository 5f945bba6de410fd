/*
 * Reads and writes the app's private ditu_prefs SharedPreferences file, reopening it through the
 * context on every call.
 */
package com.alvarex.ditucuba;

import android.content.Context;
import android.content.SharedPreferences;

class Prefs {
    private static final String PREFS_NAME = "ditu_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String read_string(Context context, String key) {
        // A missing key reads as the empty string, never null.
        return prefs(context).getString(key, "");
    }

    // 1 stands for "not set": Image.compress then takes its own size and quality.
    static int read_int(Context context, String key) {
        return prefs(context).getInt(key, 1);
    }

    static void store_boolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
