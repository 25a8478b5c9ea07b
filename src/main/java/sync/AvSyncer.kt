package sync

import java.util.concurrent.atomic.AtomicLong

/**
 * The clocks of the video and audio tracks being written, in ms; Long.MIN_VALUE until set.
 */
class AvSyncer {
    val videoTime = AtomicLong(Long.MIN_VALUE)
    val audioTime = AtomicLong(Long.MIN_VALUE)
}
