/*
 * Runs the app's launcher activity under Robolectric with native graphics, so its screen can be
 * inspected from the command line. An account is stored only when -Dserver is given. The activity
 * is set up and made visible, then 500 ms of fake time pass before texts are printed and the
 * window is drawn. With a tap title, the matching row is clicked, then up to 100 rounds wait for a
 * toast. Any toast and any started activity are printed at the end.
 */
package com.zenvizo.xtreamproiptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import app.iptv.core.database.AccountPrefs
import app.iptv.core.database.AppConfig

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration

/**
 * The app's start as Android does it, run by the README's start command (not part of the tests):
 * stores the account given by -Dserver, -Dusername, -Dpassword, -Dname, -Dexpiry and -Dlogin, launches
 * the manifest's launcher activity, prints what its screen shows and saves target/start-screen.png.
 * -Dtap="menu title" then taps that menu entry and prints what follows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("server")?.let {
            AccountPrefs.instance.save(
                System.getProperty("name"), System.getProperty("username"), System.getProperty("password"),
                it, System.getProperty("expiry")
            )
            // login falls back to "xtream code api" when -Dlogin is absent.
            AppConfig.instance.setLoginType(System.getProperty("login", "xtream code api"))
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class follows whatever the manifest's launcher entry names; asSubclass throws at
        // once if it is not an AppCompatActivity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(AppCompatActivity::class.java)
        // visible() attaches the window so the decor view gets a real width and height, which
        // createBitmap below needs to be non-zero.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()
        idle()
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        printTexts(activity.window.decorView, "")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. target must already exist there, since
        // outputStream creates no folders.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start-screen.png")

        // Without -Dtap the run ends after the screenshot.
        val tap = System.getProperty("tap") ?: return
        val menu = activity.findViewById<RecyclerView>(com.company.nvtvtriploxplus.R.id.recyclerView)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = menu.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // first throws NoSuchElementException when no row has that title, ending the run.
        val position = (0 until adapter.itemCount).first {
            val holder = adapter.createViewHolder(menu, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            // Rows without a title view compare as null and are skipped rather than failing.
            holder.itemView.findViewById<TextView>(com.company.nvtvtriploxplus.R.id.tv_menu_title)?.text == tap
        }
        // findViewHolderForAdapterPosition returns only laid-out holders. Scrolling and idling put
        // the row on screen, unlike the detached holders bound above.
        menu.scrollToPosition(position)
        idle()
        menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // At most 100 rounds of 100 ms real sleep plus 500 ms fake time, enough for background
        // work such as a refresh. The loop stops at the first toast.
        for (i in 0 until 100) {
            if (ShadowToast.getLatestToast() != null) break
            Thread.sleep(100)
            idle()
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        // Reads the application's queue of started activities; it is null when nothing was
        // started.
        shadowOf(app).nextStartedActivity?.let { println("== started: ${it.component?.className}") }
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun printTexts(view: View, indent: String) {
        // A hidden view skips its whole subtree. indent is passed on unchanged, so the output
        // stays flat.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
