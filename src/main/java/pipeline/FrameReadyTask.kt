package pipeline

/**
 * Hands an encoded sample to the callbacks. id is a task id.
 */
class FrameReadyTask(
    private val sample: EncodedSample,
    private val callbacks: TranscodeCallbacks,
    val id: Int
) : Runnable {
    override fun run() = callbacks.onFrameReady(sample)
}
