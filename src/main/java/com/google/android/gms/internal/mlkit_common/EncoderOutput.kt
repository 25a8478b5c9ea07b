package com.google.android.gms.internal.mlkit_common

/**
 * One output of the video encoder.
 */
abstract class EncoderOutput
