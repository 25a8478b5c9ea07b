package app.video.transcode

import android.media.MediaFormat
import com.google.android.gms.internal.mlkit_common.EncoderOutput
import pipeline.EncodedSample

/**
 * The encoder has a new output format.
 */
class FormatChanged(val format: MediaFormat) : EncoderOutput()

/**
 * The encoder has produced a sample.
 */
class FrameOutput(val sample: EncodedSample) : EncoderOutput()
