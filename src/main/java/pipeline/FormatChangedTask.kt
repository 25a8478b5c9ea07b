package pipeline

import android.media.MediaFormat

/**
 * Hands the encoder's output format to the callbacks. id is a task id.
 */
class FormatChangedTask(
    private val callbacks: TranscodeCallbacks,
    private val format: MediaFormat,
    val id: Int
) : Runnable {
    override fun run() = callbacks.onFormatChanged(format)
}
