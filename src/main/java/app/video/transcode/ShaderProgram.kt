/*
 * Holds the GL program id and the attribute and uniform locations that EncoderState.renderFrame
 * binds, filled from outside. Its helpers compile a shader and turn a pending GL error into an
 * exception.
 */
package app.video.transcode

import android.opengl.GLES20

/**
 * The GL program that draws the external texture, with its attribute and uniform handles.
 */
class ShaderProgram {
    var programId = 0
    var positionHandle = -1
    var textureCoordHandle = -1
    var mvpMatrixHandle = -1
    var stMatrixHandle = -1

    companion object {
        fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            checkGlError("glCreateShader type=$type")
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            // On a failed compile, the shader is deleted before the throw, and its info log goes
            // into the message.
            if (compiled[0] == 0) {
                val shaderLog = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw IllegalStateException("Could not compile shader $type: $shaderLog")
            }
            return shader
        }

        fun checkGlError(op: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                throw IllegalStateException("$op: glError 0x${Integer.toHexString(error)}")
            }
        }
    }
}
