/*
 * Tests local media playback end to end. WAV files written to external storage are listed by
 * MainActivity, tapped, and played by FilePlayerActivity with a real ExoPlayer under Robolectric.
 * open builds the player activity from the intent the list started, holds playback before READY,
 * then runs the rest of the lifecycle. The tests cover wrap-around previous and next, watch
 * history and the resume dialog, saved-state position, and the aspect-ratio cycle. They also cover
 * batched seeking, track choice, embedded audio pictures, and the cases where the activity
 * finishes at once.
 */
package com.zenvizo.xtreamproiptv.ndplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.company.nvtvtriploxplus.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.zenvizo.xtreamproiptv.idleFor
import com.zenvizo.xtreamproiptv.holdWhenReady
import com.zenvizo.xtreamproiptv.idleUntil
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity
import com.zenvizo.xtreamproiptv.writeWav

import app.iptv.core.common.storage.AppPreferences
import app.iptv.core.common.storage.WatchHistoryDatabase
import app.iptv.core.common.utils.singletons.AudioFilesSingleton
import app.iptv.core.common.utils.singletons.VideoFilesSingleton

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both the list and the player read external storage. Most tests need access granted; one
        // revokes it later.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Every ShadowMediaPlayer reports a 30000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30000, 0) }
    }

    /** Writes the files under external storage and opens the local media list. */
    private fun localMedia(names: List<String>, seconds: Int): Pair<MainActivity, ListView> {
        // Every file is a WAV, whatever its extension, because ExoPlayer plays WAV under
        // Robolectric. The folder and extension decide whether the app lists a file as video or
        // audio, as the tests below rely on.
        for (name in names) writeWav(File(Environment.getExternalStorageDirectory(), name), seconds)
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's content root is taken to be its ListView; the cast fails otherwise.
        return list to list.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
    }

    /** Writes the files, taps [pick] in the local media list and starts the player that it asks for. */
    private fun open(names: List<String>, pick: String, seconds: Int = 10): ActivityController<FilePlayerActivity> {
        val (list, listView) = localMedia(names, seconds)
        // Item values are file names, so pick is matched by name; first throws if it is not
        // listed.
        val position = (0 until listView.count).first { listView.getItemAtPosition(it) == pick }
        listView.performItemClick(null, position, position.toLong())
        // The player is built from the very intent the list started, with whatever extras the list
        // put there.
        val controller = Robolectric.buildActivity(FilePlayerActivity::class.java, shadowOf(list).nextStartedActivity).create()
        // The player exists after create, so it is held here, before start and resume can let it
        // reach READY and run the short file to its end.
        holdWhenReady(controller.get().findViewById<PlayerView>(R.id.playerView)!!.player)
        // postCreate(null) means no saved state.
        return controller.start().postCreate(null).resume().visible()
    }

    private fun FilePlayerActivity.player() = findViewById<PlayerView>(R.id.playerView)!!.player!!
    private fun FilePlayerActivity.title() = findViewById<TextView>(R.id.exo_title)!!.text.toString()
    private fun FilePlayerActivity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun FilePlayerActivity.awaitReady() = idleUntil { player().playbackState == Player.STATE_READY }
    /**
     * Choices are positions in the resume dialog. These tests use 0 to start over, 1 to resume and
     * 2 to leave.
     */
    private fun chooseInResumeDialog(choice: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).listView!!.performItemClick(null, choice, choice.toLong())

    /** Chooses in the resume dialog and returns where the new player seeks once it is ready. */
    private fun seeksAfterChoosing(activity: FilePlayerActivity, choice: Int): List<Long> {
        chooseInResumeDialog(choice)
        // The choice creates a new player, which must be held again before it becomes ready.
        holdWhenReady(activity.player())
        val seeks = ArrayList<Long>()
        // Only seek discontinuities are recorded, so playback moving on by itself never appears in
        // the list.
        activity.player().addListener(object : Player.EventListener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(new.positionMs)
            }
        })
        activity.awaitReady()
        // A further 20 ms lets a seek issued on READY be reported.
        idleFor(20)
        return seeks
    }

    @Test
    fun tappingAFileInTheListPlaysIt() {
        val (list, listView) = localMedia(listOf("Movies/a.mp4", "Movies/b.mp4", "Music/song.wav"), 3)
        assertEquals(listOf("a.mp4", "b.mp4", "song.wav"), (0 until listView.count).map { listView.getItemAtPosition(it) })
        listView.performItemClick(null, 1, 1)
        // Tapping a video fills the video playlist with the videos only, so song.wav is not in it.
        // Previous and next work over this list.
        assertEquals(listOf("a.mp4", "b.mp4"), VideoFilesSingleton.getInstance().fileList.map { it.title })

        val player = Robolectric.buildActivity(FilePlayerActivity::class.java, shadowOf(list).nextStartedActivity).create().get()
        holdWhenReady(player.player())
        // Right after create the player is still buffering and the spinner shows.
        assertEquals(Player.STATE_BUFFERING, player.player().playbackState)
        assertEquals(View.VISIBLE, player.findViewById<ProgressBar>(R.id.progressBar)!!.visibility)
        player.awaitReady()
        assertEquals("b.mp4", player.title())
        assertEquals(View.GONE, player.findViewById<ProgressBar>(R.id.progressBar)!!.visibility)
    }

    @Test
    fun aFileOpenedWithoutTheStoragePermissionPlaysOnceItIsGranted() {
        val (list, listView) = localMedia(listOf("Movies/a.mp4"), 3)
        listView.performItemClick(null, 0, 0)
        // Access is denied only after the list has started the player, so only the player sees the
        // denial.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(FilePlayerActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Without the permission no player is created.
        assertNull(activity.findViewById<PlayerView>(R.id.playerView)!!.player)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A granted result for request code 0 makes the same activity build its player, with no
        // recreation.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView)!!.player)
    }

    @Test
    fun previousAndNextWrapAroundTheList() {
        // Every ShadowMediaPlayer made during the test is captured so the test can check all of
        // them were released.
        val probes = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, probe -> probes.add(probe) }
        val activity = open(listOf("Movies/a.mp4", "Movies/b.mp4", "Movies/c.mp4"), pick = "a.mp4").get()
        // Previous from the first file wraps to the last.
        activity.click(R.id.exo_prevv)
        assertEquals("c.mp4", activity.title())
        activity.click(R.id.exo_prevv)
        assertEquals("b.mp4", activity.title())
        activity.click(R.id.exo_nextt)
        activity.click(R.id.exo_nextt)
        assertEquals("a.mp4", activity.title())
        // Five MediaPlayers, one per file shown: the first plus four switches. All are in END
        // state, so none was left open.
        assertEquals(List(5) { ShadowMediaPlayer.State.END }, probes.map { it.state })
    }

    @Test
    fun aVideoThatEndsLosesItsHistoryAndTheNextOneStarts() {
        val controller = open(listOf("Movies/a.mp4", "Movies/b.mp4"), pick = "a.mp4", seconds = 2)
        // Leaving the player saves a history entry keyed by the file's absolute path.
        controller.pause().stop().destroy()
        val history = WatchHistoryDatabase(app)
        val first = File(Environment.getExternalStorageDirectory(), "Movies/a.mp4").absolutePath
        assertTrue(history.isSaved(first))

        // emptyList writes nothing new; a.mp4 and b.mp4 from above are still on storage.
        val activity = open(emptyList(), pick = "a.mp4").get()
        // Starting over plays the 2 s file to its end, which removes its history and moves on to
        // b.mp4.
        chooseInResumeDialog(0)
        idleUntil { activity.title() == "b.mp4" }
        assertFalse(history.isSaved(first))
    }

    @Test
    fun leavingAVideoStoresItsPositionAndReopeningOffersToResume() {
        val names = listOf("Movies/a.mp4")
        val id = File(Environment.getExternalStorageDirectory(), names[0]).absolutePath
        val history = WatchHistoryDatabase(app)
        var controller = open(names, pick = "a.mp4")
        controller.get().awaitReady()
        // Seek to 4 s; leaving must store exactly this position.
        controller.get().player().seekTo(4000)
        controller.pause().stop().destroy()
        assertEquals(4000L, history.getPosition(id))

        controller = open(names, pick = "a.mp4")
        // Resume (1) seeks once, to the stored 4000 ms.
        assertEquals(listOf(4000L), seeksAfterChoosing(controller.get(), 1))
        controller.get().player().seekTo(6000)
        controller.pause().stop().destroy()
        assertEquals(6000L, history.getPosition(id))

        controller = open(names, pick = "a.mp4")
        // Start over (0) still seeks once, to 0.
        assertEquals(listOf(0L), seeksAfterChoosing(controller.get(), 0))
        controller.pause().stop().destroy()

        controller = open(names, pick = "a.mp4")
        // Choice 2 closes the player without playing.
        chooseInResumeDialog(2)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun leavingAVideoWithItsControlsShownPausesIt() {
        val controller = open(listOf("Movies/a.mp4"), pick = "a.mp4")
        // Playing with the controller shown; pausing the activity must clear playWhenReady.
        controller.get().player().playWhenReady = true
        assertTrue(controller.get().findViewById<PlayerView>(R.id.playerView)!!.isControllerVisible)
        controller.pause()
        assertFalse(controller.get().player().playWhenReady)
    }

    @Test
    fun aRecreatedAudioPlayerKeepsItsPosition() {
        val first = open(listOf("Music/song.wav"), pick = "song.wav", seconds = 60)
        first.get().awaitReady()
        first.get().player().seekTo(20000)
        // Lets the seek settle before state is saved.
        idleFor(20)
        val state = Bundle()
        // State is saved between stop and destroy, the order Android uses when it recreates an
        // activity.
        first.pause().stop().saveInstanceState(state).destroy()
        // Same intent plus the saved Bundle, held before start like a fresh open. It must end up
        // at 20000 ms.
        val again = Robolectric.buildActivity(FilePlayerActivity::class.java, first.intent).create(state)
        holdWhenReady(again.get().player())
        again.start().postCreate(state).resume().visible().get().awaitReady()
        idleFor(20)
        assertEquals(20000L, again.get().player().currentPosition)
    }

    @Test
    fun theAspectRatioButtonCyclesTheResizeModesAndIsRememberedForTheNextStart() {
        val names = listOf("Movies/a.mp4")
        val first = open(names, pick = "a.mp4").get()
        first.click(R.id.btn_aspect_ratio)
        // One press from the default moves to Fixed width and stores mode 1.
        assertEquals("Fixed width", first.findViewById<TextView>(R.id.app_aspect_ratio_text)!!.text)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.ll_aspect_ratio)!!.visibility)
        assertEquals(1, AppPreferences.getResizeMode())

        val next = open(names, pick = "a.mp4").get()
        // Four more presses from the stored Fixed width pass Fixed height, Fill and Zoom and
        // return to Fit. That makes a five-mode cycle ending at stored mode 0.
        val labels = (1..4).map {
            next.click(R.id.btn_aspect_ratio)
            next.findViewById<TextView>(R.id.app_aspect_ratio_text)!!.text.toString()
        }
        assertEquals(listOf("Fixed height", "Fill", "Zoom", "Fit"), labels)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, next.findViewById<PlayerView>(R.id.playerView)!!.resizeMode)
        assertEquals(0, AppPreferences.getResizeMode())
    }

    @Test
    fun rewindAndForwardPressesAddUpAndSeekOnceASecondAfterTheLast() {
        val activity = open(listOf("Movies/long.mp4"), pick = "long.mp4", seconds = 60).get()
        activity.awaitReady()
        // Starting at 20 s keeps both -10 s and +20 s inside the 60 s file.
        activity.player().seekTo(20000)
        idleFor(50)
        val overlay = activity.findViewById<TextView>(R.id.tv_seek_overlay)!!
        // Each press adds 10 s back or forward to one pending offset shown in the overlay: -10,
        // then 0, +10, +20.
        val shown = listOf(R.id.exo_reww, R.id.exo_ffwdd, R.id.exo_ffwdd, R.id.exo_ffwdd).map {
            activity.click(it)
            overlay.text.toString()
        }
        assertEquals(listOf("-10s", "0s", "+10s", "+20s"), shown)
        // 900 ms after the last press nothing has moved yet. By 1100 ms the single seek to 20 + 20
        // = 40 s has happened and the overlay is hidden.
        idleFor(900)
        assertEquals(20000L, activity.player().currentPosition)
        idleFor(200)
        assertEquals(40000L, activity.player().currentPosition)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_seek_overlay)!!.visibility)
    }

    @Test
    fun theTrackButtonOffersTheRenderersThatHaveTracks() {
        val activity = open(listOf("Movies/a.mp4"), pick = "a.mp4").get()
        activity.awaitReady()
        activity.click(R.id.btn_player_tracker)
        val renderers = ShadowDialog.getLatestDialog() as AlertDialog
        // A WAV has only an audio track, so the renderer dialog lists Audio alone.
        assertEquals(1, renderers.listView!!.count)
        assertEquals("Audio", renderers.listView!!.getItemAtPosition(0))
        renderers.listView!!.performItemClick(null, 0, 0)
        val tracks = ShadowDialog.getLatestDialog()
        // Picking a renderer opens a second dialog for its tracks.
        assertTrue(tracks !== renderers && tracks.isShowing)
    }

    @Test
    @Config(shadows = [EmbeddedPictureShadow::class])
    fun anAudioFileShowsItsEmbeddedPicture() {
        val picture = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture)
        EmbeddedPictureShadow.picture = picture.toByteArray()
        val activity = open(listOf("Music/song.mp3"), pick = "song.mp3").get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_backdrop)!!.visibility)
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.iv_backdrop)!!.drawable)
        // An audio file fills the audio playlist rather than the video one.
        assertEquals(listOf("song.mp3"), AudioFilesSingleton.getInstance().fileList.map { it.title })
    }

    @Test
    fun thePlayerLeavesWithoutAFileToPlayOrWithAnUnknownAbrAlgorithm() {
        // An intent without a model extra finishes at once.
        val noModel = Robolectric.buildActivity(FilePlayerActivity::class.java, Intent(app, FilePlayerActivity::class.java)).setup().get()
        assertTrue(noModel.isFinishing)

        val file = writeWav(File(Environment.getExternalStorageDirectory(), "Movies/a.mp4"), 2)
        val model = FileModel(file.absolutePath, "type_video", file.name, file.absolutePath, "Movies", file)
        // The intent carries a model directly, without going through the list.
        val intent = Intent(app, FilePlayerActivity::class.java).putExtra("model", model)
        // With an empty video list the player finishes even though it has a model.
        VideoFilesSingleton.getInstance().fileList = emptyList()
        assertTrue(Robolectric.buildActivity(FilePlayerActivity::class.java, intent).setup().get().isFinishing)

        VideoFilesSingleton.getInstance().fileList = listOf(model)
        // With the model listed again, an abr_algorithm value the player does not know shows the
        // error toast and finishes before any player is made.
        val unknownAbr = Robolectric.buildActivity(FilePlayerActivity::class.java, Intent(intent).putExtra("abr_algorithm", "fastest")).setup().get()
        assertEquals(app.getString(R.string.error_unrecognized_abr_algorithm), ShadowToast.getTextOfLatestToast())
        assertTrue(unknownAbr.isFinishing)
        assertNull(unknownAbr.findViewById<PlayerView>(R.id.playerView)!!.player)
    }
}

/** Robolectric reads no embedded pictures: this gives the retriever the one the test puts here. */
@Implements(MediaMetadataRetriever::class)
class EmbeddedPictureShadow : ShadowMediaMetadataRetriever() {
    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = picture

    companion object {
        /**
         * Set by the test before the file is opened. Every retriever returns this same array until
         * it is changed.
         */
        var picture: ByteArray? = null
    }
}
