// Stand-in for the device's codecs and GPU surfaces, which Robolectric lacks or gives only in part.
// Robolectric shadows, extended where Robolectric has them: an AVC decoder and encoder that pass
// the bytes through (a stand-in compresses nothing); a decoder buffer released with render=true
// makes the SurfaceTexture behind its output Surface report a frame at that buffer's time; the
// encoder's input surface turns each eglSwapBuffers on the EGL window surface made on it into one
// encoder input, stamped with the time last given to eglPresentationTimeANDROID;
// signalEndOfInputStream ends the encoder's stream; MediaCodecList and codec info show one AVC
// encoder. Installed for every test by src/test/resources/robolectric.properties.
package stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.EGL14
import android.opengl.Matrix
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurface
import org.robolectric.util.ReflectionHelpers

private val AVC_ENCODER: MediaCodecInfo = MediaCodecInfoBuilder.newBuilder()
    .setName("stub.avc.encoder")
    .setIsEncoder(true)
    .setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel41
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
            .build()
    )
    .build()

/** Encoders by their input surface; EGL window surfaces' windows; times given to them. */
private val encoders = Collections.synchronizedMap(IdentityHashMap<Surface, StubMediaCodec>())
private val windows = Collections.synchronizedMap(IdentityHashMap<EGLSurface, Any>())
private val presentationTimes = Collections.synchronizedMap(IdentityHashMap<EGLSurface, Long>())

@Implements(MediaCodec::class)
class StubMediaCodec : ShadowMediaCodec() {
    private var outputSurface: Surface? = null
    private var lastTimeUs = 0L

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        if (nameIsType && name == MediaFormat.MIMETYPE_VIDEO_AVC) {
            val config = CodecConfig(1 shl 16, 1 shl 16, object : CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    outputSurface = surface
                }
            })
            if (encoder) addEncoder(name, config) else addDecoder(name, config)
        }
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderer: Boolean) {
        val info = ReflectionHelpers.getField<Array<MediaCodec.BufferInfo>>(this, "outputBufferInfos")[index]
        val texture = outputSurface?.let { Shadow.extract<ShadowSurface>(it).surfaceTexture }
        if (renderer && texture != null) Shadow.extract<StubSurfaceTexture>(texture).frameRendered(info.presentationTimeUs * 1000)
        super.releaseOutputBuffer(index, renderer)
    }

    @Implementation
    protected fun getCodecInfo(): MediaCodecInfo = AVC_ENCODER

    @Implementation
    protected fun createInputSurface(): Surface = Surface().also { encoders[it] = this }

    @Implementation
    protected fun signalEndOfInputStream() = queueInput(ByteArray(0), lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    /** One frame drawn into the input surface: its time is all that a stand-in knows of it. */
    fun frameSwapped(timeNs: Long) = queueInput(ByteBuffer.allocate(8).putLong(timeNs).array(), timeNs / 1000, 0)

    private fun queueInput(data: ByteArray, timeUs: Long, flags: Int) {
        val index = native_dequeueInputBuffer(1_000_000)
        check(index >= 0) { "No encoder input buffer" }
        getBuffer(true, index)!!.put(data)
        lastTimeUs = timeUs
        native_queueInputBuffer(index, 0, data.size, timeUs, flags)
    }
}

@Implements(MediaCodecList::class)
class StubMediaCodecList {
    companion object {
        @JvmStatic
        @Implementation
        protected fun native_getCodecCount() = 1

        @JvmStatic
        @Implementation
        protected fun getNewCodecInfoAt(index: Int) = AVC_ENCODER

        @JvmStatic
        @Implementation
        protected fun native_getGlobalSettings() = HashMap<String, Any>()
    }
}

/** EGL with fake handles, as Robolectric's, but for the window surfaces' swaps. */
@Implements(EGL14::class)
class StubEGL14 {
    companion object {
        private fun <T> handle(type: Class<T>, value: Long): T =
            ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, value))

        @JvmStatic
        @Implementation
        protected fun _nativeClassInit() {
            ReflectionHelpers.setStaticField(EGL14::class.java, "EGL_NO_DISPLAY", handle(EGLDisplay::class.java, 0))
            ReflectionHelpers.setStaticField(EGL14::class.java, "EGL_NO_CONTEXT", handle(EGLContext::class.java, 0))
            ReflectionHelpers.setStaticField(EGL14::class.java, "EGL_NO_SURFACE", handle(EGLSurface::class.java, 0))
        }

        @JvmStatic
        @Implementation
        protected fun eglGetDisplay(displayId: Int): EGLDisplay = handle(EGLDisplay::class.java, 1)

        @JvmStatic
        @Implementation
        protected fun eglInitialize(dpy: EGLDisplay, major: IntArray, majorOffset: Int, minor: IntArray, minorOffset: Int) = true

        @JvmStatic
        @Implementation
        protected fun eglChooseConfig(
            dpy: EGLDisplay, attribs: IntArray, attribsOffset: Int, configs: Array<EGLConfig?>, configsOffset: Int,
            configSize: Int, numConfig: IntArray, numConfigOffset: Int
        ): Boolean {
            // The requested attributes are ignored, and exactly one config is always returned.
            configs[configsOffset] = handle(EGLConfig::class.java, 1)
            numConfig[numConfigOffset] = 1
            return true
        }

        @JvmStatic
        @Implementation
        protected fun eglCreateContext(dpy: EGLDisplay, config: EGLConfig, share: EGLContext, attribs: IntArray, offset: Int): EGLContext =
            handle(EGLContext::class.java, 1)

        @JvmStatic
        @Implementation
        protected fun eglCreateWindowSurface(dpy: EGLDisplay, config: EGLConfig, win: Any, attribs: IntArray, offset: Int): EGLSurface =
            handle(EGLSurface::class.java, 1).also { windows[it] = win }

        @JvmStatic
        @Implementation
        protected fun eglMakeCurrent(dpy: EGLDisplay, draw: EGLSurface, read: EGLSurface, context: EGLContext) = true

        @JvmStatic
        @Implementation
        protected fun eglSwapBuffers(dpy: EGLDisplay, surface: EGLSurface): Boolean {
            encoders[windows[surface]]?.frameSwapped(presentationTimes[surface] ?: 0)
            return true
        }

        @JvmStatic
        @Implementation
        protected fun eglGetError() = EGL14.EGL_SUCCESS
    }
}

@Implements(EGLExt::class)
class StubEGLExt {
    companion object {
        @JvmStatic
        @Implementation
        protected fun eglPresentationTimeANDROID(dpy: EGLDisplay, surface: EGLSurface, timeNs: Long): Boolean {
            presentationTimes[surface] = timeNs
            return true
        }
    }
}

@Implements(SurfaceTexture::class)
class StubSurfaceTexture {
    @RealObject
    private lateinit var realTexture: SurfaceTexture
    private val renderedTimes = ConcurrentLinkedQueue<Long>()
    private var timestampNs = 0L

    fun frameRendered(timeNs: Long) {
        renderedTimes.add(timeNs)
        ReflectionHelpers.callStaticMethod<Unit>(
            SurfaceTexture::class.java, "postEventFromNative",
            ReflectionHelpers.ClassParameter.from(WeakReference::class.java, WeakReference(realTexture))
        )
    }

    @Implementation
    protected fun nativeUpdateTexImage() {
        renderedTimes.poll()?.let { timestampNs = it }
    }

    @Implementation
    protected fun nativeGetTimestamp() = timestampNs

    /**
     * Always the identity, whereas a real SurfaceTexture can return a crop or flip transform for
     * the frame.
     */
    @Implementation
    protected fun nativeGetTransformMatrix(matrix: FloatArray) = Matrix.setIdentityM(matrix, 0)
}
