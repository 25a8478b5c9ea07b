/*
 * Tells images from videos; MediaProcessor compresses each kind its own way.
 */
package io.trtc.tuikit.albumpickercore.api

/**
 * AlbumPickerMediaType
 */
enum class AlbumPickerMediaType {
    IMAGE,

    VIDEO
}
