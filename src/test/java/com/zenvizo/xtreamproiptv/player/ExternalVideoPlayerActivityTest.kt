/*
 * Robolectric tests hand media to ExternalVideoPlayerActivity the way other apps would, through
 * intents. The media is a WAV clip written into the app's files, served either as a file URI or by
 * a loopback HTTP server. Every activity is built through launch, which passes the newly created
 * player to holdWhenReady before the lifecycle goes on. Tests then wait with idleUntil or idleFor
 * and check views, toasts, dialogs, AppConfig and the player position. Storage read permission is
 * granted before each test so that file URIs can be opened.
 */
package com.zenvizo.xtreamproiptv.player

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.company.nvtvtriploxplus.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.zenvizo.xtreamproiptv.idleFor
import com.zenvizo.xtreamproiptv.holdWhenReady
import com.zenvizo.xtreamproiptv.idleUntil
import com.zenvizo.xtreamproiptv.loopbackServer
import com.zenvizo.xtreamproiptv.reply
import com.zenvizo.xtreamproiptv.writeWav

import app.common.data.prefs.AppConfig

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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalVideoPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the clip is written only when a test first uses it, and once per test instance.
     */
    private val clip: File by lazy { writeWav(File(app.filesDir, "clip.wav"), 60) }

    /**
     * The same saved bundle goes to both create and postCreate, so the recreation test runs the
     * restore path.
     */
    private fun launch(intent: Intent, saved: Bundle? = null): ActivityController<ExternalVideoPlayerActivity> {
        val controller = Robolectric.buildActivity(ExternalVideoPlayerActivity::class.java, intent).create(saved)
        // The player already exists right after create, so holdWhenReady reaches it before start
        // and resume.
        holdWhenReady(controller.get().player())
        return controller.start().postCreate(saved).resume().visible()
    }
    private fun start(intent: Intent) = launch(intent).get()
    private fun view(uri: Uri, type: String = "video/*") = start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type))

    /** Starts the player as the system would for another app's intent: through the manifest's filters. */
    private fun handOver(intent: Intent): ExternalVideoPlayerActivity {
        // Fails unless the manifest's filters resolve this intent to this activity and not to
        // another one or to none.
        assertEquals(ExternalVideoPlayerActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return start(intent)
    }
    private fun ExternalVideoPlayerActivity.player() = findViewById<PlayerView>(R.id.playerView)!!.player
    /**
     * Polls until the player reports STATE_READY. A null player never gets there, so the wait
     * times out instead.
     */
    private fun ExternalVideoPlayerActivity.awaitReady() = idleUntil { player()?.playbackState == Player.STATE_READY }
    private fun ExternalVideoPlayerActivity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Sends both the down and the up event, so the media-key test proves that one full press acts
     * only once.
     */
    private fun ExternalVideoPlayerActivity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Before
    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test
    fun viewPlaysAnHttpStreamWithItsTitleFromTheUri() {
        val bytes = clip.readBytes()
        val server = loopbackServer { it.reply(200, bytes) }
        try {
            val url = "http://127.0.0.1:${server.address.port}/clip.wav"
            val activity = handOver(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
            activity.awaitReady()
            assertEquals("/127.0.0.1:${server.address.port}/clip.wav", activity.findViewById<TextView>(R.id.exo_title)!!.text)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sendPlaysTheSharedStreamOnlyForAWildcardType() {
        val shared = Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))
        handOver(shared).awaitReady()

        // A multiple send keeps the activity open but creates no player.
        val multiple = handOver(Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*"))
        assertFalse(multiple.isFinishing)
        assertNull(multiple.player())

        // A concrete type, a send without a stream, a view without a type and an edit are each
        // refused with a toast before finishing.
        val refused = listOf(
            Intent(shared).setType("video/mp4"),
            Intent(Intent.ACTION_SEND).setType("video/*"),
            Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(clip)),
            Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(clip), "video/*")
        )
        for (intent in refused) {
            val activity = start(intent)
            assertTrue(activity.isFinishing)
            assertEquals("file not supported", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun timeshiftPlaysItsUrlAndLeavesWithoutOne() {
        // The custom "timeshift" action takes its media from the "url" extra. Without that extra
        // the activity finishes.
        val timeshift = Intent("timeshift").setType("video/*")
        handOver(Intent(timeshift).putExtra("url", Uri.fromFile(clip).toString())).awaitReady()
        assertTrue(start(timeshift).isFinishing)
    }

    @Test
    fun aStreamThatFailsIsRetriedFiveTimesThenReportedInTheStatusView() {
        // 21 characters repeated 100 times give 2100 bytes of content that is not media.
        val broken = File(app.filesDir, "broken.wav").apply { writeText("this is no media file".repeat(100)) }
        val activity = view(Uri.fromFile(broken))
        val status = activity.findViewById<TextView>(R.id.app_video_status_text)!!
        // Polls every 50 ms for up to 60000 ms until the status view shows text.
        idleUntil(60000, stepMs = 50) { status.text.isNotEmpty() }
        assertEquals(app.getString(R.string.playback_error_message), status.text)
        idleFor(4000)
        // Exactly five retry toasts; the last one reads "(5/5 )", with the space before the
        // parenthesis.
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.play_back_error) + " (5/5 )", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAspectRatioButtonCyclesAndIsRememberedForTheNextStart() {
        // The index is stored in AppConfig. The first click sets 1 ("Fixed width"), and the second
        // activity starts from 1 and moves to 2 ("Fixed height").
        val first = view(Uri.fromFile(clip))
        first.click(R.id.btn_aspect_ratio)
        assertEquals("Fixed width", first.findViewById<TextView>(R.id.app_aspect_ratio_text)!!.text)
        assertEquals(1, AppConfig.getAspectRatioIndex())
        val next = view(Uri.fromFile(clip))
        next.click(R.id.btn_aspect_ratio)
        assertEquals("Fixed height", next.findViewById<TextView>(R.id.app_aspect_ratio_text)!!.text)
        assertEquals(2, AppConfig.getAspectRatioIndex())
    }

    @Test
    fun rewindAndForwardAddUpAndSeekOnceWithinTheStream() {
        val activity = view(Uri.fromFile(clip))
        activity.awaitReady()
        val player = activity.player()!!
        // Clicks add up. After 900 ms the position is still unchanged, and 200 ms later a single
        // seek has happened. For example, 20000 plus three forwards and one rewind is a net two
        // steps of 10000, giving 40000. A rewind from 5000 clamps at 0, and a forward from 45000
        // does not seek at all.
        fun burst(from: Long, vararg buttons: Int): Long {
            player.seekTo(from)
            idleFor(20)
            buttons.forEach { activity.click(it) }
            idleFor(900)
            assertEquals(from, player.currentPosition)
            idleFor(200)
            return player.currentPosition
        }
        assertEquals(40000L, burst(20000, R.id.exo_ffwdd, R.id.exo_ffwdd, R.id.exo_ffwdd, R.id.exo_reww))
        assertEquals(0L, burst(5000, R.id.exo_reww))
        assertEquals(45000L, burst(45000, R.id.exo_ffwdd))
    }

    @Test
    fun eachMediaKeyPressActsOnceAndWithTheControlsShownOnlyHidesThem() {
        val activity = view(Uri.fromFile(clip))
        activity.awaitReady()
        val player = activity.player()!!
        val playerView = activity.findViewById<PlayerView>(R.id.playerView)!!
        // The controls start out shown, so each key alternates between only hiding them and acting
        // while showing them. PLAY hides, then plays; PAUSE hides, then pauses; PLAY_PAUSE hides,
        // then toggles to play; STOP hides, then pauses.
        val states = listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_STOP
        ).map {
            activity.press(it)
            playerView.isControllerVisible to player.playWhenReady
        }
        assertEquals(listOf(false to false, true to true, false to true, true to false, false to false, true to true, false to true, true to false), states)
    }

    @Test
    fun aRecreatedPlayerKeepsItsPositionAndLeavingWithTheControlsShownPauses() {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/*")
        val first = launch(intent)
        first.get().awaitReady()
        first.get().player()!!.seekTo(20000)
        idleFor(20)
        val state = Bundle()
        // Saving state after pause and stop, as the system does, records the 20000 ms position for
        // the next launch.
        first.pause().stop().saveInstanceState(state).destroy()
        val again = launch(intent, state)
        again.get().awaitReady()
        idleFor(20)
        assertEquals(20000L, again.get().player()!!.currentPosition)

        again.get().player()!!.playWhenReady = true
        // With the controls visible, pausing the activity turns playWhenReady off.
        assertTrue(again.get().findViewById<PlayerView>(R.id.playerView)!!.isControllerVisible)
        again.pause()
        assertFalse(again.get().player()!!.playWhenReady)
    }

    @Test
    fun theTrackButtonOpensTheTrackSelection() {
        val activity = view(Uri.fromFile(clip))
        activity.awaitReady()
        activity.click(R.id.btn_player_tracker)
        // The track dialog lists "Audio" as its first item.
        assertEquals("Audio", (ShadowDialog.getLatestDialog() as AlertDialog).listView!!.getItemAtPosition(0))
    }
}
