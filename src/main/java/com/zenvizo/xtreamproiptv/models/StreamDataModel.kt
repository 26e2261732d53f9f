/*
 * Holds only streamType, which stays null until it is assigned.
 */
package com.zenvizo.xtreamproiptv.models

/**
 * A provider stream; streamType is "live", "movie" or "series".
 */
class StreamDataModel {
    var streamType: String? = null
}
