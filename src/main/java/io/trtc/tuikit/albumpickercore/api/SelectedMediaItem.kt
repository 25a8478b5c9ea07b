package io.trtc.tuikit.albumpickercore.api

/**
 * SelectedMediaItem
 */
data class SelectedMediaItem(val media: AlbumMediaModel)
