/*
 * Builds the account screen: the user's name and expiry date, an arrow leading to account details,
 * and a menu of actions chosen by device type, login type and purchase state. onViewCreated fills
 * the menu list, writes the user info, wires the arrow and then attaches the list to a
 * RecyclerView through MenuAdapter. Each menu entry carries an integer id. A click hands that id
 * to onMenuItemClick, which maps it to a screen or action and, on phones inside DashboardActivity,
 * first closes the navigation. A static field holds the fragment last created through
 * Companion.getNewInstance, and views are looked up through a per-id cache that is cleared in
 * onDestroyView.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.company.nvtvtriploxplus.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItemModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.DeviceUtils;
import com.zenvizo.xtreamproiptv.utils.SubscriptionManager;
import com.zenvizo.xtreamproiptv.utils.UserUtils;

import app.iptv.core.ViewIds;
import app.iptv.core.adapters.MenuAdapter;
import app.iptv.core.database.AccountPrefs;
import app.iptv.core.database.AppConfig;
import app.iptv.core.database.LiveStreamDb;
import app.iptv.core.interfaces.listeners.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileFragment extends Fragment {
    /**
     * Holds the fragment last created by Companion.getNewInstance or passed to setInstance. It is
     * null until one of those runs.
     */
    @Nullable
    private static ProfileFragment instance;

    public static final Companion Companion = new Companion();
    private HashMap<Integer, View> viewCache;

    /**
     * Menu entries in display order. The adapter is given this same list object, and
     * buildMenuItems clears and refills it in place.
     */
    private ArrayList<MenuItemModel> menuItems = new ArrayList<>();

    @Nullable
    public static final ProfileFragment getInstance() {
        return instance;
    }

    public static final void setInstance(@Nullable ProfileFragment profileFragment) {
        instance = profileFragment;
    }

    /**
     * Appends one entry. The id is the value onMenuItemClick switches on, so an id with no
     * matching case shows in the list but does nothing when clicked.
     */
    private final void addMenuItem(int id, String title, Drawable drawable) {
        MenuItemModel menuItemModel = new MenuItemModel();
        menuItemModel.setId(id);
        menuItemModel.setTitle(title);
        menuItemModel.setIcon(drawable);
        menuItems.add(menuItemModel);
    }

    /**
     * Only a non-TV device whose host is DashboardActivity has a navigation to close. With no
     * activity, a TV, or any other host, this does nothing.
     */
    private final void closeDashboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!DeviceUtils.isTv(activity) && (activity instanceof DashboardActivity)) {
                ((DashboardActivity) activity).closeNavigation();
            }
        }
    }

    /**
     * Clearing first means repeated calls never duplicate entries, and the order of the add calls
     * is the display order. Four kinds of entry are conditional: local media (1) only off TV,
     * recording (9) unless AppConfig disables it, catch-up (2) only for the API login type when
     * the database has the archive category, and in-app purchase (18) and about (6) only while
     * nothing is purchased. For example, a TV with recording off, no archive and a purchase shows
     * ten entries, from playlist (10) to logout (7).
     */
    private final void buildMenuItems() {
        Context context = getContext();
        // Without a context the list keeps its previous contents.
        if (context != null) {
            menuItems.clear();
            if (!DeviceUtils.isTv(context)) {
                String localMediaTitle = getString(R.string.android_local_media);
                addMenuItem(1, localMediaTitle, ContextCompat.getDrawable(context, R.drawable.ic_folder_nav));
            }
            if (!AppConfig.instance.isRecordingDisabled()) {
                String recordingTitle = getString(R.string.recording);
                addMenuItem(9, recordingTitle, ContextCompat.getDrawable(context, R.drawable.ic_record));
            }
            // The login type is compared first, so the database is only opened and queried for API
            // logins.
            if ("xtream code api".equals(AppConfig.instance.getLoginType()) && new LiveStreamDb(getContext()).hasCategory("-1", "tv_archive", "tv_archive")) {
                String catchUpTitle = getString(R.string.catch_up);
                addMenuItem(2, catchUpTitle, ContextCompat.getDrawable(context, R.drawable.ic_catch_up));
            }
            String playlistTitle = getString(R.string.playlist);
            addMenuItem(10, playlistTitle, ContextCompat.getDrawable(context, R.drawable.ic_play_playlist_nav));
            String refreshTitle = getString(R.string.refresh_movie_data);
            addMenuItem(3, refreshTitle, ContextCompat.getDrawable(context, R.drawable.ic_refresh));
            String settingsTitle = getString(R.string.settings);
            addMenuItem(4, settingsTitle, ContextCompat.getDrawable(context, R.drawable.ic_data_flow));
            String parentalControlTitle = getString(R.string.parental_control);
            addMenuItem(11, parentalControlTitle, ContextCompat.getDrawable(context, R.drawable.ic_password));
            String externalPlayerTitle = getString(R.string.external_player);
            addMenuItem(12, externalPlayerTitle, ContextCompat.getDrawable(context, R.drawable.ic_play_accent));
            String playerSelectionTitle = getString(R.string.player_selection);
            addMenuItem(13, playerSelectionTitle, ContextCompat.getDrawable(context, R.drawable.ic_player_setting));
            String themesTitle = getString(R.string.app_themes);
            addMenuItem(5, themesTitle, ContextCompat.getDrawable(context, R.drawable.ic_theme));
            String languageTitle = getString(R.string.app_language);
            addMenuItem(8, languageTitle, ContextCompat.getDrawable(context, R.drawable.ic_language));
            String speedTestTitle = getString(R.string.speed_test);
            addMenuItem(15, speedTestTitle, ContextCompat.getDrawable(context, R.drawable.ic_motor));
            if (!SubscriptionManager.instance.isPurchased()) {
                String purchaseTitle = getString(R.string.in_app_purchase);
                addMenuItem(18, purchaseTitle, ContextCompat.getDrawable(context, R.drawable.ic_shopping_cart));
            }
            if (!SubscriptionManager.instance.isPurchased()) {
                String aboutTitle = getString(R.string.about);
                addMenuItem(6, aboutTitle, ContextCompat.getDrawable(context, R.drawable.ic_information_white));
            }
            String logoutTitle = getString(R.string.logout);
            addMenuItem(7, logoutTitle, ContextCompat.getDrawable(context, R.drawable.ic_logout_gray));
        }
    }

    private final void refreshMovieData() {
        Context context = getContext();
        if (context != null) {
            // Asks for a refresh of all stream data, with a MovieRefreshCallback built on the same
            // context. Nothing is requested when the fragment has no context.
            UserUtils.refreshStreams(context, "all", new MovieRefreshCallback(context));
        }
    }

    private final void setupRecyclerView() {
        Context context = getContext();
        if (context != null) {
            RecyclerView recyclerView = (RecyclerView) findCachedViewById(ViewIds.recyclerView);
            RecyclerView.LayoutManager layoutManager = null;
            if (recyclerView != null) {
                // TV and tablet screens get a two-column grid, and phones get a single vertical
                // list.
                if (DeviceUtils.isTv(context) || DeviceUtils.isTablet(context)) {
                    layoutManager = new GridLayoutManager(context, 2);
                } else {
                    layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                }
                recyclerView.setLayoutManager(layoutManager);
            }
            RecyclerView menuList = (RecyclerView) findCachedViewById(ViewIds.recyclerView);
            if (menuList != null) {
                // The adapter gets the filled menuItems list, so this must run after
                // buildMenuItems. Each click's item id is passed on to onMenuItemClick.
                menuList.setAdapter(new MenuAdapter(context, menuItems, new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemId) {
                        ProfileFragment.this.onMenuItemClick(itemId);
                    }
                }));
            }
        }
    }

    private final void updateUserInfo() {
        String name;
        // This row receives the saved name as it is, even when it is empty.
        TextView textView = (TextView) findCachedViewById(ViewIds.tvName);
        if (textView != null) {
            textView.setText(AccountPrefs.instance.getName());
        }
        CharSequence savedName = AccountPrefs.instance.getName();
        // The label row falls back to the username when the saved name is null or empty. For
        // example, an empty name and the username demo give a bold white name label followed by
        // demo.
        if (savedName != null && savedName.length() != 0) {
            name = AccountPrefs.instance.getName();
        } else {
            name = AccountPrefs.instance.getUsername();
        }
        TextView usernameView = (TextView) findCachedViewById(ViewIds.tvUsername);
        if (usernameView != null) {
            StringBuilder usernameText = new StringBuilder();
            usernameText.append("<font color='#ffffff'><b>");
            usernameText.append(getString(R.string.name));
            usernameText.append(":</b></font> ");
            // StringBuilder would append the word null for a null string, so it is replaced by
            // empty text first.
            if (name == null) {
                name = "";
            }
            usernameText.append(name);
            // The row is written as HTML and converted by DeviceUtils.toHtml, so the label keeps
            // its bold white styling.
            usernameView.setText(DeviceUtils.toHtml(usernameText.toString()));
        }
        // For m3u logins the URL row is hidden.
        if ("xtream code m3u".equals(AppConfig.instance.getLoginType())) {
            TextView urlView = (TextView) findCachedViewById(ViewIds.tvURL);
            if (urlView != null) {
                urlView.setVisibility(View.GONE);
            }
        }
        // The expiry label and date are written into the same view that the m3u branch above may
        // hide. For m3u logins the text is therefore set but not visible.
        TextView expiryView = (TextView) findCachedViewById(ViewIds.tvURL);
        if (expiryView != null) {
            StringBuilder expiryText = new StringBuilder();
            expiryText.append("<font color='#ffffff'><b>");
            expiryText.append(getString(R.string.account_expiry_date));
            expiryText.append("</b></font> ");
            String expiryDate = DeviceUtils.getExpiryDate(getContext());
            // A missing expiry date becomes empty text, so only the label is shown.
            if (expiryDate == null) {
                expiryDate = "";
            }
            expiryText.append(expiryDate);
            expiryView.setText(DeviceUtils.toHtml(expiryText.toString()));
        }
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        buildMenuItems();
        updateUserInfo();
        setupProfileButtons();
        // For m3u logins the arrow is made invisible, so it keeps its layout space but is not
        // shown.
        if ("xtream code m3u".equals(AppConfig.instance.getLoginType())) {
            ImageView imageView = (ImageView) findCachedViewById(ViewIds.iv_next);
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
        setupRecyclerView();
    }

    /**
     * Each id opens one screen or runs one action, and any other id does nothing. Cases 1 to 4 and
     * 7 close the navigation before any null check. Cases 5, 6, 8 to 15 and 17 check for a context
     * or activity first, and when it is missing they neither close nor launch.
     */
    public final void onMenuItemClick(int itemId) {
        Intent intent;
        Context context;
        Activity activity;
        Intent themeIntent;
        switch (itemId) {
            case 1:
                closeDashboard();
                startActivity(new Intent(getContext(), MainActivity.class));
                return;
            case 2:
                closeDashboard();
                // Catch-up and playlist both open StreamWithCatActivity with a CategoryModel named
                // all and id -1 under the extra model. The two differ only in type, here
                // tv_archive, the same category that buildMenuItems checked for.
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.setName(getString(R.string.all));
                categoryModel.setCategoryId("-1");
                categoryModel.setType("tv_archive");
                Intent archiveIntent = new Intent(getContext(), StreamWithCatActivity.class);
                archiveIntent.putExtra("model", categoryModel);
                startActivity(archiveIntent);
                return;
            case 3:
                closeDashboard();
                // The refresh runs in place, with no screen launched.
                refreshMovieData();
                return;
            case 4:
                closeDashboard();
                FragmentActivity settingsHost = getActivity();
                if (settingsHost != null) {
                    settingsHost.startActivity(new Intent(settingsHost, SettingActivity.class));
                    return;
                }
                return;
            case 5:
                activity = getActivity();
                if (activity != null) {
                    closeDashboard();
                    themeIntent = new Intent(activity, ThemeActivity.class);
                    activity.startActivity(themeIntent);
                    return;
                }
                return;
            case 6:
                FragmentActivity aboutHost = getActivity();
                if (aboutHost != null) {
                    closeDashboard();
                    startActivity(new Intent(aboutHost, AboutActivity.class));
                    return;
                }
                return;
            case 7:
                closeDashboard();
                Context logoutContext = getContext();
                if (logoutContext != null) {
                    // The logout itself is handed to UserUtils. The navigation has already been
                    // closed.
                    UserUtils.logout(logoutContext);
                    return;
                }
                return;
            case 8:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, AppLanguageActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 9:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, RecordingActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 10:
                Context playlistContext = getContext();
                if (playlistContext != null) {
                    closeDashboard();
                    CategoryModel playlistModel = new CategoryModel();
                    playlistModel.setName(getString(R.string.all));
                    playlistModel.setCategoryId("-1");
                    playlistModel.setType("playlist");
                    Intent playlistIntent = new Intent(getContext(), StreamWithCatActivity.class);
                    playlistIntent.putExtra("model", playlistModel);
                    playlistContext.startActivity(playlistIntent);
                    return;
                }
                return;
            case 11:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, ParentalControlActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 12:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, AddedExternalPlayerActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 13:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, PlayerSelectionActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 14:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, EPGActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 15:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, SpeedTestActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 17:
                context = getContext();
                if (context != null) {
                    closeDashboard();
                    // The BackUp action is set on the intent that starts BackUpActivity.
                    intent = new Intent(context, BackUpActivity.class).setAction("BackUp");
                    context.startActivity(intent);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Hides the manage-profile label and makes the arrow open AccountInfoActivity, closing the
     * phone navigation first.
     */
    public final void setupProfileButtons() {
        TextView textView = (TextView) findCachedViewById(ViewIds.tvManageProfile);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        ((ImageView) findCachedViewById(ViewIds.iv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                closeDashboard();
                startActivity(new Intent(getContext(), AccountInfoActivity.class));
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_profile, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed tree, so the cache is emptied before any lookup
        // runs against a new root.
        clearFindViewByIdCache();
    }

    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    // Looks views up once and caches them by id.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        // A cache miss, including an id stored as null, searches the current root again. With no
        // root yet, null is returned without caching.
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        @Nullable
        public final ProfileFragment getNewInstance() {
            // Creates a new fragment, stores it as the static instance, replacing any earlier one,
            // and returns it through getInstance. Later calls to getInstance return this object
            // until setInstance changes it.
            setInstance(new ProfileFragment());
            return getInstance();
        }

        public final void setInstance(@Nullable ProfileFragment profileFragment) {
            ProfileFragment.setInstance(profileFragment);
        }
    }
}
