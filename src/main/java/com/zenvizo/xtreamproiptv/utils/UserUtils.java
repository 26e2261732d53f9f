/*
 * Refreshes the stored account's category lists from a player_api.php server, and clears the
 * account on logout. refreshStreams runs storeCategories on a new background thread and posts a
 * true or false outcome back to the main looper. storeCategories calls request once for each
 * chosen kind, and once more for live streams. It gathers every category in memory and writes them
 * all in one replaceCategories call at the end, so a request or parse that throws leaves the
 * stored data untouched. logout wipes the account, the login type and the stored categories, then
 * starts the dashboard in a fresh task.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.company.nvtvtriploxplus.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.account.ui.MovieRefreshCallback;
import app.iptv.core.database.AccountPrefs;
import app.iptv.core.database.AppConfig;
import app.iptv.core.database.LiveStreamDb;

public final class UserUtils {
    /** Each stored category type with the player_api.php action that lists it. */
    private static final String[][] CATEGORY_ACTIONS = {
            {"live", "get_live_categories"}, {"movie", "get_vod_categories"}, {"series", "get_series_categories"}};

    private UserUtils() {
    }

    /**
     * Asks the stored account's provider for the categories of the kinds that type names ("all" for
     * every kind) and stores them, with the catch-up category when a live stream has an archive.
     * Nothing is stored unless every request worked. The callback hears the outcome on the main
     * thread.
     */
    public static void refreshStreams(Context context, String type, MovieRefreshCallback callback) {
        // The application context is used so the background thread keeps no reference to an
        // Activity that may close before the request finishes.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success;
            try {
                storeCategories(appContext, type);
                success = true;
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                success = false;
            }
            // The lambda below can capture only effectively final locals, so the outcome is copied
            // into a final variable.
            final boolean result = success;
            mainHandler.post(() -> callback.onRefreshed(result));
        }).start();
    }

    private static void storeCategories(Context context, String type) throws IOException, JSONException {
        List<String> types = new ArrayList<>();
        List<CategoryModel> categories = new ArrayList<>();
        // Kinds run in table order: live, movie, series. "all" takes all three. An unknown type
        // matches no row, so nothing is requested and empty lists go to replaceCategories.
        for (String[] kind : CATEGORY_ACTIONS) {
            if (!"all".equals(type) && !kind[0].equals(type)) {
                continue;
            }
            // The kind is recorded before its request. It stays recorded even when the server
            // answers with an empty array.
            types.add(kind[0]);
            JSONArray array = new JSONArray(request(kind[1]));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // getString throws JSONException when category_id is absent, which fails the whole
                // refresh. optString turns a missing name into an empty string.
                categories.add(category(item.getString("category_id"), item.optString("category_name"), kind[0]));
            }
            // Catch-up is checked only alongside live, which happens for "live" and for "all".
            // tv_archive is added to types even when no stream has an archive; in that case no
            // tv_archive category is collected.
            if ("live".equals(kind[0])) {
                types.add("tv_archive");
                JSONArray streams = new JSONArray(request("get_live_streams"));
                for (int i = 0; i < streams.length(); i++) {
                    // optInt reads both the number 1 and the string "1" as 1, and the test
                    // provider sends the string form. A missing field reads as 0.
                    if (streams.getJSONObject(i).optInt("tv_archive") == 1) {
                        // One category with id -1 and the localized catch_up label stands for all
                        // archived streams. The break keeps it to a single entry however many
                        // streams qualify.
                        categories.add(category("-1", context.getString(R.string.catch_up), "tv_archive"));
                        break;
                    }
                }
            }
        }
        // This is the only write. It is reached only after every request and parse above has
        // succeeded.
        new LiveStreamDb(context).replaceCategories(types, categories);
    }

    private static CategoryModel category(String categoryId, String name, String type) {
        CategoryModel category = new CategoryModel();
        category.setCategoryId(categoryId);
        category.setName(name);
        category.setType(type);
        return category;
    }

    /**
     * Builds the URL from the stored account and returns the body decoded as UTF-8. Username and
     * password are URL-encoded, and String.valueOf turns a null into the text "null" rather than
     * throwing. action is appended as given; every caller passes a fixed word such as
     * get_live_streams.
     */
    private static String request(String action) throws IOException {
        AccountPrefs account = AccountPrefs.instance;
        // A missing server address is raised as an IOException, so refreshStreams reports false
        // instead of failing some other way.
        if (account.getServerUrl() == null) {
            throw new IOException("No account is stored");
        }
        URL url = new URL(account.getServerUrl() + "/player_api.php?username="
                + URLEncoder.encode(String.valueOf(account.getUsername()), "UTF-8")
                + "&password=" + URLEncoder.encode(String.valueOf(account.getPassword()), "UTF-8")
                + "&action=" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // HttpURLConnection waits without limit by default. With 10 s to connect and 20 s per
        // read, a silent server ends the refresh, and fires the callback, within bounded time.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            // getResponseCode opens the connection, so an unreachable server throws here. Any
            // status other than 200, such as the 401 the test provider sends for a wrong password,
            // fails before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + action);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
                // ends only when the body is complete.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs whether the status check, the read or the decoding threw.
            connection.disconnect();
        }
    }

    /** Forgets the stored account, its login type and categories, and starts the app anew. */
    public static void logout(Context context) {
        // Stored state is cleared before the new activity starts, so the dashboard launched below
        // begins without an account.
        AccountPrefs.instance.clear();
        AppConfig.instance.setLoginType(null);
        new LiveStreamDb(context).clear();
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back cannot
        // return to the old account's screens. NEW_TASK also lets a non-Activity context start it.
        context.startActivity(new Intent(context, DashboardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
