package io.trtc.tuikit.albumpickercore.api

/**
 * MediaSelectionResult
 *
 * Selection operation result.
 */
enum class MediaSelectionResult {
    /**
     * Success.
     */
    SUCCESS,

    /**
     * Video duration exceeded.
     * [maxVideoDurationInSeconds]
     */
    VIDEO_DURATION_EXCEEDED,

    /**
     * File size exceeded.
     */
    FILE_SIZE_EXCEEDED,

    /**
     * The maximum number of files to be selected has been reached.
     */
    MAX_SELECTION_COUNT_EXCEEDED
}
