package com.google.android.gms.internal.mlkit_common

import android.media.MediaFormat

object ProfileLevel {
    /**
     * The format's (profile, level), 0 where a key is missing.
     */
    fun fromFormat(format: MediaFormat): Pair<Int, Int> = Pair(
        format.getInteger(MediaFormat.KEY_PROFILE, 0),
        format.getInteger(MediaFormat.KEY_LEVEL, 0)
    )
}
