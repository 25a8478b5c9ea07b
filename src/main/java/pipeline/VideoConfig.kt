package pipeline

/**
 * The output video: its shorter side at most maxSize, at bitrate bits per second.
 */
data class VideoConfig(val maxSize: Int, val bitrate: Int)
