/*
 * Plays local audio and video files one at a time from a list held by a media-type singleton,
 * using an ExoPlayer instance that is rebuilt for each file. onCreate binds the views and restores
 * saved player state, then readIntentModel selects the list and starting index, and
 * prepareCurrentItem sets the title and either the screen orientation or the cover art.
 * prepareCurrentItem may ask through a resume dialog before initPlayer builds the track selector,
 * optional DRM manager, player and media source. playbackPosition and canResumeSeek carry a resume
 * position into the first ready callback, and startWindow and startPosition carry the player
 * position across saved instance state. Every switch between files runs releasePlayer, then an
 * index change, then prepareCurrentItem, and releasePlayer stores a video's position in the watch
 * history.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.PlayerApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.ToastHelper

import app.iptv.core.common.callbacks.OnMenuItemClickListener
import app.iptv.core.common.storage.AppPreferences
import app.iptv.core.common.storage.WatchHistoryDatabase
import app.iptv.core.common.utils.DialogUtils
import app.iptv.core.common.utils.singletons.AudioFilesSingleton
import app.iptv.core.common.utils.singletons.MediaTypeSingleton
import app.iptv.core.common.utils.singletons.VideoFilesSingleton

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Implements PlaybackPreparer so the PlayerView can rebuild playback through preparePlayback, and
 * VisibilityListener so system bars and focus follow the controller. It also handles clicks on its
 * own track, aspect, seek, previous and next buttons.
 */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {


    companion object {

        /**
         * The order is fixed: cycleAspectRatio labels index 0 to 4 in this order, and
         * AppPreferences stores the index rather than the mode, so reordering would change both
         * the labels and restored modes.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )

        /**
         * Shared by every instance and installed as the process-wide default CookieHandler in
         * onCreate. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that
         * sent them.
         */
        private val COOKIE_MANAGER: CookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }

    private var prevButton: ImageButton? = null
    private var ffwdButton: ImageButton? = null
    private var rewButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var titleView: TextView? = null
    /**
     * Holds the FrameworkMediaDrm created by buildDrmSessionManager, so releaseDrm can free it; at
     * most one is kept at a time.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Compared by identity in onTracksChanged, so the unsupported-track toasts appear once per new
     * set of track groups; initPlayer resets it to null for each new player.
     */
    private var lastTrackGroups: TrackGroupArray? = null

    private var startAutoPlay: Boolean = false
    /**
     * C.INDEX_UNSET here means there is no saved start, and initPlayer then prepares from the
     * default position instead of seeking.
     */
    private var startWindow: Int = 0
    private var startPosition: Long = 0
    /**
     * Assigned in onCreate; buildDrmSessionManager and getOfflineStreamKeys read it and fail if
     * they run earlier.
     */
    private lateinit var context: Context
    /**
     * Set by prepareCurrentItem from the current file and read by initPlayer, which requires it to
     * be non-null.
     */
    private var contentUri: Uri? = null

    /**
     * Only hides the aspect-ratio label, so clearing its queue never cancels a pending seek.
     */
    private var handler: Handler? = null
    /**
     * Only runs the delayed seek of seekBy, so clearing its queue never cancels the aspect-label
     * timer.
     */
    private var overlayHandler: Handler? = null

    private var fileList: List<FileModel>? = null
    private lateinit var dataSourceFactory: DataSource.Factory
    private var player: SimpleExoPlayer? = null
    private var currentFile: FileModel? = null

    /**
     * Controls whether orientation is probed, whether positions go to the watch history, and
     * whether onPause pauses playback; any value other than "type_video" is treated as audio.
     */
    private var mediaType = "type_video"
    private var mediaId = "0"
    /**
     * Created in onCreate; several later calls use it with !! and assume it is present.
     */
    private var storage: WatchHistoryDatabase? = null
    private var progressBar: ProgressBar? = null
    private var seekOverlayText: TextView? = null
    private var seekOverlayLayout: LinearLayout? = null

    /**
     * Index into fileList; nextIndex and previousIndex keep it within the list by wrapping around.
     */
    private var currentIndex: Int = 0
    /**
     * Position in milliseconds that the first STATE_READY of a player seeks to while canResumeSeek
     * is true; 0 starts the file from the beginning.
     */
    private var playbackPosition: Long = 0
    private var canResumeSeek = true
    /**
     * Index into RESIZE_MODES; onCreate loads it from AppPreferences, and cycleAspectRatio
     * advances it and saves it back.
     */
    private var resizeModeIndex: Int = 0
    private var resizeMode = RESIZE_MODES[resizeModeIndex]
    /**
     * True only between a file finishing, when a video's history is deleted, and the next
     * prepareCurrentItem. While true, releasePlayer writes no position.
     */
    private var seekPending: Boolean = false
    private var playerView: PlayerView? = null
    /**
     * Milliseconds of seeking collected from rewind and forward presses and not yet applied; each
     * press adds or subtracts 10000.
     */
    private var seekOffset: Int = 0

    /**
     * Readable from outside; the STATE_ENDED handler clicks it to move on to the next file.
     */
    var nextButton: ImageButton? = null
        private set


    /**
     * Sticky immersive mode brings the bars back briefly on a swipe and hides them again;
     * onVisibilityChange calls this when the controller hides.
     */
    private fun hideSystemUi() {
        try {
            playerView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Needs a FileModel under the "model" extra and leaves through onBackPressed without one. A
     * null type counts as video, so it selects the video list; only "type_audio" selects the audio
     * list.
     */
    private fun readIntentModel() {
        val model: FileModel? = intent.getParcelableExtra<FileModel>("model")
        currentFile = model
        if (model == null) {
            onBackPressed()
            return
        }
        mediaId = model.id
        val type = model.type
        mediaType = type ?: "type_video"
        // Publishes the chosen type to a singleton that other code can read.
        MediaTypeSingleton.getInstance().setMediaType(mediaType)

        fileList = if (model.type == "type_audio") {
            AudioFilesSingleton.getInstance()?.getFileList()
        } else {
            VideoFilesSingleton.getInstance()?.getFileList()
        }

        loadPlaylist(mediaId)
    }


    /**
     * Returns at once if a player exists, so preparePlayback and the permission callback can call
     * it repeatedly without building a second player. It checks cleartext and storage access,
     * optionally builds DRM, picks the track selection algorithm, then builds and prepares the
     * player.
     */
    private fun initPlayer() {
        if (player != null) {
            return
        }

        // The array form is only for Util's vararg checks.
        val uris = arrayOf<Uri?>(contentUri)
        // These preferences are written before any check below, so the file is recorded as last
        // played even if the start is refused.
        AppPreferences.setLastPlayedId(mediaId)
        AppPreferences.setLastPlayedFolder(currentFile?.folderName)

        // contentUri must be set at this point; prepareCurrentItem assigns it before it calls this
        // method.
        if (!Util.checkCleartextTrafficPermitted(MediaItem.fromUri(uris[0]!!))) {
            ToastHelper.showToast(getString(R.string.error_cleartext_not_permitted))
            return
        }
        // When a permission request is raised this returns, and onRequestPermissionsResult calls
        // initPlayer again once access is granted.
        if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
            return
        }

        var drmManager: DefaultDrmSessionManager? = null

        // DRM is set up only when a scheme extra exists; if both are present, "drm_scheme" is read
        // before "drm_scheme_uuid".
        if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
            val drmScheme = "drm_scheme"
            val drmLicenseUrl = intent.getStringExtra("drm_license_url")
            val drmKeyRequestProperties = intent.getStringArrayExtra("drm_key_request_properties")
            val drmSessionForClearContent = intent.getBooleanExtra("drm_multi_session", false)
            // Trace of the message: it starts as unsupported scheme, becomes not supported below
            // SDK 18, and stays unsupported scheme if no UUID is found. An UnsupportedDrmException
            // with any other reason turns it into unknown.
            var errorStringId = R.string.error_drm_unsupported_scheme
            if (Util.SDK_INT < 18) {
                errorStringId = R.string.error_drm_not_supported
            } else {
                try {
                    val drmSchemeExtra = if (intent.hasExtra(drmScheme)) drmScheme else "drm_scheme_uuid"
                    val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                    if (drmSchemeUuid != null) {
                        drmManager = buildDrmSessionManager(
                            drmSchemeUuid,
                            drmLicenseUrl ?: "",
                            drmKeyRequestProperties,
                            drmSessionForClearContent
                        )
                        errorStringId = R.string.error_drm_unknown
                    }
                } catch (e: UnsupportedDrmException) {
                    if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        errorStringId = R.string.error_drm_unknown
                    }
                }
            }
            // Once DRM extras are present, failing to obtain a manager ends the activity instead
            // of playing without DRM.
            if (drmManager == null) {
                ToastHelper.showToast(getString(errorStringId))
                finish()
                return
            }
        }

        // PREFER mode chooses extension renderers over the platform decoders when both can handle
        // a format.
        val renderersFactory =
            DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // A missing extra or "default" selects adaptive selection and "random" selects random
        // selection; any other value shows a toast and finishes the activity.
        val abrAlgorithm = intent.getStringExtra("abr_algorithm")
        var trackSelectionFactory: ExoTrackSelection.Factory? = null
        if (abrAlgorithm == null || "default" == abrAlgorithm) {
            trackSelectionFactory = AdaptiveTrackSelection.Factory()
        } else if ("random" == abrAlgorithm) {
            trackSelectionFactory = RandomTrackSelection.Factory()
        } else {
            ToastHelper.showToast(getString(R.string.error_unrecognized_abr_algorithm))
            finish()
            return
        }
        trackSelector = DefaultTrackSelector(trackSelectionFactory)

        // Reapplies parameters saved from the previous player or from instance state, so manual
        // track choices survive a rebuild.
        trackSelector?.setParameters(trackSelectorParameters)
        lastTrackGroups = null
        player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
        player?.addListener(PlayerEventListener())
        // Playback always starts when ready, whatever the saved startAutoPlay value is.
        player?.playWhenReady = true
        player?.addAnalyticsListener(EventLogger(trackSelector))
        playerView?.setPlayer(player)
        playerView?.setPlaybackPreparer(this)

        // The empty extension makes the source type depend on the Uri alone.
        mediaSource = buildMediaSource(uris[0]!!, "", drmManager)

        // After a restore, or after releasePlayer has saved state, startWindow is set, so the
        // player seeks there and prepare keeps that position instead of resetting it.
        val haveStartPosition = startWindow != C.INDEX_UNSET
        if (haveStartPosition) {
            player?.seekTo(startWindow, startPosition)
        }
        // The second argument resets the position only when no start was saved; the third keeps
        // the player's state.
        player?.prepare(mediaSource, !haveStartPosition, false)

    }


    /**
     * Wraps from the last index to 0: with 3 files, index 2 goes to 0. fileList must be non-null.
     */
    private fun nextIndex() {
        currentIndex = if (currentIndex == fileList!!.size - 1) {
            0
        } else {
            ++currentIndex
        }
    }

    /**
     * When the controller is visible this pauses the player and hides it. Otherwise it shows the
     * controller and pauses through the exo_pause button.
     */
    private fun pausePlayback() {
        try {
            if (player != null) {
                if (playerView != null && playerView!!.isControllerVisible) {
                    player?.playWhenReady = false
                    playerView?.hideController()
                    return
                }
                playerView?.showController()
                // Focus moves to the pause button before the click, so on a D-pad device the next
                // key press lands on that button.
                this.findViewById<View>(R.id.exo_pause).requestFocus()
                this.findViewById<View>(R.id.exo_pause).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Empty or null lists return here without building a player. For video, a short synchronous
     * MediaPlayer probe chooses the orientation, and for audio the embedded art is shown. Saved
     * videos wait for the resume dialog; all other files go straight to initPlayer.
     */
    private fun prepareCurrentItem() {
        try {
            // Cleared before anything else, so later releases of this new file save its position
            // again.
            seekPending = false
            if (fileList == null || fileList!!.isEmpty()) {
                return
            }

            currentFile = fileList!![currentIndex]
            mediaId = fileList!![currentIndex].id
            val title = fileList!![currentIndex].title
            val link = fileList!![currentIndex].path ?: ""
            setTitleText(title)
            if (mediaType == "type_video") {
                // The probe exists only to read the frame size: 1920x1080 gives landscape,
                // 1080x1920 gives portrait, and equal sides give landscape. prepare() blocks until
                // the file is opened, and a failure jumps to the catch below before any player is
                // built.
                val mediaPlayer = MediaPlayer()
                mediaPlayer.setDataSource(link)
                mediaPlayer.prepare()
                setRequestedOrientation(if (mediaPlayer.videoHeight <= mediaPlayer.videoWidth) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                mediaPlayer.release()
            } else {
                // For audio the artwork shown depends on the file's embedded picture.
                showEmbeddedArt(link)
            }
            // Set here, before either branch below, because initPlayer reads it whether it runs
            // now or later from the dialog.
            contentUri = Uri.fromFile(currentFile?.file)
            // Only videos that already have a history entry trigger the dialog; new videos and all
            // audio start straight away.
            if (mediaType == "type_video" && storage!!.isSaved(mediaId)) {
                playerView?.hideController()
                // A saved position exists: ask whether to start over, resume or leave
                DialogUtils.showResumeDialog(this, title, object : OnMenuItemClickListener {
                    override fun onMenuItemClick(id: Int) {
                        // Choice 1 starts from 0, choice 2 resumes from the stored position, and
                        // choice 3 leaves the screen. Any other id returns without building a
                        // player.
                        when (id) {
                            1 -> {
                                playbackPosition = 0
                                canResumeSeek = true
                            }
                            2 -> {
                                // Recreates the history store if it has been cleared, before the
                                // stored position is read.
                                if (storage == null) {
                                    storage = WatchHistoryDatabase(this@FilePlayerActivity)
                                }
                                canResumeSeek = true
                                playbackPosition = storage!!.getPosition(mediaId)
                            }
                            3 -> {
                                onBackPressed()
                                return
                            }
                            else -> {
                                return
                            }
                        }
                        initPlayer()


                    }
                })
                // Returns here so that initPlayer runs only after the user's choice in the dialog.
                return
            }
            initPlayer()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Closes the screen when there is no list. Otherwise it finds the starting index from the id
     * passed as model and prepares that file.
     */
    private fun loadPlaylist(model: String) {


        if (fileList == null || fileList!!.isEmpty()) {
            onBackPressed()
            return
        }
        // An id that is not in the list starts playback at index 0.
        currentIndex = findFileIndex(model)
        prepareCurrentItem()
    }

    /**
     * Wraps from 0 to the last index: with 3 files, index 0 goes to 2. fileList must be non-null.
     */
    private fun previousIndex() {
        currentIndex = if (currentIndex == 0) {
            fileList!!.size - 1
        } else {
            currentIndex - 1
        }
    }

    /**
     * The order matters: it captures the position, stores it for videos, seeks to 0, saves the
     * selector and player state, then releases the player. canResumeSeek becomes true, so the next
     * player seeks to playbackPosition when it first becomes ready.
     */
    private fun releasePlayer() {
        val player = this.player
        if (player != null) {
            playbackPosition = player.currentPosition
            canResumeSeek = true
            // A video that already has an entry gets only its position updated; otherwise
            // currentFile, with its position set, is added as a new entry.
            if (!seekPending && mediaType == "type_video") {
                if (storage!!.isSaved(mediaId)) {
                    storage?.updatePosition(mediaId, player.currentPosition)
                } else {
                    currentFile?.position = player.currentPosition
                    storage?.addFile(currentFile)
                }
            }

            // Seeking to 0 before savePlayerState makes the captured startPosition 0, so the next
            // file's player does not start at this file's offset.
            player.seekTo(0)

            saveTrackSelectorParameters()
            savePlayerState()
            player.release()
            this.player = null
            mediaSource = null
            trackSelector = null
        }

        // Runs even when no player exists, so a DRM object created by a failed start is still
        // freed.
        releaseDrm()
    }

    /**
     * Clears the reference after release, so a second call does nothing.
     */
    private fun releaseDrm() {
        if (drmSessionManager != null) {
            drmSessionManager?.release()
            drmSessionManager = null
        }
    }

    /**
     * Hides the backdrop first, so a previous file's art does not stay visible when the new file
     * has none or it cannot be decoded. A bad path throws from setDataSource, and the caller
     * catches it.
     */
    private fun showEmbeddedArt(link: String?) {
        if (link == null || link.isEmpty()) {
            return
        }

        val llBackdrop = this.findViewById<RelativeLayout>(R.id.rl_backdrop)
        // Hidden before reading the picture, so a file without art leaves the backdrop hidden.
        llBackdrop?.visibility = View.GONE
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(link)
        val embeddedPicture = mmr.embeddedPicture
        mmr.release()
        // The backdrop becomes visible again only when embedded bytes exist and decode to a
        // bitmap.
        if (embeddedPicture != null) {
            val songImage = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size)
            if (songImage != null) {
                val llBackdrop1 = this.findViewById<RelativeLayout>(R.id.rl_backdrop)
                llBackdrop1?.visibility = View.VISIBLE
                val ivitem = this.findViewById<ImageView>(R.id.iv_backdrop)
                ivitem?.setImageBitmap(songImage)
            }
        }
    }


    /**
     * Collects presses and applies them as one seek. Two forward presses show "+20s", and a
     * forward then a rewind shows "0s". The target is computed from the position at the moment the
     * seek runs, not when the keys were pressed.
     */
    private fun seekBy(increase: Boolean) {
        try {
            val player = this.player ?: return
            // Cancelling the pending seek on each press restarts the one-second wait, so only the
            // last press schedules the jump.
            overlayHandler!!.removeCallbacksAndMessages(null)
            // The integer division below drops the remainder, so the label is always a whole
            // number of seconds.
            seekOffset = if (increase) seekOffset + 10000 else seekOffset - 10000
            if (seekOffset > 0) {
                seekOverlayText?.text = "+" + (seekOffset / 1000).toString() + "s"
            } else {
                seekOverlayText?.text = (seekOffset / 1000).toString() + "s"
            }
            seekOverlayLayout?.visibility = View.VISIBLE
            // Apply the collected offset once the key presses have stopped for a second
            overlayHandler!!.postDelayed({
                // After seeking, the offset is reset so the next series of presses starts counting
                // from zero.
                player.seekTo(player.currentPosition + seekOffset)
                seekOffset = 0
                seekOverlayLayout?.visibility = View.GONE
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setTitleText(title: String) {
        titleView?.text = title
    }

    private fun showSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Advances the index modulo 5, so index 4 goes to 0. It shows the matching label for 3 seconds
     * and saves the index; nothing is saved or shown while playerView is null.
     */
    private fun cycleAspectRatio(): Int {
        // The prefix increment updates the field before the modulo, and the result is stored back
        // into the same field.
        resizeModeIndex = ++resizeModeIndex % RESIZE_MODES.size
        resizeMode = RESIZE_MODES[resizeModeIndex]
        if (playerView != null) {
            val aspectRatioLayout = this.findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val tvAspectRatio = this.findViewById<TextView>(R.id.app_aspect_ratio_text)
            playerView!!.setResizeMode(resizeMode)
            when (resizeModeIndex) {
                0 -> tvAspectRatio.text = getString(R.string.exo_fit)
                1 -> tvAspectRatio.text = getString(R.string.exo_fixed_width)
                2 -> tvAspectRatio.text = getString(R.string.exo_fixed_height)
                3 -> tvAspectRatio.text = getString(R.string.exo_fill)
                4 -> tvAspectRatio.text = getString(R.string.exo_zoom)
            }
            // Stored, so the next onCreate starts with this mode.
            AppPreferences.setResizeMode(resizeModeIndex)
            aspectRatioLayout.visibility = View.VISIBLE
            // Clearing earlier callbacks keeps a previous timer from hiding the label before the
            // new 3 seconds have passed.
            handler!!.removeCallbacksAndMessages(null)
            handler!!.postDelayed({ aspectRatioLayout.visibility = View.GONE }, 3000)
        }
        return resizeMode
    }

    /**
     * The menu key skips normal dispatch and goes straight to onKeyDown on press or onKeyUp on
     * release, so pressing it hides the controller and releasing it shows it again. All other keys
     * go through the default path.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        // Only the menu key gets this routing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return if (isDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * Captures the values that initPlayer and onSaveInstanceState use to restore the player.
     */
    private fun savePlayerState() {
        player?.let {
            startAutoPlay = it.playWhenReady
            startWindow = it.currentWindowIndex
            // Negative positions are clamped to 0 so the stored start is never negative.
            startPosition = Math.max(0L, it.contentPosition)
        }
    }

    private fun saveTrackSelectorParameters() {
        trackSelector?.let {
            trackSelectorParameters = it.parameters
        }
    }

    fun onPlaybackStarted(type: Int) {

    }

    fun onPlaybackError(permanent: Boolean) {

    }


    /**
     * Every media source built by buildMediaSource reads from this application-level factory.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return PlayerApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Key request properties are read as a flat list of name and value pairs: ["A","1","B","2"]
     * sets A=1 and B=2. It frees any earlier FrameworkMediaDrm before creating a new one, and an
     * UnsupportedDrmException from newInstance goes back to initPlayer.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManager(
        uuid: UUID, licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?, multiSession: Boolean
    ): DefaultDrmSessionManager {
        val drmCallback = HttpMediaDrmCallback(licenseUrl,
                PlayerApplication.getInstance(context).buildHttpDataSourceFactory())
        if (keyRequestPropertiesArray != null) {
            var i = 0
            // Stopping at size - 1 ignores an unpaired last entry: with 3 entries only index 0 and
            // 1 are used.
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        // Releasing first keeps at most one FrameworkMediaDrm alive before the field is
        // overwritten.
        releaseDrm()
        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        drmSessionManager = mediaDrm
        return DefaultDrmSessionManager(uuid, mediaDrm, drmCallback, null, multiSession)
    }

    /**
     * Picks the source class from the type inferred from the Uri. DASH, SmoothStreaming and HLS
     * sources parse their manifests through filters limited to the stream keys the download
     * tracker reports for this Uri, and any other file is played as a progressive stream.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String, drmManager: DefaultDrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            // Every branch passes the same DRM manager, which may be null when no DRM extras were
            // given.
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmManager).setManifestParser(
                    FilteringManifestParser(
                            DashManifestParser(),
                            getOfflineStreamKeys(uri)
                    )
                ).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmManager).setManifestParser(
                    FilteringManifestParser(
                            SsManifestParser(),
                            getOfflineStreamKeys(uri)
                    )
                ).createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmManager)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri))).createMediaSource(uri)
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmManager)
                .createMediaSource(uri)
            else -> {
                // Any type not handled above throws here, inside initPlayer.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }


    /**
     * Marks a fresh start: with INDEX_UNSET, initPlayer prepares from the default position instead
     * of seeking.
     */
    private fun resetPlaybackState() {
        startAutoPlay = true
        startWindow = C.INDEX_UNSET
        startPosition = C.TIME_UNSET
    }

    /**
     * Returns the first id that matches without regard to case, or 0 when none does. With ids
     * ["a1","B2"], "b2" gives 1.
     */
    private fun findFileIndex(mediaId: String): Int {
        var index = 0
        for (i in 0 until fileList!!.size) {
            if (fileList!![i].id.equals(mediaId, ignoreCase = true)) {
                index = i

                break
            }
        }
        return index
    }

    /**
     * Needs the context field, so it must not run before onCreate.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        return PlayerApplication.getInstance(context).getDownloadTracker().getOfflineStreamKeys(uri)
    }

    /**
     * Called by the PlayerView, which was given this activity in initPlayer; if a player still
     * exists, initPlayer returns without doing anything.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    /**
     * Previous and next release the player first, so the old file's position is saved under the
     * old mediaId before prepareCurrentItem replaces mediaId and currentFile.
     */
    override fun onClick(view: View) {

        when (view.id) {

            R.id.btn_player_tracker -> TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)


            R.id.btn_aspect_ratio -> cycleAspectRatio()


            R.id.exo_reww -> seekBy(false)

            R.id.exo_ffwdd -> seekBy(true)

            // Setting playbackPosition to 0 after the release discards the captured position, so
            // the new file starts from the beginning unless the resume dialog chooses otherwise.
            R.id.exo_prevv -> {
                releasePlayer()
                previousIndex()
                playbackPosition = 0
                prepareCurrentItem()
            }

            R.id.exo_nextt -> {
                releasePlayer()
                nextIndex()
                playbackPosition = 0
                prepareCurrentItem()
            }
        }
    }

    /**
     * Builds the screen, the history store and the data source factory before readIntentModel,
     * which runs last because it can start playback straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is set before the content view is inflated.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        seekOverlayLayout = this.findViewById(R.id.ll_seek_overlay)
        storage = WatchHistoryDatabase(this)
        // Must exist before buildMediaSource runs, which can happen during readIntentModel at the
        // end of this method.
        dataSourceFactory = buildDataSourceFactory()
        // The check stops each new activity from resetting a handler that is already installed.
        if (CookieHandler.getDefault() !== COOKIE_MANAGER) {
            CookieHandler.setDefault(COOKIE_MANAGER)
        }
        // The stored index is used directly as an array index, so it must be between 0 and 4.
        resizeModeIndex = AppPreferences.getResizeMode()
        playerView?.setResizeMode(RESIZE_MODES[resizeModeIndex])
        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            startAutoPlay = savedInstanceState.getBoolean("auto_play")
            startWindow = savedInstanceState.getInt("window")
            startPosition = savedInstanceState.getLong("position")
            // initPlayer already seeks to the restored position.
            canResumeSeek = false
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }
        pauseButton = this.findViewById(R.id.exo_pause)
        playButton = this.findViewById(R.id.exo_play)
        prevButton = this.findViewById(R.id.exo_prevv)
        rewButton = this.findViewById(R.id.exo_reww)
        ffwdButton = this.findViewById(R.id.exo_ffwdd)
        nextButton = this.findViewById(R.id.exo_nextt)
        titleView = this.findViewById<TextView>(R.id.exo_title)
        this.findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        trackerButton = this.findViewById(R.id.btn_player_tracker)

        trackerButton?.setOnClickListener(this)

        prevButton?.setOnClickListener(this)
        rewButton?.setOnClickListener(this)
        ffwdButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Both handlers are created on the thread running onCreate, so their delayed runnables
        // change views on that thread.
        overlayHandler = Handler()
        handler = Handler()
        // Everything it depends on is set above, so it has to stay the last call.
        readIntentModel()
    }

    /**
     * An inner class, so it can read and change the activity's player, storage and flags.
     */
    private inner class PlayerEventListener : Player.EventListener {

        /**
         * Position changes save the player state only while an error is present, so a later
         * preparePlayback can resume from that point.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null) {
                if (player?.playerError != null) {
                    savePlayerState()
                }
            }
        }


        /**
         * Acts only when the activity is finishing or destroyed: it then releases the player,
         * which also stores a video's position.
         */
        override fun onPlayerError(e: ExoPlaybackException) {
            if (isFinishing || isDestroyed) {
                onPlaybackError(true)
                releasePlayer()
                return
            }
        }

        /**
         * New track groups trigger one check of renderer support, with a toast when video or audio
         * tracks cannot be played.
         */
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // Identity comparison keeps the same groups from being checked twice.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_audio))
                    }
                }
                lastTrackGroups = trackGroups
            }
        }


        /**
         * Shows the progress bar while buffering and hides it when ready. The first ready state of
         * each player applies the resume seek, and the end of a file advances through the next
         * button.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    progressBar?.visibility = View.VISIBLE
                }

                Player.STATE_READY -> {
                    onPlaybackStarted(0)
                    progressBar?.visibility = View.GONE
                    try {
                        if (player != null) {
                            // The flag is cleared before seeking, so later ready states after
                            // buffering do not jump back. For example, choosing resume with a
                            // stored 125000 seeks once to 125000 ms.
                            if (canResumeSeek) {
                                canResumeSeek = false
                                player?.seekTo(playbackPosition)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // A finished video no longer needs its saved position. seekPending makes the
                // releasePlayer call triggered by the next-button click skip saving it again. The
                // click then advances to the next file, wrapping to the first after the last.
                Player.STATE_ENDED -> {
                    // A finished video no longer needs its saved position
                    if (mediaType == "type_video" && storage!!.isSaved(mediaId)) {
                        storage!!.delete(mediaId)
                    }
                    seekPending = true
                    nextButton?.performClick()
                }
                else -> {
                }
            }
        }


    }


    /**
     * Only video is paused when the screen loses focus; audio keeps playing.
     */
    public override fun onPause() {
        super.onPause()
        if (mediaType == "type_video") pausePlayback()
    }


    /**
     * Only the first result is checked; on a grant, initPlayer runs again from the start.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPlayer()
        }
    }

    /**
     * Focuses whichever of pause or play is visible, so D-pad input works at once, then shows the
     * controller.
     */
    public override fun onResume() {
        super.onResume()

        if (pauseButton?.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {

            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }
        playerView?.showController()

    }

    /**
     * Resets playbackPosition, then releases the player, which still stores a video's current
     * position in the history.
     */
    override fun onDestroy() {
        super.onDestroy()
        playbackPosition = 0
        releasePlayer()
    }

    /**
     * The bundle keys must match the ones onCreate reads back; the state is refreshed from the
     * live player first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackSelectorParameters()
        savePlayerState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", startAutoPlay)
        outState.putInt("window", startWindow)
        outState.putLong("position", startPosition)
    }

    /**
     * Any key press, including one routed from dispatchKeyEvent, hides the controller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Any key release shows the controller again.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    /**
     * With the controls showing, system bars return and focus moves to play or pause for D-pad use.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton?.visibility == View.VISIBLE) {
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


}
