package pipeline

import android.media.MediaCodec
import java.nio.ByteBuffer

/**
 * One encoded sample, which owns its data. timeMs is its presentation time in ms.
 */
class EncodedSample(
    val data: ByteBuffer,
    val info: MediaCodec.BufferInfo,
    val endOfStream: Boolean,
    val trackType: TrackType,
    val timeMs: Long
) {
    companion object {
        /**
         * The end of the video stream, with no data.
         */
        val EOS = EncodedSample(
            ByteBuffer.allocate(0),
            MediaCodec.BufferInfo().apply { set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM) },
            true,
            TrackType.VIDEO,
            0
        )
    }
}
