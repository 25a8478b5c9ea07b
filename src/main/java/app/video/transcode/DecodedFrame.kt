package app.video.transcode

/**
 * A frame polled from the decoder. status 0 is not drawn. updateTexImage is false only for the
 * end of the stream, which latched no image.
 */
class DecodedFrame(
    val status: Int,
    val transformMatrix: FloatArray,
    val timestampNs: Long,
    val updateTexImage: Boolean
)
