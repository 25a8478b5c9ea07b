// Stand-in for the device's media parser and writer, which Robolectric lacks or gives only in part:
// MediaExtractor reads the sources registered here by path or uri (their tracks' formats and their
// samples with times and flags), and MediaMuxer writes the samples' bytes to its file and registers
// what it wrote as such a source, so that an output can be read back. A run or a test makes its own
// source videos, with a frame for MediaMetadataRetriever, with registerVideo. Installed for every test by src/test/resources/robolectric.properties.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class StubSample(val data: ByteArray, val timeUs: Long, val flags: Int)

class StubTrack(val format: MediaFormat, val samples: MutableList<StubSample> = mutableListOf())

@Implements(MediaExtractor::class)
class StubMediaExtractor {
    private var tracks: List<StubTrack> = emptyList()
    private var selected = -1
    private var position = 0

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = open(uri.toString())

    @Implementation
    protected fun setDataSource(path: String) = open(path)

    private fun open(source: String) {
        tracks = sources[source] ?: throw IOException("Failed to instantiate extractor: $source")
    }

    @Implementation
    protected fun getTrackCount() = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int) = tracks[index].format

    @Implementation
    protected fun selectTrack(index: Int) {
        selected = index
        position = 0
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current() ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.data)
        buffer.limit(offset + sample.data.size).position(offset)
        return sample.data.size
    }

    @Implementation
    protected fun getSampleTime() = current()?.timeUs ?: -1

    @Implementation
    protected fun getSampleFlags() = current()?.flags ?: -1

    @Implementation
    protected fun advance(): Boolean {
        position++
        return current() != null
    }

    private fun current() = tracks.getOrNull(selected)?.samples?.getOrNull(position)

    companion object {
        val sources = ConcurrentHashMap<String, List<StubTrack>>()

        /**
         * A video track of frameCount frames at fps, each a key frame holding its index, and with
         * withAudio an AAC track of 20 ms samples as long; its frame, for MediaMetadataRetriever,
         * is a blank picture of its size.
         */
        fun registerVideo(source: String, width: Int, height: Int, fps: Int, frameCount: Int, rotation: Int = 0, withAudio: Boolean = true) {
            val video = StubTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_ROTATION, rotation)
            })
            repeat(frameCount) {
                video.samples += StubSample(ByteBuffer.allocate(4).putInt(it).array(), it * 1_000_000L / fps, MediaExtractor.SAMPLE_FLAG_SYNC)
            }
            val audio = StubTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
            for (timeUs in 0 until frameCount * 1_000_000L / fps step 20_000) {
                audio.samples += StubSample(ByteArray(64) { timeUs.toByte() }, timeUs, MediaExtractor.SAMPLE_FLAG_SYNC)
            }
            sources[source] = if (withAudio) listOf(video, audio) else listOf(video)
            // Robolectric's retriever answers getFrameAtTime() with the frame at 1 µs.
            ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        }
    }
}

@Implements(MediaMuxer::class)
class StubMediaMuxer {
    private lateinit var path: String
    private val tracks = mutableListOf<StubTrack>()

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        tracks += StubTrack(format)
        return tracks.size - 1
    }

    @Implementation
    protected fun start() {
    }

    @Implementation
    protected fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val data = ByteArray(info.size)
        buffer.duplicate().apply { limit(info.offset + info.size).position(info.offset) }.get(data)
        tracks[trackIndex].samples += StubSample(data, info.presentationTimeUs, info.flags)
    }

    @Implementation
    protected fun stop() {
        File(path).outputStream().use { out -> tracks.forEach { track -> track.samples.forEach { out.write(it.data) } } }
        StubMediaExtractor.sources[path] = tracks
    }

    @Implementation
    protected fun release() {
    }
}
