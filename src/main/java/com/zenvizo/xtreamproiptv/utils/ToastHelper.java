/*
 * Success messages use the short toast and errors use the long one. Both static helpers reach the
 * app through PlayerApplication.getInstance(), so callers pass no Context, but that instance must
 * already exist when they run.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.PlayerApplication;

/**
 * Toasts from anywhere, on the application's context.
 */
public final class ToastHelper {
    public static final ToastHelper instance = new ToastHelper();

    private ToastHelper() {
    }

    public void showSuccess(String message) {
        showToast(message);
    }

    public void showError(String message) {
        showToastLong(message);
    }

    public static void showToast(String message) {
        Toast.makeText(PlayerApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(String message) {
        Toast.makeText(PlayerApplication.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
