/*
 * Builds a two-step track picker over ExoPlayer's mapped track info: the user chooses a renderer
 * first, then tracks within it.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.company.nvtvtriploxplus.R

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder

object TrackSelectionHelper {

    /**
     * Renderer types missing from this map are never offered, and neither are renderers with no
     * track groups.
     */
    private val TRACK_TYPE_TITLES = mapOf(
        C.TRACK_TYPE_VIDEO to R.string.video,
        C.TRACK_TYPE_AUDIO to R.string.audio,
        C.TRACK_TYPE_TEXT to R.string.text
    )

    /**
     * Lets the user pick one of the renderers that have tracks (video, audio, text), then opens
     * ExoPlayer's track selection dialog for it. Nothing without a player or mapped tracks.
     */
    fun showTrackSelectionDialog(activity: Activity, trackSelector: DefaultTrackSelector?, player: SimpleExoPlayer?) {
        // With no mapped track info there is nothing to choose from, so no dialog is shown.
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo ?: return
        if (player == null) return
        // renderers and titles share indexes, so which selects from both. Example: renderer 0 is
        // video with tracks, renderer 1 is audio with tracks, and renderer 2 is text with none.
        // That gives renderers [0, 1], and tapping the second title opens the dialog for renderer
        // 1.
        val renderers = (0 until mappedTrackInfo.rendererCount).filter {
            mappedTrackInfo.getTrackGroups(it).length > 0 && TRACK_TYPE_TITLES.containsKey(mappedTrackInfo.getRendererType(it))
        }
        if (renderers.isEmpty()) return
        val titles = renderers.map { activity.getString(TRACK_TYPE_TITLES.getValue(mappedTrackInfo.getRendererType(it))) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.select_tracks)
            .setItems(titles.toTypedArray()) { _, which ->
                TrackSelectionDialogBuilder(activity, titles[which], trackSelector, renderers[which]).build().show()
            }
            .show()
    }
}
