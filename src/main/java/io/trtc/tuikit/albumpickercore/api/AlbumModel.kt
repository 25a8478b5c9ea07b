package io.trtc.tuikit.albumpickercore.api

/**
 * AlbumModel
 *
 * An album: all media, or one folder of them.
 */
data class AlbumModel(
    val name: String,
    val mediaModels: List<AlbumMediaModel> = emptyList(),
)
