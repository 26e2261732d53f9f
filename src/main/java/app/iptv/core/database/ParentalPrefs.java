/*
 * Keeps the parental-control password under one key in the "parental" preferences file. The
 * constructor seeds that key with DEFAULT_PASSWORD when it is absent, so the key exists for every
 * later read through this class.
 */
package app.iptv.core.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The parental-control password. Until the user changes it, it is DEFAULT_PASSWORD (see README).
 */
public final class ParentalPrefs {
    public static final String DEFAULT_PASSWORD = "0000";
    private static final String KEY_PASSWORD = "password";
    private final SharedPreferences prefs;

    public ParentalPrefs(Context context) {
        prefs = context.getSharedPreferences("parental", Context.MODE_PRIVATE);
        // Seeds only a missing key. A password that is already stored, even an empty one, is kept.
        if (!prefs.contains(KEY_PASSWORD)) {
            prefs.edit().putString(KEY_PASSWORD, DEFAULT_PASSWORD).apply();
        }
    }

    public String getPassword(String defaultValue) {
        return prefs.getString(KEY_PASSWORD, defaultValue);
    }

    /** Returns 1 when the password was stored, 0 otherwise. */
    public int savePassword(String password) {
        // commit writes synchronously and returns whether the write succeeded, unlike the apply in
        // the constructor.
        return prefs.edit().putString(KEY_PASSWORD, password).commit() ? 1 : 0;
    }
}
