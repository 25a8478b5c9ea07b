package io.trtc.tuikit.albumpickercore.api

/**
 * AlbumPickerStoreConfig
 *
 * AlbumPickerCore configuration.
 */
data class AlbumPickerStoreConfig(
    /**
     * The maximum number of selectable photos and videos.
     */
    var maxSelectionCount: Int = 9,

    /**
     * The maximum duration supported by selectable videos, in seconds.
     */
    var maxVideoDurationInSeconds: Int = 600,

    /**
     * Maximum output file size, in MB.
     */
    var maxOutputFileSizeInMB: Int = 100,

    /**
     * Quality after compression, including STANDARD and HIGH.
     */
    var compressQuality: CompressQuality = CompressQuality.STANDARD,
)
