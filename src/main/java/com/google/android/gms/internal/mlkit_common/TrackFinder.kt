package com.google.android.gms.internal.mlkit_common

import android.media.MediaExtractor
import android.media.MediaFormat

object TrackFinder {
    /**
     * The index of the first track whose MIME type starts with prefix, or -1.
     */
    fun findTrack(extractor: MediaExtractor, prefix: String): Int =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        } ?: -1
}
