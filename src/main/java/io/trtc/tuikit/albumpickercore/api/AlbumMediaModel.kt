package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap
import android.net.Uri

/**
 * AlbumMediaModel
 *
 * A photo or video of the media library. duration is in ms, size in bytes.
 */
data class AlbumMediaModel(
    val id: Long,
    val uri: Uri,
    val mediaName: String,
    val type: AlbumPickerMediaType,
    val duration: Long = 0,
    val size: Long = 0,
    /**
     * The path of a file that the library wrote for this media, or null.
     */
    var mediaPath: String? = null,
    var editedBitmap: Bitmap? = null,
)
