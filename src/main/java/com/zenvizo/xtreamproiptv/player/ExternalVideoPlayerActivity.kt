/*
 * Plays one video or audio URI full-screen with ExoPlayer, taking the URI from a share, view or
 * "timeshift" intent. onCreate restores or resets the track parameters and start position and
 * wires the controls, and then handleIntent picks the URI and calls preparePlayer. preparePlayer
 * builds the track selector, an optional DRM session manager, the player and the media source.
 * PlayerListener handles buffering, resume seeks, retries and live-window recovery, while
 * releasePlayer stores the position so the next preparePlayer resumes there. Remote and keyboard
 * keys pass through dispatchKeyEvent into onKeyUp and the on-screen buttons.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.company.nvtvtriploxplus.R

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util

import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.ToastHelper
import com.zenvizo.xtreamproiptv.utils.DeviceUtils

import app.common.data.prefs.AppConfig

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

import kotlin.math.max

/**
 * Acts as click listener for the seek, track and aspect-ratio buttons, as the PlayerView's
 * PlaybackPreparer so its controls can ask for a new prepare through preparePlayback, and as the
 * controller visibility listener that switches system bars and focus.
 */
class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener,
    PlaybackPreparer, PlayerControlView.VisibilityListener {


    // Views
    private var titleView: TextView? = null
    /**
     * Play and pause come from the controller layout; onVisibilityChange focuses whichever of the
     * two is visible, and the key handlers click them programmatically.
     */
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    /**
     * Hidden in onCreate; when non-live playback reaches STATE_ENDED, the listener calls
     * performClick on it.
     */
    var nextButton: ImageButton? = null
        private set
    private var prevButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    /**
     * Null whenever no player is prepared. preparePlayer only builds a player while this is null,
     * and releasePlayer sets it back to null.
     */
    private var player: SimpleExoPlayer? = null

    // Playback source and retries
    private var uri: Uri? = null
    /**
     * Counts retries since the last STATE_READY or the last new URI, and is reset to 0 in both
     * cases, so only consecutive failures add up.
     */
    var retryCount = 0
    /**
     * With 5, failures one to five each schedule a retry, shown as "(1/5 )" to "(5/5 )", and the
     * sixth failure in a row shows the status message and releases the player.
     */
    private val maxRetries = 5
    /**
     * Set when non-live playback reaches STATE_ENDED.
     */
    private var ended = false
    /**
     * Read by scheduleRetry, by its delayed retry and by onPlayerError, which all stop retrying
     * once it is true; only this class can set it.
     */
    var isFinished = false
        private set

    // Media Source
    private lateinit var dataSourceFactory: DataSource.Factory
    /**
     * The source last handed to player.prepare; releasePlayer clears it together with the player.
     */
    private var mediaSource: MediaSource? = null

    // Track Selector
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Carries the user's track choices across player rebuilds and recreation: saveTrackParameters
     * copies it from the live selector, and preparePlayer applies it to each new selector.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * The last TrackGroupArray seen by onTracksChanged, compared by identity so the
     * unsupported-track toasts appear once per new set; preparePlayer clears it for each new
     * player.
     */
    private var trackGroups: TrackGroupArray? = null

    // DRM
    private var drmSessionManager: FrameworkMediaDrm? = null

    // Handlers
    private var seekHandler: Handler? = null
    /**
     * Each handler holds its own pending work so that clearing one cancels nothing else:
     * seekHandler holds the batched seek, mainHandler the hiding of the aspect-ratio label, and
     * retryHandler the delayed retry.
     */
    private var mainHandler: Handler? = null
    private var retryHandler: Handler? = null
    /**
     * Position in milliseconds that the first STATE_READY after a prepare seeks to. It is set from
     * the player in onPause and releasePlayer and zeroed in onDestroy.
     */
    private var resumePosition = 0
    private var needsSeek = true

    /**
     * Only its streamType is read, when playback ends: "live" means retry, and anything else,
     * including a null model, means move on to next.
     */
    private var streamModel: StreamDataModel? = null

    // States
    private var autoPlay = false
    /**
     * Mirrors resizeModes[resizeModeIndex] after each cycleAspectRatio call.
     */
    private var resizeMode = 0
    /**
     * Loaded from AppConfig in onCreate and saved back on each cycle. It must lie in 0..4, since
     * onCreate uses it directly as an array index.
     */
    private var resizeModeIndex = 0
    /**
     * Milliseconds gathered from rewind and fast-forward presses that arrive within one second of
     * each other; the delayed runnable in seekBy applies it and then sets it back to 0.
     */
    private var seekOffset = 0

    /**
     * The order matches the labels in cycleAspectRatio: index 0 is fit, 1 fixed width, 2 fixed
     * height, 3 fill and 4 zoom.
     */
    private val resizeModes = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    )



    // Activity Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {

        // The window goes full-screen before the content view is set.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)

        // dataSourceFactory is lateinit and must be set before handleIntent can reach
        // buildMediaSource through preparePlayer.
        dataSourceFactory = buildDataSourceFactory()
        // The companion's cookie manager is shared by all instances and becomes the process
        // default only when a different handler, or none, is installed, so later activity starts
        // keep the same cookie store.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        resizeModeIndex = AppConfig.getAspectRatioIndex()
        // Applies the saved aspect-ratio mode without showing the label overlay, which only
        // appears when the mode is cycled.
        findViewById<PlayerView>(R.id.playerView)?.resizeMode = resizeModes[resizeModeIndex]
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()



        // On recreation the saved track parameters, auto-play flag and window/position come back,
        // so preparePlayer seeks to that window and position before it prepares.
        if (savedInstanceState != null) {
            trackSelectorParameters =
                savedInstanceState.getParcelable<DefaultTrackSelector.Parameters>(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            windowIndex = savedInstanceState.getInt(KEY_WINDOW)
            playbackPosition = savedInstanceState.getLong(KEY_POSITION)
            // The first prepare already seeks to the restored position.
            needsSeek = false
        } else {
            // On a fresh start there are default track parameters and no start position, so
            // preparePlayer lets the player begin at its default position.
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPosition()
        }


        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView=findViewById(R.id.exo_title)


        trackerButton = findViewById<ImageButton>(R.id.btn_player_tracker)

        // Only the track, aspect-ratio, previous, rewind, fast-forward and next buttons get this
        // activity as their click listener; play and pause are only focused and clicked from the
        // key handlers.
        trackerButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Previous and next are hidden; only one URI is ever placed in the source list.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        rewindButton?.visibility = View.VISIBLE
        fastForwardButton?.visibility = View.VISIBLE

        // Handler() binds to the looper of the calling thread, the main thread here, so posted
        // work can touch views.
        seekHandler = Handler()
        mainHandler = Handler()
        retryHandler = Handler()

        // Must run last, because it may call preparePlayer, which needs dataSourceFactory,
        // trackSelectorParameters and the start position to be set already.
        handleIntent()
    }

    /**
     * releasePlayer stores the player's current position into resumePosition after the reset just
     * below, so the zero only stays when no player exists. Pending retries are removed so that
     * none rebuilds a player after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.resumePosition = 0
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Only the rewind, fast-forward, track and aspect-ratio ids have a branch here.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.exo_reww -> {
                seekBy(false)
            }

            R.id.exo_ffwdd -> {
                seekBy(true)
            }

            R.id.btn_player_tracker -> {
                // Passes the current selector and player, and both are null after releasePlayer.
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            }

            R.id.btn_aspect_ratio -> {
                cycleAspectRatio()
            }

        }
    }

    /**
     * pausePlayback only clicks pause when the controller is hidden, so setting playWhenReady to
     * false afterwards stops playback in every case. The position is then saved for the resume
     * seek.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
        player?.playWhenReady = false
        if (player != null) {
            // DeviceUtils narrows the Long position to fit the Int field.
            this.resumePosition = DeviceUtils.longToInt(player?.currentPosition ?: 0L)
        }
    }

    /**
     * The media keys reach this method on key up only: dispatchKeyEvent consumes their key-down
     * events and calls this directly.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK -> {
                onPlayPauseKey()
                true
            }

            // Stop is handled like pause, and the player is not released.
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> {
                pausePlayback()
                true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                startPlayback()
                true
            }

            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When the controller was hidden, showing it fires onVisibilityChange, which brings back
        // the system bars and focuses play or pause.
        findViewById<PlayerView>(R.id.playerView)?.showController()
    }

    /**
     * Refreshes the track parameters and position from the live player before writing them, so a
     * recreated activity resumes from the current point; onCreate reads back the same four keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        saveState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay)
        outState.putInt(KEY_WINDOW, windowIndex)
        outState.putLong(KEY_POSITION, playbackPosition)
    }

    /**
     * The PlayerView's controller calls this when it appears or hides, because onCreate registers
     * this activity as its listener.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            // Focus the visible play/pause control so remote keys work right away
            if (pauseButton != null && pauseButton?.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }


    // Playback Helpers
    private fun pausePlayback() {
        // Works as a toggle: a visible controller is only hidden and playback goes on, while a
        // hidden controller is shown and its pause button is focused and clicked. Exceptions, such
        // as a missing exo_pause view, are printed and swallowed.
        try {
            if (player == null) return

            val playerView = findViewById<PlayerView>(R.id.playerView)
            if (playerView != null && playerView.isControllerVisible) {
                playerView.hideController()
                return
            }
            findViewById<PlayerView>(R.id.playerView)?.showController()
            findViewById<View>(R.id.exo_pause).requestFocus()
            findViewById<View>(R.id.exo_pause).performClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The same toggle as pausePlayback, except that a hidden controller leads to the play button
     * being focused and clicked.
     */
    private fun startPlayback() {
        try {
            if (player == null) return

            if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                findViewById<PlayerView>(R.id.playerView)?.hideController()
            } else {
                findViewById<PlayerView>(R.id.playerView)?.showController()
                findViewById<ImageButton>(R.id.exo_play).requestFocus()
                findViewById<ImageButton>(R.id.exo_play).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the start position, so the next preparePlayer finds no window index, skips the
     * initial seek and prepares with a position reset.
     */
    private fun resetPosition() {
        this.autoPlay = true
        this.windowIndex = C.INDEX_UNSET
        this.playbackPosition = C.TIME_UNSET
    }

    /**
     * Batches presses: each press cancels the pending seek, adds or subtracts 10 s and posts the
     * seek again for one second later. Three quick forward presses show "+30s" and lead to one
     * 30000 ms seek.
     */
    private fun seekBy(isForward: Boolean) {
        try {
            val currentPlayer = player ?: return

            seekHandler!!.removeCallbacksAndMessages(null)

            seekOffset = if (isForward) {
                seekOffset + 10000
            } else {
                seekOffset - 10000
            }

            val textView=findViewById<TextView>(R.id.tv_seek_overlay)

            // Negative offsets already carry their minus sign after the division, so -20000 / 1000
            // shows "-20s"; a forward press followed by a back press shows "0s".
            if (seekOffset > 0) {
                textView?.text = """+${this.seekOffset / 1000}s"""
            } else {
                textView?.text = """${this.seekOffset / 1000}s"""
            }

            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE

            seekHandler!!.postDelayed(
                {
                    try {
                        // The offset is added to the position at the moment the runnable runs, and
                        // playback continues during the one-second wait.
                        val finalCurrentPos = currentPlayer.currentPosition + this.seekOffset

                        // A backward target below 0 is clamped to 0. Any other target is only used
                        // when it lies more than 10 s before the end: with a duration of 600000, a
                        // target of 595000 is dropped and no seek happens.
                        if (!isForward && finalCurrentPos < 0) {
                            currentPlayer.seekTo(0L)
                        } else {
                            if (finalCurrentPos < (currentPlayer.duration - 10000)) {
                                currentPlayer.seekTo(finalCurrentPos)
                            }
                        }
                        // The offset and the overlay are cleared whether or not a seek took place.
                        this.seekOffset = 0
                        findViewById<TextView>(R.id.tv_seek_overlay)?.text = ""
                        findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.GONE


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 1000
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called after an error that is not a live-window error, and when a live stream ends. Once
     * maxRetries is reached it shows a status message and releases the player; before that it
     * waits 3 s, counts the attempt, toasts it and rebuilds the player, which resumes at
     * resumePosition because releasePlayer set needsSeek.
     */
    private fun scheduleRetry() {
        if (retryCount >= maxRetries) {
            val errorMessage = getString(R.string.playback_error_message)
            showStatus(errorMessage)

            // The progress bar is hidden by hand because no player remains to report a state
            // change.
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        } else if (!isFinished) {

            retryHandler?.postDelayed({
                // Checked again when the delayed work runs, since isFinished can change during the
                // 3 s wait.
                if (isFinished) return@postDelayed
                retryCount++
                val strMessage = getString(R.string.play_back_error)
                ToastHelper.showToastLong("$strMessage ($retryCount/$maxRetries )")
                releasePlayer()
                preparePlayer()
            }, 3000)
        }
    }

    /**
     * After the toast, the activity leaves through onBackPressed.
     */
    private fun finishUnsupported() {
        ToastHelper.showToastLong("file not supported")
        onBackPressed()
    }

    /**
     * Clears the immersive flags that hideSystemUi set, so the status and navigation bars return
     * while the controller is up.
     */
    private fun showSystemUi() {
        try {
            findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * HIDE_NAVIGATION and FULLSCREEN hide the navigation and status bars, and IMMERSIVE_STICKY
     * hides them again after a swipe reveals them for a moment.
     */
    private fun hideSystemUi() {
        try {

            findViewById<PlayerView>(R.id.playerView)?.apply {
                this.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setTitleText(titleName: String) {
        titleView?.text = (titleName)
    }

    /**
     * Picks the URI from the launching intent by its action. An intent lacking an action or a MIME
     * type is rejected before the action is checked, and that includes a "timeshift" intent with
     * no type.
     */
    private fun handleIntent() {
        val intent = intent
        val action = intent.action
        val type = getIntent().type
        if (type == null || action == null) {
            finishUnsupported()
        } else when (action) {
            Intent.ACTION_SEND -> {
                if (type == "video/*" || type == "audio/*") {
                    val extra = getIntent().getParcelableExtra<Uri>(
                        Intent.EXTRA_STREAM
                    )
                    if (extra != null) {
                        uri = extra
                        retryCount = 0
                        preparePlayer()
                    } else {
                        finishUnsupported()
                    }
                } else {
                    finishUnsupported()
                }
            }

            // Accepted, but no URI is set and no player is prepared.
            Intent.ACTION_SEND_MULTIPLE -> {
            }

            Intent.ACTION_VIEW -> {
                val dataString = getIntent().dataString
                if (dataString != null && dataString.isNotEmpty()) {
                    val slash = dataString.indexOf("/") + 1
                    val substring = dataString.substring(slash)
                    setTitleText(substring)
                    playUrl(dataString)
                } else {
                    finishUnsupported()
                }
            }

            "timeshift" -> {
                // Only the "url" extra is used.
                val url = getIntent()?.extras?.getString("url")

                if (!url.isNullOrEmpty()) {
                    playUrl(url)
                } else {
                    finishUnsupported()
                }
            }

            else -> {
                finishUnsupported()
            }
        }
    }

    /**
     * Replaces the URI and resets the retry count. preparePlayer does nothing while a player
     * exists, so a new URL only plays once releasePlayer has run.
     */
    fun playUrl(url: String) {
        uri = Uri.parse(url)
        retryCount = 0
        preparePlayer()
    }

    /**
     * Steps through resizeModes and wraps from zoom back to fit: index 4 becomes 5 % 5 = 0. The
     * new index is saved to AppConfig, and the label shows for 3 s; each press cancels the earlier
     * hide, so quick presses keep the label up.
     */
    private fun cycleAspectRatio(): Int {
        resizeModeIndex += 1
        resizeModeIndex = resizeModeIndex % resizeModes.size
        this.resizeMode = resizeModes[this.resizeModeIndex]
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            val aspectRatioLayout = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val tvTypeAspect = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView>(R.id.playerView)?.resizeMode =
                this.resizeMode
            when (resizeModeIndex) {
                0 -> tvTypeAspect.text = getString(R.string.exo_fit)
                1 -> tvTypeAspect.text = getString(R.string.exo_fixed_width)
                2 -> tvTypeAspect.text = getString(R.string.exo_fixed_height)
                3 -> tvTypeAspect.text = getString(R.string.exo_fill)
                4 -> tvTypeAspect.text = getString(R.string.exo_zoom)
            }
            AppConfig.setAspectRatioIndex(resizeModeIndex)
            aspectRatioLayout.visibility = View.VISIBLE
            val handler = mainHandler!!
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(
                { aspectRatioLayout.visibility = View.GONE },
                3000
            )
        }

        return this.resizeMode
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        // These keys act once, on key up through onKeyUp, and go no further.
        when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (!isDown) onKeyUp(keyCode, event)
                return true
            }
        }
        try {
            if (player != null) {
                // With the controller hidden, releasing center or Enter only brings up the
                // controller and consumes the key, so it does not also press a button. Pause asks
                // for focus first and play second; a hidden button cannot take focus, so the
                // visible one ends up focused.
                if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible && !isDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (player != null && !findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                        findViewById<PlayerView>(R.id.playerView).showController()
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    }
                    return true
                }
                // Fast-forward and rewind act on key down, so each auto-repeat of a held key adds
                // another 10 s to the batched seek.
                if (isDown) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            fastForwardButton?.performClick()
                            return true
                        }

                        KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            rewindButton?.performClick()
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // All other keys, including D-pad movement while the controller is visible, get the
        // default dispatch.
        return super.dispatchKeyEvent(event)
    }

    /**
     * A visible controller is only hidden. Otherwise the controller is shown and the button for
     * the current state is clicked: pause while playWhenReady is true, and play otherwise.
     */
    private fun onPlayPauseKey() {
        try {
            val currentPlayer = player ?: return
            if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                findViewById<PlayerView>(R.id.playerView)?.hideController()
            } else {
                findViewById<PlayerView>(R.id.playerView).showController()
                if (currentPlayer.playWhenReady) {
                    findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                    findViewById<ImageButton>(R.id.exo_pause).performClick()
                } else {
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Media Playback Helpers
    private fun preparePlayer() {
        // Builds a player only when none exists. The steps run in order, and any early return
        // leaves player null: the URI must be allowed for cleartext, no storage permission request
        // may be pending, any requested DRM must yield a session manager, and abr_algorithm must
        // be absent, "default" or "random".
        if (player == null) {
            val intent = this.intent
            // Only this.uri, not the intent's data, is checked for cleartext and permission and
            // then played.
            val uris: Array<Uri?> = arrayOf(this.uri)
            // uri must be set before this call, since the !! throws when it is null.
            if (!Util.checkCleartextTrafficPermitted(MediaItem.fromUri(uris[0]!!))) {
                ToastHelper.showToastLong(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // A true result means a permission request has started, and preparation stops here.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }
            var drmSessionManager: DefaultDrmSessionManager? = null
            val drmScheme = "drm_scheme"
            // DRM applies only when drm_scheme or drm_scheme_uuid is present, and drm_scheme wins
            // when both are. Without either, the local manager stays null and the source is built
            // without DRM.
            if (intent.hasExtra(drmScheme) || intent.hasExtra("drm_scheme_uuid")) {
                val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                val drmKeyRequestProperties: Array<String>? =
                    intent.getStringArrayExtra("drm_key_request_properties")
                val drmMultiSession = intent.getBooleanExtra("drm_multi_session", false)
                // The message starts as unsupported scheme, becomes not supported below API 18,
                // and becomes unknown when an UnsupportedDrmException gives any reason other than
                // an unsupported scheme.
                var drmSessionManagerCreationError: Int = R.string.error_drm_unsupported_scheme
                if (Util.SDK_INT < 18) {
                    drmSessionManagerCreationError = R.string.error_drm_not_supported
                } else {
                    try {
                        val drmSchemeExtra =
                            if (intent.hasExtra(drmScheme)) drmScheme else "drm_scheme_uuid"
                        val drmSchemeUuid: UUID? =
                            Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                        if (drmSchemeUuid != null) {
                            drmSessionManager =
                                createDrmManager(
                                    drmSchemeUuid,
                                    drmLicenseUrl ?: "",
                                    drmKeyRequestProperties,
                                    drmMultiSession
                                )
                            drmSessionManagerCreationError = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            drmSessionManagerCreationError = R.string.error_drm_unknown
                        }
                    }
                }
                // A DRM request that produced no manager ends the activity, and nothing is played.
                if (drmSessionManager == null) {
                    ToastHelper.showToastLong(getString(drmSessionManagerCreationError))
                    finish()
                    return
                }
            }
            val trackSelectionFactory: ExoTrackSelection.Factory
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastHelper.showToastLong(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // EXTENSION_RENDERER_MODE_PREFER ranks extension renderers ahead of the platform's;
            // onPlayerError looks for the FFmpeg decoder's exception.
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            val trackSelector = DefaultTrackSelector(trackSelectionFactory)
            this.trackSelector = trackSelector
            // Reapplies the saved parameters, so track choices survive retries and recreation.
            trackSelector.setParameters(trackSelectorParameters)
            trackGroups = null
            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build()
            player?.addListener(PlayerListener())
            player?.playWhenReady = true
            player?.addAnalyticsListener(EventLogger(this.trackSelector))
            findViewById<PlayerView>(R.id.playerView)?.player = player
            // Lets the controller call preparePlayback when it needs a prepared player.
            findViewById<PlayerView>(R.id.playerView)?.setPlaybackPreparer(this)

            // There is only one URI, so exactly one source is built, with an empty extension hint:
            // the content type is inferred from the URI alone.
            val mediaSources: Array<MediaSource?> = arrayOfNulls<MediaSource>(uris.size)
            for (i in uris.indices) {
                mediaSources[i] = buildMediaSource(
                    uris[i],
                    "",
                    drmSessionManager
                )
            }
            mediaSource = mediaSources[0]

            // A set window index means the player seeks to that window and position first and
            // prepares without a reset; otherwise the prepare resets to the default start. The
            // seek to resumePosition comes later, on STATE_READY.
            val haveStartPosition = windowIndex != C.INDEX_UNSET
            if (haveStartPosition) {
                player?.seekTo(windowIndex, playbackPosition)
            }

            player?.prepare(mediaSource, !haveStartPosition, false)
        }
    }

    /**
     * A new instance is attached to each player that preparePlayer builds, and it reacts to that
     * player's state, track and error events.
     */
    private inner class PlayerListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Handle playback state changes
            if (playbackState == Player.STATE_BUFFERING) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.VISIBLE
            } else if (playbackState == Player.STATE_READY) {
                // Reaching READY counts as success, so later failures start a fresh series of
                // retries.
                retryCount = 0
                findViewById<ProgressBar>(R.id.progressBar)?.visibility =

                    View.GONE
                try {
                    // Runs once per prepared player. needsSeek starts true and releasePlayer sets
                    // it true again, so the first STATE_READY after each prepare jumps to
                    // resumePosition, which is 0 on the first start. Restored state and a fall
                    // behind the live window clear it, since their prepare starts at the right place.
                    if (player != null && needsSeek) {
                        needsSeek = false
                        player?.seekTo(resumePosition.toLong())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (playbackState == Player.STATE_ENDED) {

                // A live stream that ends is saved and retried like an error; everything else is
                // marked ended and moves on through the next button.
                if (streamModel?.streamType == "live"
                ) {
                    saveState()
                    scheduleRetry()
                } else {
                    ended = true
                    saveState()
                    nextButton?.performClick()
                }

            }

        }

        /**
         * Type support is checked once per new TrackGroupArray instance. A video or audio type
         * with only unsupported tracks gets a toast, and playback is not stopped.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            if (trackGroups !== this@ExternalVideoPlayerActivity.trackGroups) {

                val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? =
                    this@ExternalVideoPlayerActivity.trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastHelper.showToastLong(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastHelper.showToastLong(getString(R.string.error_unsupported_audio))
                    }
                }
                this@ExternalVideoPlayerActivity.trackGroups = trackGroups
            }
        }


        // Error handler
        override fun onPlayerError(error: ExoPlaybackException) {
            // Has three outcomes: behind the live window, the player is released, the position
            // cleared and the player rebuilt at once; an FFmpeg decoder exception leads to a
            // toast, a release and an immediate rebuild; any other error saves the position and
            // retries after a delay through scheduleRetry.
            if (isFinished) {
                return
            }

            // Falling behind a live window drops the player and clears the saved position, so the
            // new player starts at the live default instead of the stale point.
            if (isBehindLiveWindowError(error)) {
                releasePlayer()
                resetPosition()
                // Must come after releasePlayer, which sets needsSeek to true.
                needsSeek = false
            } else {

                // Recognised only when that class name appears in the error's toString output.
                if (error.toString().contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")) {
                    ToastHelper.showToastLong("Audio track issue found. Please change the audio track to none.")
                    // The rebuild below keeps the needsSeek that releasePlayer set, so playback
                    // returns to resumePosition.
                    releasePlayer()
                } else {
                    saveState()
                    scheduleRetry()
                    return
                }
            }


            // Reached only from the two release paths above, since the retry path has already
            // returned.
            preparePlayer()
        }

        /**
         * Saves the position when a discontinuity arrives while the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null && player?.playerError != null) {
                saveState()
            }
        }
    }

    /**
     * The controller calls this; it does nothing while a player exists, because preparePlayer only
     * builds when player is null.
     */
    override fun preparePlayback() {
        preparePlayer()
    }


    // Player States
    private fun saveState() {
        // Copies play-when-ready, window index and content position from the live player into the
        // fields that onSaveInstanceState writes and preparePlayer seeks to, turning negative
        // positions into 0. Without a player the fields stay as they are.
        if (player != null) {
            this.autoPlay = player!!.playWhenReady
            this.windowIndex = player!!.currentWindowIndex
            this.playbackPosition = max(0L, player!!.contentPosition)
        }
    }

    /**
     * The start position for the next prepare, paired with windowIndex; it is C.TIME_UNSET after
     * resetPosition.
     */
    private var playbackPosition = 0L

    // Preferences
    private fun saveTrackParameters() {
        // Takes a snapshot of the selector's parameters, so choices made in the track dialog carry
        // over to the next player.
        if (trackSelector != null) {
            this.trackSelectorParameters = trackSelector!!.parameters
        }
    }

    /**
     * C.INDEX_UNSET means no start position, and preparePlayer then lets the player start at its
     * default.
     */
    private var windowIndex = 0

    // Player Configurations
    private fun buildDataSourceFactory(): DataSource.Factory =
        PlayerApplication.getInstance(this).buildDataSourceFactory()


    /**
     * drmKeyRequestProperties is read as alternating name/value pairs: ["A","1","B","2"] sets A=1
     * and B=2, and with an odd length the last name is skipped because the loop needs i + 1 in
     * range. Any earlier FrameworkMediaDrm is released before a new one replaces the field.
     */
    private fun createDrmManager(
        drmSchemeUuid: UUID, drmLicenseUrl: String,
        drmKeyRequestProperties: Array<String>?, drmMultiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpMediaDrmCallback =
            HttpMediaDrmCallback(
                drmLicenseUrl,
                PlayerApplication.getInstance(this).buildHttpDataSourceFactory()
            )
        if (drmKeyRequestProperties != null) {
            run {
                var i = 0
                while (i < drmKeyRequestProperties.size - 1) {
                    httpMediaDrmCallback.setKeyRequestProperty(
                        drmKeyRequestProperties[i],
                        drmKeyRequestProperties[i + 1]
                    )
                    i += 2
                }
            }
        }
        releaseDrmSession()
        drmSessionManager = FrameworkMediaDrm.newInstance(drmSchemeUuid)
        // The null leaves the optional key request parameters unset, and multi-session comes from
        // the drm_multi_session extra.
        return DefaultDrmSessionManager(drmSchemeUuid, drmSessionManager!!, httpMediaDrmCallback, null, drmMultiSession)
    }

    /**
     * Order matters: resumePosition is taken, and needsSeek set, before seekTo(0) moves the player
     * and before saveState reads it, so resumePosition keeps the real point for the seek that the
     * next STATE_READY makes.
     */
    private fun releasePlayer() {
        if (player != null) {
            this.resumePosition = player!!.currentPosition.toInt()
            this.needsSeek = true
            player!!.seekTo(0)

            saveTrackParameters()
            saveState()
            player?.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        // The DRM object is released even when no player exists.
        releaseDrmSession()
    }

    private fun releaseDrmSession() {
        if (drmSessionManager != null) {
            drmSessionManager?.release()
            drmSessionManager = null
        }
    }

    // This method builds the media sources
    private fun buildMediaSource(uri: Uri?, fileExtension: String?, drmSessionManager: DefaultDrmSessionManager?): MediaSource =
        when (val type = Util.inferContentType(uri, fileExtension)) {
            // Util.inferContentType sorts on the URI: .mpd gives DASH, .m3u8 HLS, .ism
            // SmoothStreaming, and anything else progressive; any other value throws. Each
            // adaptive branch filters its manifest to the download tracker's stream keys for this
            // URI.
            C.TYPE_DASH -> {
                val dashMediaSourceFactory =
                    DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                dashMediaSourceFactory
                    .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                    .createMediaSource(uri)

            }

            C.TYPE_SS -> {
                val ssMediaSourceFactory = SsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                ssMediaSourceFactory
                    .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri)))
                    .createMediaSource(uri)

            }

            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)

            // Progressive sources use no manifest, so no stream keys are applied.
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                .createMediaSource(uri)

            else -> throw IllegalStateException("Unsupported type: $type")
        }

    /**
     * The keys come from the application's download tracker, and FilteringManifestParser leaves a
     * manifest whole when the list is empty.
     */
    private fun getOfflineStreamKeys(
        uri: Uri?
    ): List<StreamKey> {
        return PlayerApplication.getInstance(this).getDownloadTracker()
            .getOfflineStreamKeys(uri)
    }

    // Miscellaneous
    private fun showStatus(status: String) {
        // Shows the final error once retries run out.
        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_video_status_text)?.text = status
    }


    /**
     * Shared by all instances: the save-state keys, the process-wide cookie manager and the
     * live-window check.
     */
    companion object {
        // Constants
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"
        private const val KEY_AUTO_PLAY = "auto_play"

        private val cookieManager = CookieManager()

        /**
         * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
         * them.
         */
        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        /**
         * Walks the cause chain of a source error, so a BehindLiveWindowException wrapped inside
         * another exception still gives true. Errors that are not source errors return false at
         * once.
         */
        private fun isBehindLiveWindowError(e: ExoPlaybackException): Boolean {
            if (e.type != ExoPlaybackException.TYPE_SOURCE) {
                return false
            }
            var cause: Throwable? = e.sourceException
            while (cause != null) {
                if (cause is BehindLiveWindowException) {
                    return true
                }
                cause = cause.cause
            }
            return false
        }
    }

}
