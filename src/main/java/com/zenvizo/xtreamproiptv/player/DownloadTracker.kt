/*
 * Scans ExoPlayer's download index for a download of the given URI and returns that download's
 * stream keys.
 */
package com.zenvizo.xtreamproiptv.player

import android.net.Uri

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.StreamKey

/**
 * Tells the players which streams of a URI ExoPlayer's download index holds.
 */
class DownloadTracker(private val downloadIndex: DownloadIndex) {

    /** The stream keys of the download of this URI; empty when nothing of it is downloaded. */
    fun getOfflineStreamKeys(uri: Uri?): List<StreamKey> {
        // use closes the cursor even when the loop returns early from inside it.
        downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                // The first matching download that has not failed is the one returned; failed
                // downloads are passed over.
                if (download.request.uri == uri && download.state != Download.STATE_FAILED) {
                    return download.request.streamKeys
                }
            }
        }
        // Also reached when the index holds no downloads at all.
        return emptyList()
    }
}
