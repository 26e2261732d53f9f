/*
 * Keeps the aspect ratio index in the "player_config" preferences file, with 0 when none is
 * stored. The prefs getter fetches the file from PlayerApplication on every access, so
 * PlayerApplication.onCreate must have run first.
 */
package app.common.data.prefs

import android.content.Context
import android.content.SharedPreferences

import com.zenvizo.xtreamproiptv.player.PlayerApplication

/**
 * The external player's stored settings.
 */
object AppConfig {

    private val prefs: SharedPreferences
        get() = PlayerApplication.getInstance().getSharedPreferences("player_config", Context.MODE_PRIVATE)

    fun getAspectRatioIndex(): Int = prefs.getInt("aspect_ratio_index", 0)

    fun setAspectRatioIndex(index: Int) = prefs.edit().putInt("aspect_ratio_index", index).apply()
}
