/*
 * Keeps the recording flag and the login type in the "app_config" preferences file, fetched
 * through PlayerApplication on each call. When nothing is stored, isRecordingDisabled returns
 * false and getLoginType returns null.
 */
package app.iptv.core.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.PlayerApplication;

/**
 * App-wide settings: the login type ("xtream code api" or "xtream code m3u") and the recording flag.
 */
public final class AppConfig {
    public static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    private SharedPreferences prefs() {
        return PlayerApplication.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public boolean isRecordingDisabled() {
        return prefs().getBoolean("recording_disabled", false);
    }

    public void setRecordingDisabled(boolean disabled) {
        // apply updates the in-memory value at once, so a read right after this sees the new flag
        // before it reaches disk.
        prefs().edit().putBoolean("recording_disabled", disabled).apply();
    }

    public String getLoginType() {
        return prefs().getString("login_type", null);
    }

    public void setLoginType(String loginType) {
        prefs().edit().putString("login_type", loginType).apply();
    }
}
