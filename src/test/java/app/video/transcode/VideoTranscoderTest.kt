package app.video.transcode

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import io.trtc.tuikit.albumpickercore.api.runClockUntil
import pipeline.EncodedSample
import pipeline.TranscodeCallbacks
import pipeline.TranscodeListener
import pipeline.VideoConfig
import stubs.StubMediaExtractor
import sync.AvSyncer

@RunWith(RobolectricTestRunner::class)
class VideoTranscoderTest {

    /** Plays the muxer's side: collects what the transcoder posts. */
    private class Output : TranscodeListener, TranscodeCallbacks {
        /**
         * A started HandlerThread of its own gives the output a looper apart from the transcoder's
         * one.
         */
        override val customHandler = CustomHandler(HandlerThread("output").apply { start() }.looper)
        /**
         * The collector is its own callbacks object, so whatever reaches either interface lands in
         * the same lists.
         */
        override val callbacks get() = this
        val formats = mutableListOf<MediaFormat>()
        val samples = mutableListOf<EncodedSample>()
        var error: String? = null
        /**
         * One count: the first end-of-stream sample or the first error opens it, and any later
         * countDown leaves it at zero.
         */
        val done = CountDownLatch(1)

        override fun onFormatChanged(format: MediaFormat) {
            formats += format
        }

        override fun onFrameReady(sample: EncodedSample) {
            samples += sample
            // The end-of-stream sample is kept in samples as well, so tests filter it out before
            // counting frames.
            if (sample.endOfStream) done.countDown()
        }

        override fun onError(message: String) {
            error = message
            // An error opens the latch too, so transcode stops waiting at once rather than running
            // out its 30 s.
            done.countDown()
        }
    }

    private fun transcode(width: Int, height: Int, fps: Int, frameCount: Int, rotation: Int = 0, maxSize: Int = 720): Output {
        // Every call registers under the same path, replacing the previous call's tracks in the
        // shared sources map.
        StubMediaExtractor.registerVideo("/source.mp4", width, height, fps, frameCount, rotation)
        val extractor = MediaExtractor().apply { setDataSource("/source.mp4") }
        val transcoder = VideoTranscoder(extractor, VideoConfig(maxSize, 2_000_000), AvSyncer())
        val output = Output()
        val handler = CustomHandler(HandlerThread("transcoder").apply { start() }.looper)
        transcoder.listener = output
        transcoder.handler = handler
        // configure must run before processFrame, and both run on the transcoder's thread inside
        // one posted task.
        handler.postTask {
            transcoder.configure()
            transcoder.processFrame()
        }
        // Robolectric holds the clock still, so delayed tasks on the background loopers run only
        // as this advances it, 1 ms per step; after 30 s it gives up and the next assertion fails.
        runClockUntil { output.done.count == 0L }
        assertEquals(0, output.done.count)
        // release is posted but never awaited; the collected output is returned straight away.
        handler.postTask { transcoder.release() }
        return output
    }

    @Test
    fun transcodesTheVideoTrackIntoAvcSamples() {
        // 30 frames at 30 fps is one second of video, and every one is expected back as a sample.
        val output = transcode(1920, 1080, 30, 30)
        assertNull(output.error)
        val format = output.formats.single()
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME))
        assertEquals(2_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE))
        // The times must already be in ascending order, since sorting them must leave the list
        // unchanged.
        val times = output.samples.filter { !it.endOfStream }.map { it.timeMs }
        assertEquals(30, times.size)
        assertEquals(times.sorted(), times)
        assertTrue(output.samples.last().endOfStream)
    }

    @Test
    fun outputSizeFollowsRotationMaxSizeAndEvenSides() {
        fun size(output: Output) = output.formats.single().let {
            it.getInteger(MediaFormat.KEY_WIDTH) to it.getInteger(MediaFormat.KEY_HEIGHT)
        }
        // Expected sizes: rotation 90 turns 1920x1080 upright, and its short side of 1080 comes
        // down to the 720 limit, giving 720x1280; with no rotation it gives 1280x720; 1001x721 is
        // under the 1080 limit, so only the odd sides drop by one, to 1000x720.
        assertEquals(720 to 1280, size(transcode(1920, 1080, 30, 3, rotation = 90)))
        assertEquals(1280 to 720, size(transcode(1920, 1080, 30, 3)))
        assertEquals(1000 to 720, size(transcode(1001, 721, 30, 3, maxSize = 1080)))
    }

    @Test
    fun sixtyFramesPerSecondAreThinnedToAboutThirty() {
        // 60 frames at 60 fps is one second, so about 30 should remain; the 29..33 range leaves
        // room for frames at the edges.
        val thinned = transcode(1280, 720, 60, 60).samples.count { !it.endOfStream }
        assertTrue("$thinned frames", thinned in 29..33)
    }

    @Test
    fun noVideoTrackIsAnError() {
        // Relies on /source.mp4 already being in sources; its first track is the video one, so
        // dropping it leaves only the audio track.
        StubMediaExtractor.sources["/audio.m4a"] = StubMediaExtractor.sources.getValue("/source.mp4").drop(1)
        val extractor = MediaExtractor().apply { setDataSource("/audio.m4a") }
        // configure is called directly, with no handler, since it is expected to throw before any
        // frame is read.
        val error = assertThrows(IllegalStateException::class.java) {
            VideoTranscoder(extractor, VideoConfig(720, 2_000_000), AvSyncer()).configure()
        }
        assertEquals("No video track found in extractor", error.message)
    }
}
