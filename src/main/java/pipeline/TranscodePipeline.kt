package pipeline

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.HandlerThread
import app.video.transcode.CustomHandler
import app.video.transcode.VideoTranscoder
import com.google.android.gms.internal.mlkit_common.TrackFinder
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import sync.AvSyncer

/**
 * Transcodes one video into an MP4 file: VideoTranscoder runs on a thread of its own, and the
 * muxer on a second one, where the encoded video is written and the audio track is copied as it
 * is, without re-encoding.
 */
class TranscodePipeline(
    private val context: Context,
    private val source: Uri,
    private val output: File,
    config: VideoConfig
) : TranscodeListener, TranscodeCallbacks {
    private val avSyncer = AvSyncer()
    private val videoExtractor = MediaExtractor()
    private val audioExtractor = MediaExtractor()
    private val transcoderThread = HandlerThread("VideoTranscoder").apply { start() }
    private val muxerThread = HandlerThread("Muxer").apply { start() }
    private val transcoderHandler = CustomHandler(transcoderThread.looper)
    override val customHandler = CustomHandler(muxerThread.looper)
    override val callbacks: TranscodeCallbacks get() = this

    private val transcoder = VideoTranscoder(videoExtractor, config, avSyncer).also {
        it.listener = this
        it.handler = transcoderHandler
    }
    private val done = CompletableDeferred<Unit>()

    // Read and written on the muxer's thread only.
    private var muxer: MediaMuxer? = null
    private var muxerStarted = false
    private var videoTrack = -1
    private var audioTrack = -1
    private var audioBuffer: ByteBuffer? = null
    private val audioInfo = MediaCodec.BufferInfo()
    private var videoDone = false
    private var audioDone = false
    private var finished = false

    /**
     * Returns once the file is written; throws where the video can't be transcoded.
     */
    suspend fun run() {
        transcoderHandler.postTask {
            guard {
                videoExtractor.setDataSource(context, source, null)
                audioExtractor.setDataSource(context, source, null)
                transcoder.configure()
                transcoder.processFrame()
            }
        }
        done.await()
    }

    override fun onError(message: String) = finish(message)

    override fun onFormatChanged(format: MediaFormat) = guard {
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { this.muxer = it }
        videoTrack = muxer.addTrack(format)
        val audioIndex = TrackFinder.findTrack(audioExtractor, "audio/")
        if (audioIndex >= 0) {
            audioExtractor.selectTrack(audioIndex)
            val audioFormat = audioExtractor.getTrackFormat(audioIndex)
            audioTrack = muxer.addTrack(audioFormat)
            audioBuffer = ByteBuffer.allocateDirect(audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20))
        } else {
            audioDone = true
        }
        muxer.start()
        muxerStarted = true
        if (!audioDone) customHandler.postTask { copyAudio() }
    }

    override fun onFrameReady(sample: EncodedSample) = guard {
        if (sample.info.size > 0) muxer!!.writeSampleData(videoTrack, sample.data, sample.info)
        if (sample.endOfStream) {
            videoDone = true
            if (audioDone) finish(null)
        }
    }

    /**
     * Copies a few audio samples, then posts the next step, so that the video's samples are
     * written in between.
     */
    private fun copyAudio(): Unit = guard {
        if (finished) return@guard
        val buffer = audioBuffer!!
        repeat(AUDIO_SAMPLES_PER_STEP) {
            val size = audioExtractor.readSampleData(buffer, 0)
            if (size < 0) {
                audioDone = true
                if (videoDone) finish(null)
                return@guard
            }
            audioInfo.set(0, size, audioExtractor.sampleTime, audioExtractor.sampleFlags)
            muxer!!.writeSampleData(audioTrack, buffer, audioInfo)
            avSyncer.audioTime.set(audioExtractor.sampleTime / 1000)
            audioExtractor.advance()
        }
        customHandler.postTask { copyAudio() }
    }

    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            finish(e.message ?: e.toString())
        }
    }

    /**
     * Stops the muxer and releases the audio extractor on the muxer's thread, then the transcoder
     * on its own thread; both threads quit and run returns, or throws the error.
     */
    private fun finish(error: String?) {
        customHandler.postTask {
            if (finished) return@postTask
            finished = true
            var failure = error
            muxer?.let { muxer ->
                if (muxerStarted) {
                    runCatching { muxer.stop() }.onFailure { failure = failure ?: (it.message ?: it.toString()) }
                }
                runCatching { muxer.release() }
            }
            audioExtractor.release()
            transcoderHandler.postTask {
                runCatching { transcoder.release() }.onFailure { failure = failure ?: (it.message ?: it.toString()) }
                transcoderThread.quitSafely()
                muxerThread.quitSafely()
                failure?.let { done.completeExceptionally(IllegalStateException(it)) } ?: done.complete(Unit)
            }
        }
    }

    private companion object {
        const val AUDIO_SAMPLES_PER_STEP = 10
    }
}
