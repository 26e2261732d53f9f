/*
 * Static device and text helpers: TV and tablet checks, HTML to Spanned conversion, formatting of
 * the stored account expiry, and a clamped long-to-int conversion.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.iptv.core.database.AccountPrefs;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A null UiModeManager counts as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // 600dp is the threshold on the smallest width, so a screen 411dp wide returns false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Spanned toHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** The stored account's expiry as a date such as 01-01-2030, or null when none is stored. */
    public static String getExpiryDate(Context context) {
        String expiry = AccountPrefs.instance.getExpiry();
        if (expiry == null || expiry.isEmpty()) {
            return null;
        }
        // The expiry is in seconds, so it is multiplied by 1000 for Date. A non-numeric value
        // makes Long.parseLong throw NumberFormatException. The date uses the device's time zone:
        // "86400" gives 02-01-1970 where the offset is zero.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(Long.parseLong(expiry) * 1000));
    }

    /** Clamped to the int range. */
    public static int longToInt(long value) {
        // Example: 3000000000 becomes 2147483647, and -3000000000 becomes -2147483648.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
