/*
 * Transcodes the video track of a MediaExtractor source to AVC by decoding into a SurfaceTexture,
 * drawing each frame with OpenGL ES onto the encoder's input surface, and passing encoded samples
 * to a listener. configure() must run first: it picks the track, sizes and tunes the encoder
 * format against codec capabilities, and makes an EGL context current on the encoder surface. It
 * then builds the shader program and starts both codecs. processFrame() is then called again and
 * again through handler tasks; each call may sleep to stay near the audio clock in AvSyncer, pumps
 * the decoder, renders any ready frame and drains the encoder, until end of stream. release()
 * tears down codecs, GL objects, EGL and the extractor.
 */
package app.video.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import pipeline.FormatChangedTask
import pipeline.FrameReadyTask
import pipeline.EncodedSample
import pipeline.TrackType
import pipeline.TranscodeListener
import pipeline.VideoConfig

import com.google.android.gms.internal.mlkit_common.EncoderOutput
import com.google.android.gms.internal.mlkit_common.ProfileLevel
import com.google.android.gms.internal.mlkit_common.TrackFinder

import egl.EglCore
import sync.AvSyncer

import java.nio.ByteBuffer

import kotlin.math.max
import kotlin.math.min

/**
 * The decoder side lives in decoderState and the encoder side in encoderState, and both share the
 * EglCore created in configure. EGL makes a context current per thread, so GL work in processFrame
 * and release needs the thread that ran configure.
 */
class VideoTranscoder(
    private val extractor: MediaExtractor,
    private val config: VideoConfig,
    private val avSyncer: AvSyncer
) {
    /**
     * Must be assigned before processFrame runs, since both drainEncoder and the error path read
     * it, and reading a lateinit before assignment throws.
     */
    lateinit var listener: TranscodeListener
    /**
     * Drives the processFrame loop; when it is null, processFrame does one step and never
     * schedules another.
     */
    var handler: CustomHandler? = null
    var label: String? = null

    /**
     * Stays -1 until configure finds a track; configure throws rather than continue with a
     * negative index.
     */
    private var videoTrackIndex: Int = -1
    /**
     * Set once the encoder emits its end-of-stream sample; after that processFrame only logs and
     * returns without rescheduling, so the loop ends.
     */
    private var outputDone = false
    /**
     * Elapsed-realtime ms of the last encoded sample; 0 means none yet, which keeps the 10-second
     * stall check off until the first output.
     */
    private var lastOutputTime = 0L
    /**
     * True when the source declares more than 30 fps, which turns on the 30 fps pacing in
     * processFrame; a source without KEY_FRAME_RATE counts as 0 and stays false.
     */
    private var highFrameRate = false
    /**
     * The next 30 fps slot in ms used by that pacing; null until the first paced frame arrives.
     */
    private var lastPresentationTime : Long? = null

    private var eglCore: EglCore? = null
    private val encoderState = EncoderState()
    private val decoderState = DecoderState()

    fun configure() {
        // Find video track
        videoTrackIndex = TrackFinder.findTrack(extractor, "video/")
        if (videoTrackIndex < 0) throw IllegalStateException("No video track found in extractor")
        // Selecting the track limits the extractor to this track's samples, and the same extractor
        // is handed to decoderState below.
        extractor.selectTrack(videoTrackIndex)
        val sourceFormat = extractor.getTrackFormat(videoTrackIndex)

        val sourceWidth = sourceFormat.getInteger(MediaFormat.KEY_WIDTH)
        val sourceHeight = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val rotation = if (sourceFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            sourceFormat.getInteger(MediaFormat.KEY_ROTATION)
        } else {
            0
        }
        // A 90 or 270 degree rotation swaps width and height so sizing works in display
        // orientation; e.g. a 1920x1080 stream with rotation 90 is sized as 1080x1920.
        val rotated = rotation == 90 || rotation == 270
        val rotatedVideoWidth = if (rotated) sourceHeight else sourceWidth
        val rotatedVideoHeight = if (rotated) sourceWidth else sourceHeight

        // Scale the shorter side down to the configured maximum and round both sides down to even values
        val maxVideoSize = config.maxSize
        val shorterSide = min(rotatedVideoWidth, rotatedVideoHeight)
        val (outputWidth, outputHeight) = if (shorterSide <= maxVideoSize) {
            Pair(rotatedVideoWidth and 0x7ffffffe, rotatedVideoHeight and 0x7ffffffe)
        } else {
            // E.g. 1080x1920 with maxSize 720: scale = 720 / 1080 ≈ 0.6667, giving 720x1280. The
            // mask 0x7ffffffe clears the lowest bit, so an odd 721 becomes 720.
            val scale = maxVideoSize.toFloat() / shorterSide
            Pair((rotatedVideoWidth * scale).toInt() and 0x7ffffffe, (rotatedVideoHeight * scale).toInt() and 0x7ffffffe)
        }
        val bitrate = config.bitrate

        val sourceFps = if (sourceFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            sourceFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        } else {
            0
        }
        highFrameRate = sourceFps > 30

        // 1. Initialize EGL
        val core = EglCore(6)
        // The same EglCore is kept here for release() and in encoderState for rendering.
        eglCore = core
        encoderState.eglCore = core

        // 2. Create Encoder
        val encoder: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        encoderState.encoder = encoder

        // A base format exists only when width, height and bitrate are all non-zero; otherwise
        // format stays null, the tuning block is skipped and configure throws after it. The base
        // requests 30 fps, a key frame every 3 seconds and Surface input.
        val format = when {
            outputWidth != 0 && outputHeight != 0 && bitrate != 0 -> {
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputWidth, outputHeight).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
                }
            }
            else -> null
        }?.apply {
            // Capabilities of the first encoder that supports AVC
            var codecCapabilities: MediaCodecInfo.CodecCapabilities? = null
            // The capabilities come from this scan of MediaCodecList, not from encoder.codecInfo;
            // the labelled break leaves both loops at the first match.
            search@ for (index in 0 until MediaCodecList.getCodecCount()) {
                val codecInfo = MediaCodecList.getCodecInfoAt(index)
                if (!codecInfo.isEncoder) continue
                for (type in codecInfo.supportedTypes) {
                    if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)) {
                        codecCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        break@search
                    }
                }
            }

            if (codecCapabilities != null) {
                val complexityCapabilities = codecCapabilities.encoderCapabilities
                if (complexityCapabilities != null) {
                    val complexityRange = complexityCapabilities.complexityRange
                    if (complexityRange != null) {
                        // Requests the highest complexity value the encoder reports.
                        setInteger(MediaFormat.KEY_COMPLEXITY, complexityRange.upper)
                    }
                }

                // Highest profile up to High with at least level 3, level capped at 5.1
                var profile = 0
                var level = 0
                // A higher profile wins first, then a higher level within the same profile; e.g.
                // entries (Main, 4.1) and (High, 3) yield High at level 3, and (High, 5.2) alone
                // yields High stored as 5.1. If no entry qualifies, both keys are written as 0.
                for (profileLevel in codecCapabilities.profileLevels) {
                    val candidateLevel = profileLevel.level
                    if (candidateLevel >= MediaCodecInfo.CodecProfileLevel.AVCLevel3) {
                        val candidateProfile = profileLevel.profile
                        if (candidateProfile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh &&
                            (candidateProfile > profile || candidateProfile == profile && candidateLevel > level)
                        ) {
                            level = min(candidateLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel51)
                            profile = candidateProfile
                        }
                    }
                }
                setInteger(MediaFormat.KEY_PROFILE, profile)
                setInteger(MediaFormat.KEY_LEVEL, level)

                val encoderCapabilities = codecCapabilities.encoderCapabilities
                if (encoderCapabilities != null) {
                    // VBR is preferred and CBR is used only without VBR support; if neither is
                    // supported, no mode is set.
                    if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                        setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                    } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                        setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                    }
                }
            }

            // Clamp the bitrate to the supported range
            val bitrateProfileLevel = ProfileLevel.fromFormat(this)
            // createFromProfileLevel returns null for an unsupported profile and level, so the
            // capabilities from the list scan serve as fallback; if both are null the requested
            // bitrate stays. E.g. with a range of 64000..40000000, 8000000 is kept and 50000000 is
            // lowered to 40000000.
            val bitrateCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(
                MediaFormat.MIMETYPE_VIDEO_AVC, bitrateProfileLevel.first, bitrateProfileLevel.second
            ) ?: codecCapabilities
            if (bitrateCapabilities != null) {
                val videoCapabilities = bitrateCapabilities.videoCapabilities
                if (videoCapabilities != null) {
                    val bitrateRange = videoCapabilities.bitrateRange
                    val requestedBitrate = getInteger(MediaFormat.KEY_BIT_RATE)
                    val clampedBitrate: Int = bitrateRange.clamp(requestedBitrate)
                    Log.i(
                        "AlbumPicker",
                        String.format(
                            "bitrateRange=(%d, %d), bitrate=%d, clampBitrate=%d",
                            bitrateRange.lower, bitrateRange.upper, requestedBitrate, clampedBitrate
                        )
                    )
                    if (requestedBitrate != clampedBitrate) {
                        setInteger(MediaFormat.KEY_BIT_RATE, clampedBitrate)
                    }
                }
            }

            // Profile and level are read once here and reused by the three size passes below,
            // which all query capabilities for this same pair.
            val profileLevel = ProfileLevel.fromFormat(this)
            val formatProfile: Int = profileLevel.first
            val formatLevel: Int = profileLevel.second

            // Shrink to the largest supported size
            val upperCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(
                MediaFormat.MIMETYPE_VIDEO_AVC, formatProfile, formatLevel
            )?.videoCapabilities
            if (upperCapabilities != null) {
                val supportedWidths = upperCapabilities.supportedWidths
                val supportedHeights = upperCapabilities.supportedHeights
                if (supportedWidths != null && supportedHeights != null) {
                    var upperWidth: Int = supportedWidths.upper
                    var upperHeight: Int = supportedHeights.upper
                    val width = getInteger(MediaFormat.KEY_WIDTH)
                    val height = getInteger(MediaFormat.KEY_HEIGHT)
                    // Swap the limits when their orientation differs from the frame's
                    if ((width > height && upperWidth < upperHeight) || (width < height && upperWidth > upperHeight)) {
                        val swap = upperWidth
                        upperWidth = upperHeight
                        upperHeight = swap
                    }
                    // Scales by the tighter ratio so both sides fit and the aspect ratio holds;
                    // e.g. 3840x2160 against limits 1920x1088 gives min(0.5, 0.5037) = 0.5 and
                    // 1920x1080. The result can be odd; only the alignment pass below rounds it.
                    if (upperWidth < width || upperHeight < height) {
                        val scale = min(upperWidth / (width * 1.0f), upperHeight / (height * 1.0f))
                        setInteger(MediaFormat.KEY_WIDTH, (scale * width).toInt())
                        setInteger(MediaFormat.KEY_HEIGHT, (scale * height).toInt())
                        Log.i(
                            "AlbumPicker",
                            String.format(
                                "updateMediaFormatToUpperSize: srcWidth=%d, srcHeight=%d, upperW=%d, upperH=%d",
                                width, height, upperWidth, upperHeight
                            )
                        )
                    }
                }
            }

            // Grow to the smallest supported size
            val lowerCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(
                MediaFormat.MIMETYPE_VIDEO_AVC, formatProfile, formatLevel
            )?.videoCapabilities
            if (lowerCapabilities != null) {
                val supportedWidths = lowerCapabilities.supportedWidths
                val supportedHeights = lowerCapabilities.supportedHeights
                if (supportedWidths != null && supportedHeights != null) {
                    var lowerWidth: Int = supportedWidths.lower
                    var lowerHeight: Int = supportedHeights.lower
                    val encoderVideoCapabilities = encoder.codecInfo
                        .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)?.videoCapabilities
                    if (encoderVideoCapabilities != null) {
                        val encoderWidths = encoderVideoCapabilities.supportedWidths
                        val encoderHeights = encoderVideoCapabilities.supportedHeights
                        if (encoderWidths != null && encoderHeights != null) {
                            // The floor becomes the larger of the profile/level minimum and the
                            // minimum of the encoder instance created above.
                            lowerWidth = max(lowerWidth, encoderWidths.lower)
                            lowerHeight = max(lowerHeight, encoderHeights.lower)
                        }
                    }
                    if (lowerWidth >= 0 && lowerHeight >= 0) {
                        val width = getInteger(MediaFormat.KEY_WIDTH)
                        val height = getInteger(MediaFormat.KEY_HEIGHT)
                        if (lowerWidth > width || lowerHeight > height) {
                            // Scales by the larger ratio so both sides reach the minimum; e.g.
                            // 100x60 against 128x96 gives max(1.28, 1.6) = 1.6 and 160x96.
                            val scale = max(lowerWidth / (width * 1.0f), lowerHeight / (1.0f * height))
                            setInteger(MediaFormat.KEY_WIDTH, (scale * width).toInt())
                            setInteger(MediaFormat.KEY_HEIGHT, (scale * height).toInt())
                            Log.i(
                                "AlbumPicker",
                                String.format("updateMediaFormatToLowerSize: lowerW=%d, lowerH=%d", lowerWidth, lowerHeight)
                            )
                        }
                    }
                }
            }

            // Round the size down to the encoder's alignment
            val alignmentCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(
                MediaFormat.MIMETYPE_VIDEO_AVC, formatProfile, formatLevel
            )?.videoCapabilities ?: return@apply
            val widthAlignment = alignmentCapabilities.widthAlignment
            val heightAlignment = alignmentCapabilities.heightAlignment
            Log.i("AlbumPicker", String.format("widthAlignment=%d, heightAlignment=%d", widthAlignment, heightAlignment))
            // Only even alignments of at least 2 are applied, and sizes are truncated; e.g. width
            // 1278 with alignment 16 becomes 79 * 16 = 1264.
            if (widthAlignment >= 2 && heightAlignment >= 2 && widthAlignment % 2 == 0 && heightAlignment % 2 == 0) {
                val width = getInteger(MediaFormat.KEY_WIDTH)
                val height = getInteger(MediaFormat.KEY_HEIGHT)
                val alignedWidth = width / widthAlignment * widthAlignment
                val alignedHeight = height / heightAlignment * heightAlignment
                if (width == alignedWidth && height == alignedHeight) return@apply
                setInteger(MediaFormat.KEY_WIDTH, alignedWidth)
                setInteger(MediaFormat.KEY_HEIGHT, alignedHeight)
                Log.i(
                    "AlbumPicker",
                    String.format(
                        "updateMediaFormatWithAlignment: srcSize=(%d x %d), fixSize=(%d x %d), widthAlignment=%d, heightAlignment=%d",
                        width, height, alignedWidth, alignedHeight, widthAlignment, heightAlignment
                    )
                )
            }
        }

        if (format == null) throw IllegalStateException("MediaFormatBuilder.build() returned null")

        // MediaCodec requires createInputSurface after configure and before start when the encoder
        // takes Surface input.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        val surface = encoder.createInputSurface()
        // Guards against an EglCore that already has a window surface bound.
        if (core.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw IllegalStateException("WindowSurface already attached")
        }
        core.surface = surface
        val surfaceAttributes = intArrayOf(EGL14.EGL_NONE)
        // The encoder's input surface becomes the EGL draw target, so whatever GL draws here
        // becomes encoder input.
        core.eglSurface = EGL14.eglCreateWindowSurface(core.eglDisplay, core.eglConfig, surface, surfaceAttributes, 0)
        EglCore.checkEglError("eglCreateWindowSurface")
        // This binds the context to the calling thread; GL calls on another thread would run
        // without it.
        val madeCurrent = EGL14.eglMakeCurrent(core.eglDisplay, core.eglSurface, core.eglSurface, core.eglContext)
        EglCore.checkEglError("eglMakeCurrent")
        if (!madeCurrent) throw IllegalStateException("eglMakeCurrent failed")

        // The program positions vertices through uMVPMatrix and maps coordinates through uSTMatrix
        // before sampling the external decoder texture; its handles go into encoderState for
        // drawing.
        val program = ShaderProgram()
        val vertexShader = ShaderProgram.loadShader(
            GLES20.GL_VERTEX_SHADER,
            "\n            uniform mat4 uMVPMatrix;\n            uniform mat4 uSTMatrix;\n            attribute vec4 aPosition;\n            attribute vec4 aTextureCoord;\n            varying vec2 vTextureCoord;\n            void main() {\n                gl_Position = uMVPMatrix * aPosition;\n                vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n            }\n        "
        )
        val fragmentShader = ShaderProgram.loadShader(
            GLES20.GL_FRAGMENT_SHADER,
            "\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 vTextureCoord;\n            uniform samplerExternalOES sTexture;\n            void main() {\n                gl_FragColor = texture2D(sTexture, vTextureCoord);\n            }\n        "
        )
        val glProgram = GLES20.glCreateProgram()
        ShaderProgram.checkGlError("glCreateProgram")
        GLES20.glAttachShader(glProgram, vertexShader)
        ShaderProgram.checkGlError("glAttachShader vertex")
        GLES20.glAttachShader(glProgram, fragmentShader)
        ShaderProgram.checkGlError("glAttachShader fragment")
        GLES20.glLinkProgram(glProgram)
        // Deleting linked shaders is allowed; GL only frees them when the program holding them is
        // deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(glProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
        // On link failure the log is read first, because it goes away with the program, and the
        // program is deleted so it does not linger.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            val programLog = GLES20.glGetProgramInfoLog(glProgram)
            GLES20.glDeleteProgram(glProgram)
            throw IllegalStateException("Could not link program: $programLog")
        }
        program.programId = glProgram
        program.positionHandle = GLES20.glGetAttribLocation(glProgram, "aPosition")
        program.textureCoordHandle = GLES20.glGetAttribLocation(program.programId, "aTextureCoord")
        program.mvpMatrixHandle = GLES20.glGetUniformLocation(program.programId, "uMVPMatrix")
        program.stMatrixHandle = GLES20.glGetUniformLocation(program.programId, "uSTMatrix")
        encoderState.program = program

        // The encoder starts before the decoder is created, so it is running by the time decoded
        // frames are drawn into its surface.
        encoder.start()

        // 3. Setup Decoder
        decoderState.extractor = extractor
        // Frame-available callbacks run on this dedicated thread, not on the one calling
        // processFrame; decoderState is the listener that receives them.
        val callbackThread = HandlerThread("FrameCallback")
        callbackThread.start()
        val frameCallbackHandler = Handler(callbackThread.looper)
        decoderState.frameAvailableCallbackHandler = frameCallbackHandler

        val textures = IntArray(1)
        // SurfaceTexture writes into a GL_TEXTURE_EXTERNAL_OES texture. It is created while the
        // encoder's EGL context is current, so it belongs to that context.
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        // Linear filtering and edge clamping cover scaling between source and output sizes.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        decoderState.textureId = textures[0]

        val surfaceTexture = SurfaceTexture(decoderState.textureId)
        surfaceTexture.setOnFrameAvailableListener(decoderState, frameCallbackHandler)
        decoderState.surfaceTexture = surfaceTexture
        // The decoder renders into this Surface, which feeds the SurfaceTexture and through it the
        // texture.
        val outputSurface = Surface(surfaceTexture)
        decoderState.outputSurface = outputSurface

        // The format is read again from the extractor so the decoder is configured with the
        // source's own parameters.
        val trackFormat = extractor.getTrackFormat(videoTrackIndex)
        val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            ?: throw IllegalStateException("Source video has no MIME type")
        val decoder: MediaCodec = MediaCodec.createDecoderByType(mime)
        // Passing outputSurface makes the decoder render frames to it rather than returning bytes.
        decoder.configure(trackFormat, outputSurface, null, 0)
        decoder.start()
        decoderState.decoder = decoder
        Log.i("AlbumPicker", "Start decoding video: sourceMime=$mime")
    }

    /**
     * Runs one step of the loop and schedules the next through handler. Any exception, including
     * the stall check, goes to listener.onError, and no further step is scheduled.
     */
    fun processFrame() {
        try {
            if (outputDone) {
                Log.i("AlbumPicker", "Video transcoding completed")
                return
            }

            val now = SystemClock.elapsedRealtime()
            // After the first encoded sample, more than 10 s without another is treated as a
            // stall.
            if (lastOutputTime != 0L && now - lastOutputTime > 10_000) {
                throw IllegalStateException("Video encoder stuck: no output for ${now - lastOutputTime}ms")
            }

            // AV Sync Logic: Check for backpressure
            val videoTime = avSyncer.videoTime.get()
            val audioTime = avSyncer.audioTime.get()
            val drift = videoTime - audioTime

            // If video is ahead of audio by > 500ms, pause video
            var sleepDelay = 0L
            // Long.MIN_VALUE on either clock means it has no value yet, so no sleep happens. The
            // delay grows 1 ms per 100 ms beyond 500 and is held to 1..50 ms. Drift 1500 gives
            // (1500 - 500) / 100 = 10 ms, drift 550 gives 0, raised to 1, and drift 6000 gives 55,
            // capped at 50.
            if (videoTime != Long.MIN_VALUE && audioTime != Long.MIN_VALUE && drift > 500) {
                sleepDelay = ((drift - 500) / 100).coerceIn(1L, 50L)
            }

            if (sleepDelay > 0) {
                // runCatching absorbs an interrupt so the step still proceeds.
                runCatching { Thread.sleep(sleepDelay) }
            }

            // didWork starts as whether the decoder step did anything; a polled frame or encoder
            // output also sets it.
            var didWork = decoderState.pumpDecoder()
            var frame = decoderState.pollFrame()

            if (frame != null) {
                // For sources above 30 fps, frames arriving ahead of the 30 fps schedule are marked as dropped
                if (frame.status != 0 && highFrameRate) {
                    // lastPresentationTime holds the next 30 fps slot, moved by round(1000 / 30) =
                    // 33 ms per kept frame. At 60 fps with frames at 0, 16, 33, 50 and 66 ms,
                    // frame 0 sets the slot to 0 and frame 16 moves it to 33. Frame 33 moves it to
                    // 66, frame 50, 16 ms early and within 20, moves it to 99, and frame 66, 33 ms
                    // early, is rebuilt with status 0 and leaves the slot.
                    val decodeTime = frame.timestampNs / 1_000_000
                    val pTime = lastPresentationTime
                    if (pTime == null) {
                        lastPresentationTime = decodeTime
                    } else {
                        val timeDiffInMs = (decodeTime - pTime).toDouble()
                        if (timeDiffInMs < -20.0) {
                            // The copy keeps matrix, timestamp and updateTexImage and changes only
                            // status to 0.
                            frame = DecodedFrame(0, frame.transformMatrix, frame.timestampNs, frame.updateTexImage)
                        } else {
                            // A frame more than 20 ms late first resyncs the slot to its own time;
                            // otherwise the slot would trail the frames and none would be marked
                            // until it caught up.
                            if (timeDiffInMs > 20.0) {
                                lastPresentationTime = decodeTime
                            }
                            lastPresentationTime = lastPresentationTime!! + Math.round(1000.0 / 30)
                        }
                    }
                }

                encoderState.renderFrame(frame)
                didWork = true
            }

            if (drainEncoder()) didWork = true

            // With nothing done, the next step is delayed 1 ms so the loop does not spin; after
            // work the next step goes through postTask without a delay argument.
            if (!didWork) {
                val currentHandler = handler
                if (currentHandler != null) {
                    val task = TickTask(this, 1)
                    // A failed post is only logged, so the loop then has no next step.
                    try {
                        currentHandler.postDelayed(task, 1L)
                    } catch (postError: Throwable) {
                        Log.e("CustomHandler", "postDelayedTask failed.", postError)
                    }
                }
            } else {
                handler?.postTask(TickTask(this, 2))
            }
        } catch (e: Throwable) {
            // The reported message falls back to fixed text when the exception carries none.
            val errorMessage = e.message ?: "Unknown error"
            Log.e("AlbumPicker", "Video transcoding failed: $errorMessage")
            listener.onError(errorMessage)
        }
    }

    /**
     * @return whether has drained any frame
     */
    private fun drainEncoder(): Boolean {
        // Pulls at most 10 encoder outputs per call so one step cannot stay here indefinitely, and
        // posts each to listener.callbacks.customHandler. It returns true if any format change or
        // sample was posted.
        var didWork = false

        var drainRounds = 0
        while (drainRounds < 10) {
            val bufferInfo = encoderState.bufferInfo
            // After an end-of-stream buffer, the encoder is not queried again.
            val output: EncoderOutput? = if (encoderState.endOfStream) {
                null
            } else {
                val encoder = encoderState.encoder!!
                // Waits up to 1000 µs for output; a timeout yields null and ends the loop.
                val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 1000L)
                when {
                    outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> null
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> FormatChanged(encoder.outputFormat)
                    // Buffer-set changes and other negative codes yield no output and stop the
                    // loop for this call.
                    outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || outputIndex < 0 -> null
                    else -> {
                        val outputBuffer = encoder.getOutputBuffer(outputIndex)
                        // A null buffer is still released so the codec gets the index back.
                        if (outputBuffer == null) {
                            encoder.releaseOutputBuffer(outputIndex, false)
                            null
                        } else {
                            val endOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            encoderState.endOfStream = endOfStream
                            // An empty buffer yields the EOS marker if flagged and nothing
                            // otherwise, which also ends the loop although the buffer was
                            // consumed.
                            val sample = if (bufferInfo.size <= 0) {
                                if (endOfStream) EncodedSample.EOS else null
                            } else {
                                // Copy the encoded data out of the codec's buffer
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                val data = ByteBuffer.allocateDirect(bufferInfo.size)
                                data.put(outputBuffer)
                                data.flip()
                                val info = MediaCodec.BufferInfo()
                                info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
                                EncodedSample(data, info, endOfStream, TrackType.VIDEO, info.presentationTimeUs / 1000)
                            }
                            encoder.releaseOutputBuffer(outputIndex, false)
                            if (encoderState.endOfStream) {
                                Log.i("AlbumPicker", "Video encoder drained to end of stream")
                            }
                            if (sample != null) FrameOutput(sample) else null
                        }
                    }
                }
            }
            if (output == null) break

            didWork = true
            // Format changes and samples both go through callbacks.customHandler, posted in the
            // order the encoder produced them.
            if (output is FormatChanged) {
                val format = output.format
                Log.i("AlbumPicker", "Received video encoder output format: $format")

                val callbacks = listener.callbacks
                callbacks.customHandler.postTask(FormatChangedTask(callbacks, format, 1))
            } else if (output is FrameOutput) {
                // Any sample, EOS included, resets the stall clock.
                lastOutputTime = SystemClock.elapsedRealtime()
                val sample = output.sample

                // EOS ends the loop for good; other samples publish their ms time as the video
                // clock that processFrame compares with audio.
                if (sample.endOfStream) {
                    outputDone = true
                } else {
                    avSyncer.videoTime.set(sample.timeMs) // 用于av同步锁
                }

                val callbacks = listener.callbacks
                callbacks.customHandler.postTask(FrameReadyTask(sample, callbacks, 1))
            }

            if (outputDone) break
            drainRounds++
        }

        return didWork
    }

    /**
     * The decoder stops before the Surface and SurfaceTexture it renders into are freed. The
     * encoder stops before the EGL surface over its input surface is destroyed, and GL objects are
     * deleted before the context is detached. Codec calls are wrapped in runCatching so one
     * failing call does not stop the rest.
     */
    fun release() {
        val decoder = decoderState.decoder
        if (decoder != null) {
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
        }
        decoderState.outputSurface?.release()
        decoderState.surfaceTexture?.release()
        val textureId = decoderState.textureId
        // A textureId of 0 means none; zeroing it after deletion prevents a second delete.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            decoderState.textureId = 0
        }
        // quitSafely lets callbacks already due run, then ends the callback thread.
        decoderState.frameAvailableCallbackHandler?.looper?.quitSafely()

        val encoder = encoderState.encoder
        if (encoder != null) {
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
        }
        val program = encoderState.program
        if (program != null) {
            val programId = program.programId
            if (programId != 0) {
                GLES20.glDeleteProgram(programId)
                program.programId = 0
            }
        }

        val core = eglCore
        if (core != null) {
            if (core.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // The context is detached from this thread before the surface and context are
                // destroyed and the display is terminated.
                EGL14.eglMakeCurrent(core.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (core.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(core.eglDisplay, core.eglSurface)
                }
                if (core.eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(core.eglDisplay, core.eglContext)
                }
                EGL14.eglReleaseThread()
                EGL14.eglTerminate(core.eglDisplay)
            }
            // Resetting the fields makes a repeated release skip the EGL calls.
            core.eglDisplay = EGL14.EGL_NO_DISPLAY
            core.eglContext = EGL14.EGL_NO_CONTEXT
            core.eglSurface = EGL14.EGL_NO_SURFACE
            // This is the encoder's input surface, released only after the EGL surface built on it
            // is gone.
            core.surface?.release()
            core.surface = null
        }

        // The extractor passed to the constructor is released here as well, so callers must not
        // use it afterwards.
        runCatching { extractor.release() }
    }
}
