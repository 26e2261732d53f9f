/*
 * Carries a local file between screens as a Parcelable. writeToParcel writes the seven fields in
 * order, and the Parcel constructor reads them back in the same order, so the two must change
 * together.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models

import android.os.Parcel
import android.os.Parcelable

import java.io.File

/**
 * A local media file. type is "type_video" or "type_audio"; position is where playback was left, in
 * ms.
 */
class FileModel(
    var id: String,
    var type: String?,
    var title: String,
    var path: String?,
    var folderName: String?,
    var file: File?,
    var position: Long = 0
) : Parcelable {

    /**
     * A null id or title becomes an empty string. file is rebuilt from its stored path, and a null
     * path gives a null file.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString()?.let { File(it) },
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(path)
        parcel.writeString(folderName)
        parcel.writeString(file?.path)
        parcel.writeLong(position)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes it the static field Android looks up when it rebuilds a
     * FileModel from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(parcel: Parcel): FileModel = FileModel(parcel)

        override fun newArray(size: Int): Array<FileModel?> = arrayOfNulls(size)
    }
}
