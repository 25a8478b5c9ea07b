package pipeline

/**
 * Where VideoTranscoder sends its output and its errors.
 */
interface TranscodeListener {
    val callbacks: TranscodeCallbacks

    fun onError(message: String)
}
