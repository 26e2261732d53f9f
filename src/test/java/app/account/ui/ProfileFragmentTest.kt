/*
 * Tests the dashboard's navigation drawer. It checks the account header and the menu rows that
 * depend on device type, login type, the recording setting, stored catch-up and purchase state. It
 * also checks what each row opens, refreshing categories from a loopback HTTP server, and logout.
 * Every test starts with an account saved and login type "xtream code api", and resets the
 * purchase flag afterwards. rows binds every adapter position into a fresh holder, so titles are
 * read without scrolling. drawerOpenAfterSliding draws the window repeatedly, because the drawer's
 * slide advances only as it is drawn.
 */
package app.account.ui

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.company.nvtvtriploxplus.R
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity
import com.zenvizo.xtreamproiptv.activities.DashboardActivity
import com.zenvizo.xtreamproiptv.idleFor
import com.zenvizo.xtreamproiptv.idleUntil
import com.zenvizo.xtreamproiptv.loopbackServer
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.reply
import com.zenvizo.xtreamproiptv.utils.SubscriptionManager

import app.iptv.core.database.AccountPrefs
import app.iptv.core.database.AppConfig
import app.iptv.core.database.LiveStreamDb

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The phone menu in display order with no catch-up stored. Other tests derive their
     * expectations from it by dropping rows.
     */
    private val phoneMenu = listOf(
        "Local media", "Recording", "Playlist", "Refresh movie data", "Settings", "Parental control", "External player",
        "Player selection", "App themes", "App language", "Speed test", "In-app purchase", "About", "Logout"
    )

    @Before
    fun storeAccount() {
        AccountPrefs.instance.save("Jane", "jane01", "secret", "http://127.0.0.1:1", "1893499200")
        // With this login type the header shows the arrow and the menu can show Catch up. With
        // "xtream code m3u" neither appears, as the tests below check.
        AppConfig.instance.setLoginType("xtream code api")
    }

    @After
    fun unpaid() = SubscriptionManager.instance.setPurchased(false)

    private fun launch() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    /** Lets the drawer's slide run: it moves on as the window is drawn. */
    private fun DashboardActivity.drawerOpenAfterSliding(): Boolean {
        // The drawn pixels are ignored; only the draw passes matter, and any bitmap-backed canvas
        // will do.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888))
        // 60 frames of 16 ms give about 960 ms of fake time, enough for the slide to finish.
        repeat(60) { idleFor(16); window.decorView.draw(canvas) }
        return findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START)
    }

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Each menu row, bound as the list binds it, by title. */
    private fun DashboardActivity.rows(): Map<String, View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        val adapter = list.adapter!!
        // associate keeps the last row for a repeated title, so titles are expected to be unique.
        // Every row is created with view type 0.
        return (0 until adapter.itemCount).associate {
            // A new holder per position, bound directly, so off-screen rows are included and no
            // two rows share a view.
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.tv_menu_title).text.toString() to holder.itemView
        }
    }

    /**
     * Stores a catch-up category shaped as a refresh stores it, id -1 and type tv_archive, so the
     * menu can show its Catch up row.
     */
    private fun storeCatchUp() = LiveStreamDb(app).replaceCategories(listOf("tv_archive"), listOf(CategoryModel().apply {
        categoryId = "-1"; name = "Catch up"; type = "tv_archive"
    }))

    @Test
    fun theHeaderShowsTheStoredAccount() {
        // The manifest must name DashboardActivity as the launcher, so launch() starts the screen
        // a user sees first.
        assertEquals(DashboardActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val activity = launch()
        assertEquals("Jane", activity.text(R.id.tvName))
        assertEquals("Name: Jane", activity.text(R.id.tvUsername))
        assertEquals("Expiry date: 01-01-2030", activity.text(R.id.tvURL))
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.iv_next)!!.visibility)
        // The drawer is already open when the dashboard starts.
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START))
        activity.closeNavigation()
        assertFalse(activity.drawerOpenAfterSliding())
        // The home item opens the drawer again.
        activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        assertTrue(activity.drawerOpenAfterSliding())
    }

    @Test
    fun anM3uAccountWithoutNameOrExpiryShowsItsUsernameAndNoArrow() {
        AccountPrefs.instance.save("", "jane01", "secret", "http://127.0.0.1:1", null)
        AppConfig.instance.setLoginType("xtream code m3u")
        val activity = launch()
        assertEquals("Name: jane01", activity.text(R.id.tvUsername))
        // The expiry text is still set, only empty, while its view is GONE.
        assertEquals("Expiry date: ", activity.text(R.id.tvURL))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvURL)!!.visibility)
        // INVISIBLE rather than GONE, so the arrow keeps its space in the header.
        assertEquals(View.INVISIBLE, activity.findViewById<ImageView>(R.id.iv_next)!!.visibility)
    }

    @Test
    fun aPhoneListsTheMenuInOneColumnWithIcons() {
        val activity = launch()
        val rows = activity.rows()
        assertEquals(phoneMenu, rows.keys.toList())
        assertTrue(rows.values.all { it.findViewById<ImageView>(R.id.iv_menu_icon).drawable != null })
        // A phone uses a non-grid layout manager, one row per line.
        assertFalse(activity.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager is GridLayoutManager)
    }

    @Test
    fun aTvHasNoLocalMediaAndTwoColumns() {
        // The UI mode is switched to television before launch; that is what makes the activity
        // build the TV menu.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = launch()
        assertEquals(phoneMenu.drop(1), activity.rows().keys.toList())
        assertEquals(2, (activity.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager as GridLayoutManager).spanCount)
        // On a TV the drawer stays open after a row is chosen, unlike on a phone, where the last
        // test sees it closed.
        activity.rows().getValue("Settings").performClick()
        assertTrue(activity.drawerOpenAfterSliding())
    }

    @Test
    fun theMenuFollowsRecordingLoginCatchUpAndPurchase() {
        storeCatchUp()
        // With catch-up stored and the default login type, Catch up is the third row.
        assertEquals("Catch up", launch().rows().keys.elementAt(2))
        AppConfig.instance.setLoginType("xtream code m3u")
        // The m3u login type hides Catch up even though the category is still stored.
        assertFalse("Catch up" in launch().rows().keys)

        AppConfig.instance.setRecordingDisabled(true)
        SubscriptionManager.instance.setPurchased(true)
        // Disabling recording removes Recording, and a purchase removes In-app purchase and About.
        // Catch up is absent because the m3u login type set above still holds.
        assertEquals(phoneMenu - listOf("Recording", "In-app purchase", "About"), launch().rows().keys.toList())
    }

    @Test
    fun eachEntryOpensItsScreenAndClosesTheDrawer() {
        storeCatchUp()
        val activity = launch()
        // Refresh, Logout and In-app purchase are left out. Each remaining row should start one
        // activity, read from the shadow's queue right after its click.
        for ((title, row) in activity.rows() - listOf("Refresh movie data", "Logout", "In-app purchase")) {
            row.performClick()
            val started = shadowOf(activity).nextStartedActivity
            // Catch up and Playlist open a list screen with a CategoryModel named All with id -1.
            // Every other row is checked by the started activity's label, which must equal the
            // row's title.
            val model = started.getSerializableExtra("model") as CategoryModel?
            when (title) {
                "Catch up" -> assertEquals(listOf("-1", "tv_archive", "All"), listOf(model!!.categoryId, model.type, model.name))
                "Playlist" -> assertEquals(listOf("-1", "playlist", "All"), listOf(model!!.categoryId, model.type, model.name))
                else -> assertEquals(title, app.packageManager.getActivityInfo(started.component!!, 0).loadLabel(app.packageManager))
            }
        }
        // After all those clicks the drawer has closed.
        assertFalse(activity.drawerOpenAfterSliding())
        activity.findViewById<ImageView>(R.id.iv_next)!!.performClick()
        assertEquals(AccountInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The provider as player_api.php answers, for jane01/secret only. */
    private fun provider() = loopbackServer { exchange ->
        val query = exchange.requestURI.query
        val body = when {
            // Any other credentials, or another parameter order than the one request builds, give
            // null and so a 401.
            !query.startsWith("username=jane01&password=secret&") -> null
            query.endsWith("get_live_categories") -> """[{"category_id":"1","category_name":"News"}]"""
            query.endsWith("get_vod_categories") -> """[{"category_id":"10","category_name":"Movies"}]"""
            query.endsWith("get_series_categories") -> """[{"category_id":"20","category_name":"Series"}]"""
            // The second stream sends tv_archive as the string "1", so catch-up is stored only if
            // the client accepts that form.
            query.endsWith("get_live_streams") -> """[{"stream_id":5,"tv_archive":0},{"stream_id":6,"tv_archive":"1"}]"""
            else -> null
        }
        // Unknown actions answer 401 with a body of {}, so the client fails on the status rather
        // than on parsing.
        exchange.reply(if (body == null) 401 else 200, (body ?: "{}").toByteArray())
    }

    /**
     * Toasts are reset first so the wait ends on this refresh's toast and not an earlier one. Fake
     * time advances in 10 ms steps while the background request runs.
     */
    private fun tapRefresh(): String {
        ShadowToast.reset()
        launch().rows().getValue("Refresh movie data").performClick()
        idleUntil(stepMs = 10) { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Refreshes with this password against the provider, which stops afterwards; returns the toast and its address. */
    private fun refreshWith(password: String): Pair<String, String> {
        val server = provider()
        // The server was bound to port 0, so its port is known only now. The address is returned
        // so a test can aim at it once the server is stopped.
        val address = "http://127.0.0.1:${server.address.port}"
        try {
            AccountPrefs.instance.save("Jane", "jane01", password, address, null)
            return tapRefresh() to address
        } finally {
            // Stopped at once, so the returned address refuses connections afterwards.
            server.stop(0)
        }
    }

    @Test
    fun refreshStoresTheProvidersCategoriesAndCatchUp() {
        assertEquals("Movie data refreshed", refreshWith("secret").first)
        val db = LiveStreamDb(app)
        assertTrue(db.hasCategory("1", "live", "live") && db.hasCategory("10", "movie", "movie"))
        assertTrue(db.hasCategory("20", "series", "series") && db.hasCategory("-1", "tv_archive", "tv_archive"))
        assertTrue("Catch up" in launch().rows().keys)
    }

    @Test
    fun aRefusedOrUnreachableProviderChangesNothing() {
        storeCatchUp()
        // A wrong password gets 401 for every action.
        val (refused, stoppedAddress) = refreshWith("wrong")
        assertEquals("Could not refresh movie data", refused)
        // The right password but the stopped server: this time the connection itself fails.
        AccountPrefs.instance.save("Jane", "jane01", "secret", stoppedAddress, null)
        assertEquals("Could not refresh movie data", tapRefresh())
        // Neither failure touched the earlier catch-up category, since nothing is written unless
        // every request succeeds.
        assertTrue(LiveStreamDb(app).hasCategory("-1", "tv_archive", "tv_archive"))
    }

    @Test
    fun logoutForgetsTheAccountAndStartsTheAppAnew() {
        storeCatchUp()
        val activity = launch()
        activity.rows().getValue("Logout").performClick()
        assertNull(AccountPrefs.instance.username)
        assertNull(AppConfig.instance.loginType)
        assertFalse(LiveStreamDb(app).hasCategory("-1", "tv_archive", "tv_archive"))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, restart.component!!.className)
        val newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking keeps only these two bits, so other flags on the intent don't matter while both
        // of these must be set.
        assertEquals(newTask, restart.flags and newTask)
    }
}
