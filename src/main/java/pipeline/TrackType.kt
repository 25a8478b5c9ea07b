/*
 * Tags the track an EncodedSample belongs to; EncodedSample.EOS is VIDEO.
 */
package pipeline

enum class TrackType {
    VIDEO,

    AUDIO
}
