/*
 * Builds the local media list by walking external storage recursively. It keeps files whose
 * extension marks them as video or audio, sorts them by title and shows them in a plain ListView.
 * On API 23 and up it asks for storage read permission first and loads once that request returns.
 * A tap stores every file of the tapped file's type in AudioFilesSingleton or VideoFilesSingleton.
 * It then starts FilePlayerActivity with the chosen FileModel as the "model" extra.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity

import app.iptv.core.common.utils.singletons.AudioFilesSingleton
import app.iptv.core.common.utils.singletons.VideoFilesSingleton

import java.io.File

/**
 * The local media list: the video and audio files under external storage, one row each. A tap
 * hands the files of that kind to the file player and plays the chosen one.
 */
class MainActivity : AppCompatActivity() {

    private val files = ArrayList<FileModel>()
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        // After loadFiles sorts files, files is in the same order as the adapter's titles, so
        // position indexes the tapped file.
        listView.setOnItemClickListener { _, _, position, _ -> play(files[position]) }
        if (Build.VERSION.SDK_INT >= 23 &&
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        } else {
            loadFiles()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // loadFiles runs whatever the result is. When a directory cannot be listed, listFiles
        // returns null and collect returns early.
        loadFiles()
    }

    private fun loadFiles() {
        // Cleared first, so a second load replaces the list instead of doubling it.
        files.clear()
        collect(Environment.getExternalStorageDirectory())
        // Lowercased keys make the order ignore case, so "b.mp3" sorts before "C.mp4".
        files.sortBy { it.title.lowercase() }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.title })
    }

    private fun collect(dir: File?) {
        for (file in dir?.listFiles() ?: return) {
            if (file.isDirectory) {
                collect(file)
            } else {
                val type = typeOf(file.extension.lowercase()) ?: continue
                // The absolute path serves as both id and path, and the parent directory's name
                // becomes folderName.
                files.add(FileModel(file.absolutePath, type, file.name, file.absolutePath, file.parentFile?.name, file))
            }
        }
    }

    private fun play(model: FileModel) {
        val sameKind = files.filter { it.type == model.type }
        if (model.type == "type_audio") {
            AudioFilesSingleton.getInstance().setFileList(sameKind)
        } else {
            VideoFilesSingleton.getInstance().setFileList(sameKind)
        }
        startActivity(Intent(this, FilePlayerActivity::class.java).putExtra("model", model))
    }

    companion object {
        private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "webm", "3gp", "ts", "m4v", "flv", "wmv")
        private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "aac", "m4a", "ogg", "oga", "opus", "flac", "wma")

        /**
         * The caller lowercases the extension, so "MKV" matches here. An extension that is in
         * neither set gives null, and collect skips that file.
         */
        private fun typeOf(extension: String): String? = when (extension) {
            in VIDEO_EXTENSIONS -> "type_video"
            in AUDIO_EXTENSIONS -> "type_audio"
            else -> null
        }
    }
}
