/*
 * Keeps the file player's last played id and folder and its resize mode index in the "file_player"
 * preferences file, fetched from PlayerApplication on each access. The setters use apply, so the
 * new value is readable at once and reaches disk later. The resize mode reads as 0 until it is
 * set.
 */
package app.iptv.core.common.storage

import android.content.Context
import android.content.SharedPreferences

import com.zenvizo.xtreamproiptv.player.PlayerApplication

/**
 * The file player's stored settings: what was played last and the resize mode index.
 */
object AppPreferences {

    private val prefs: SharedPreferences
        get() = PlayerApplication.getInstance().getSharedPreferences("file_player", Context.MODE_PRIVATE)

    fun setLastPlayedId(id: String?) = prefs.edit().putString("last_played_id", id).apply()

    fun setLastPlayedFolder(folder: String?) = prefs.edit().putString("last_played_folder", folder).apply()

    fun getResizeMode(): Int = prefs.getInt("resize_mode", 0)

    fun setResizeMode(index: Int) = prefs.edit().putInt("resize_mode", index).apply()
}
