/*
 * Draws decoded frames into the encoder's input surface and ends the encoder's input at the end
 * frame. eglCore, encoder and program are set from outside before renderFrame runs. A frame with
 * status 0 and updateTexImage true touches none of them.
 */
package app.video.transcode

import android.media.MediaCodec
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.Matrix
import egl.EglCore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The encoder, its EGL window surface and the program that draws decoded frames into it.
 */
class EncoderState {
    var eglCore: EglCore? = null
    var encoder: MediaCodec? = null
    var program: ShaderProgram? = null
    val bufferInfo = MediaCodec.BufferInfo()
    var endOfStream = false

    /**
     * Left as the identity, so the quad's positions pass through unchanged and only each frame's
     * transform matrix varies.
     */
    private val mvpMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Draws a frame whose status is not 0, stamped with its time, into the encoder's surface. The
     * end of the stream, which latched no image, ends the encoder's input.
     */
    fun renderFrame(frame: DecodedFrame) {
        // Status 0 frames, such as the end frame from DecoderState.pollFrame, draw nothing and
        // need no EGL core or program.
        if (frame.status != 0) {
            val core = eglCore!!
            val program = program!!
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program.programId)
            // The stride is 8 bytes: two floats of 4 bytes each per vertex.
            GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, 8, positions)
            GLES20.glEnableVertexAttribArray(program.positionHandle)
            GLES20.glVertexAttribPointer(program.textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureCoords)
            GLES20.glEnableVertexAttribArray(program.textureCoordHandle)
            GLES20.glUniformMatrix4fv(program.mvpMatrixHandle, 1, false, mvpMatrix, 0)
            // This is the SurfaceTexture's transform, copied per frame, so that the texture
            // coordinates land on the latched image.
            GLES20.glUniformMatrix4fv(program.stMatrixHandle, 1, false, frame.transformMatrix, 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(program.positionHandle)
            GLES20.glDisableVertexAttribArray(program.textureCoordHandle)
            // The time is set before the swap, because the swap hands the buffer to the encoder
            // with the time then set.
            EGLExt.eglPresentationTimeANDROID(core.eglDisplay, core.eglSurface, frame.timestampNs)
            EGL14.eglSwapBuffers(core.eglDisplay, core.eglSurface)
        }
        // The end frame draws nothing, then ends the encoder's input.
        if (!frame.updateTexImage) {
            encoder!!.signalEndOfInputStream()
        }
    }

    private companion object {
        /**
         * This is a full-screen quad as a triangle strip, with corners in the order bottom-left,
         * bottom-right, top-left, top-right.
         */
        val positions = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val textureCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * The buffer is direct and in native order for GL client arrays, 4 bytes per float. The
         * position is reset to 0 so reads start at the first value.
         */
        fun floatBuffer(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
