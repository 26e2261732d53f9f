/*
 * Stores one row per file id in watch_history.db, holding the file's fields and its playback
 * position. addFile must create the row before updatePosition can change it. getPosition and
 * isSaved read the row back by id, and delete removes it.
 */
package app.iptv.core.common.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/**
 * Where the file player keeps the position at which each video was left.
 */
class WatchHistoryDatabase(context: Context) : SQLiteOpenHelper(context, "watch_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // id is the primary key, so the table holds at most one row per file id.
        db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY, title TEXT, path TEXT, folder TEXT, type TEXT, position INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun isSaved(id: String): Boolean =
        readableDatabase.use { db -> db.query("history", arrayOf("id"), "id = ?", arrayOf(id), null, null, null).use { it.moveToFirst() } }

    fun addFile(file: FileModel?) {
        if (file == null) return
        val values = ContentValues().apply {
            put("id", file.id)
            put("title", file.title)
            put("path", file.path)
            put("folder", file.folderName)
            put("type", file.type)
            put("position", file.position)
        }
        // CONFLICT_REPLACE replaces the whole row when the id is already stored. Adding a file
        // again therefore also resets its position to the model's position.
        writableDatabase.use { it.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE) }
    }

    fun updatePosition(id: String, position: Long) {
        val values = ContentValues().apply { put("position", position) }
        // Changes only a row that already exists. For an id with no row nothing happens, and
        // getPosition still returns 0. Example: addFile with position 0, then updatePosition(id,
        // 125000), and getPosition(id) returns 125000.
        writableDatabase.use { it.update("history", values, "id = ?", arrayOf(id)) }
    }

    /** The stored position in ms, 0 when the file has none. */
    fun getPosition(id: String): Long =
        readableDatabase.use { db ->
            db.query("history", arrayOf("position"), "id = ?", arrayOf(id), null, null, null).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
        }

    fun delete(id: String) {
        writableDatabase.use { it.delete("history", "id = ?", arrayOf(id)) }
    }
}
