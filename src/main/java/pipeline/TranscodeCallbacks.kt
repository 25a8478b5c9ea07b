package pipeline

import android.media.MediaFormat
import app.video.transcode.CustomHandler

/**
 * Receives the encoder's output format and samples, on customHandler's thread.
 */
interface TranscodeCallbacks {
    val customHandler: CustomHandler

    fun onFormatChanged(format: MediaFormat)

    fun onFrameReady(sample: EncodedSample)
}
