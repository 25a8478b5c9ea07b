/*
 * Sets up EGL in the constructor. It gets and initializes the default display, chooses one
 * RGBA8888 config for the requested flags, and creates an ES 2 context. It throws
 * IllegalStateException at the first step that fails. eglSurface and surface start empty and are
 * filled by the caller. EncoderState reads eglDisplay and eglSurface to stamp times and swap.
 */
package egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL display and context. flags: 2 asks for an OpenGL ES 2 context, 4 for a config that a
 * video encoder's input surface accepts (recordable). The window surface is made by its user.
 */
class EglCore(flags: Int) {
    var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    var eglConfig: EGLConfig? = null
    var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    var surface: Surface? = null

    init {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw IllegalStateException("Unable to get EGL14 display")
        val version = IntArray(2)
        // The same array receives the major version at index 0 and the minor at index 1.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY
            throw IllegalStateException("Unable to initialize EGL14")
        }
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8
        )
        // Each flag is tested as its own bit, so flags 6 appends both the ES 2 and the recordable
        // attributes, and 0 appends neither.
        if (flags and FLAG_GLES2 != 0) attributes += listOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT)
        if (flags and FLAG_RECORDABLE != 0) attributes += listOf(EGL_RECORDABLE_ANDROID, 1)
        // The attribute list must end with EGL_NONE.
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Only one config is requested. numConfigs 0 means nothing matched, even when the call
        // itself succeeds.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes.toIntArray(), 0, configs, 0, 1, numConfigs, 0) ||
            numConfigs[0] <= 0
        ) {
            throw IllegalStateException("Unable to find a suitable EGLConfig")
        }
        eglConfig = configs[0]
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        // A failed context creation leaves an EGL error, which this turns into an exception.
        checkEglError("eglCreateContext")
    }

    companion object {
        private const val FLAG_GLES2 = 2
        private const val FLAG_RECORDABLE = 4
        private const val EGL_RECORDABLE_ANDROID = 0x3142

        fun checkEglError(op: String) {
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                throw IllegalStateException("$op: EGL error 0x${Integer.toHexString(error)}")
            }
        }
    }
}
