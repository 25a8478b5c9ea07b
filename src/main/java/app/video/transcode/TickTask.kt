package app.video.transcode

/**
 * Runs one step of the transcoder. id is a task id.
 */
class TickTask(private val transcoder: VideoTranscoder, val id: Int) : Runnable {
    override fun run() = transcoder.processFrame()
}
