/*
 * Reads and writes the provider account as five string keys in the "account" preferences file.
 * Each getter returns null when its key is absent, so nothing is stored before save runs or after
 * clear runs. The single instance fetches the file from PlayerApplication on every call.
 */
package app.iptv.core.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.PlayerApplication;

/**
 * The stored provider account, kept in the app's SharedPreferences.
 */
public final class AccountPrefs {
    public static final AccountPrefs instance = new AccountPrefs();

    private AccountPrefs() {
    }

    private SharedPreferences prefs() {
        return PlayerApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public String getName() {
        return prefs().getString("name", null);
    }

    public String getUsername() {
        return prefs().getString("username", null);
    }

    public String getPassword() {
        return prefs().getString("password", null);
    }

    /** The provider's address, such as http://host:port, without player_api.php. */
    public String getServerUrl() {
        return prefs().getString("server_url", null);
    }

    /** The account's expiry as the provider gives it: seconds since 1970, or null. */
    public String getExpiry() {
        return prefs().getString("expiry", null);
    }

    public void save(String name, String username, String password, String serverUrl, String expiry) {
        // All five values go into one editor and one apply, so they reach memory together in a
        // single step.
        prefs().edit().putString("name", name).putString("username", username).putString("password", password)
                .putString("server_url", serverUrl).putString("expiry", expiry).apply();
    }

    public void clear() {
        // Removes every key in the "account" file, not only these five.
        prefs().edit().clear().apply();
    }
}
