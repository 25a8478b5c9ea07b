package app.video.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Handler
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The decoder, fed from the extractor, and the SurfaceTexture that its output is rendered to.
 */
class DecoderState : SurfaceTexture.OnFrameAvailableListener {
    var extractor: MediaExtractor? = null
    var decoder: MediaCodec? = null
    var textureId = 0
    var surfaceTexture: SurfaceTexture? = null
    var outputSurface: Surface? = null
    var frameAvailableCallbackHandler: Handler? = null

    private val bufferInfo = MediaCodec.BufferInfo()
    private var inputDone = false
    private var outputDone = false
    private var endReturned = false
    /**
     * A buffer has been rendered to the surface and its frame not yet latched.
     */
    private var framePending = false
    private val frameAvailable = AtomicBoolean(false)
    private val transformMatrix = FloatArray(16)

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        frameAvailable.set(true)
    }

    /**
     * Queues one sample from the extractor, flagging the end of stream once it runs dry, and
     * renders one decoded buffer when no frame is waiting to be latched.
     * @return whether it did any work
     */
    fun pumpDecoder(): Boolean {
        val decoder = decoder ?: return false
        var didWork = false
        if (!inputDone) {
            val inputIndex = decoder.dequeueInputBuffer(0)
            if (inputIndex >= 0) {
                val extractor = extractor!!
                val size = extractor.readSampleData(decoder.getInputBuffer(inputIndex)!!, 0)
                if (size < 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                    extractor.advance()
                }
                didWork = true
            }
        }
        if (!outputDone && !framePending) {
            val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)
            if (outputIndex >= 0) {
                outputDone = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                framePending = bufferInfo.size > 0
                decoder.releaseOutputBuffer(outputIndex, framePending)
                didWork = true
            }
        }
        return didWork
    }

    /**
     * The frame that the SurfaceTexture has reported, latched, or null while none has; after the
     * decoder's end of stream, once, the end frame, which latches nothing.
     */
    fun pollFrame(): DecodedFrame? {
        if (framePending) {
            if (!frameAvailable.getAndSet(false)) return null
            framePending = false
            val texture = surfaceTexture!!
            texture.updateTexImage()
            texture.getTransformMatrix(transformMatrix)
            return DecodedFrame(1, transformMatrix.copyOf(), texture.timestamp, true)
        }
        if (outputDone && !endReturned) {
            endReturned = true
            return DecodedFrame(0, transformMatrix.copyOf(), 0, false)
        }
        return null
    }
}
