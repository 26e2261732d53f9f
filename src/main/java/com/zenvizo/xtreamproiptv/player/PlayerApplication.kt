/*
 * Keeps itself in a static field during onCreate so that code with no Context can reach the app
 * through getInstance(). It builds the data source factories the players read media through, and
 * creates the DownloadTracker on the first request.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Application
import android.content.Context

import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util

/**
 * The app's Application: the players' data sources and download tracker, and the context that the
 * stored settings, databases and toasts use.
 */
class PlayerApplication : Application() {

    private var downloadTracker: DownloadTracker? = null

    override fun onCreate() {
        super.onCreate()
        // A getInstance() call before this line throws, because the lateinit field is still unset.
        application = this
    }

    /** Reads files, content URIs and http(s). */
    fun buildDataSourceFactory(): DataSource.Factory = DefaultDataSourceFactory(this, buildHttpDataSourceFactory())

    /**
     * Util.getUserAgent builds the user agent from the app_name string. Cross-protocol redirects
     * let an http URL redirect to https and the other way round.
     */
    fun buildHttpDataSourceFactory(): HttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(this, getString(com.company.nvtvtriploxplus.R.string.app_name)))
            .setAllowCrossProtocolRedirects(true)

    fun getDownloadTracker(): DownloadTracker {
        // Created on the first call and then kept, so later calls share one tracker and one
        // database provider.
        return downloadTracker ?: DownloadTracker(DefaultDownloadIndex(ExoDatabaseProvider(this))).also {
            downloadTracker = it
        }
    }

    companion object {
        private lateinit var application: PlayerApplication

        @JvmStatic
        fun getInstance(): PlayerApplication = application

        @JvmStatic
        fun getInstance(context: Context): PlayerApplication = context.applicationContext as PlayerApplication
    }
}
