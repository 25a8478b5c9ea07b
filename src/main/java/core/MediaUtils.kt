package core

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.min

object MediaUtils {

    /**
     * A frame of the video, scaled down to about size.
     */
    fun loadVideoThumbnail(context: Context, uri: Uri, size: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            return retriever.frameAtTime?.let { scaleDown(it, size) }
        } finally {
            retriever.release()
        }
    }

    /**
     * Writes the bitmap as a JPEG file in the app's cache, named after name, and returns its path.
     */
    fun saveBitmap(bitmap: Bitmap, name: String, context: Context, suffix: String, quality: Int = 100): String {
        val file = File(context.cacheDir, name.substringBeforeLast('.') + suffix)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file.path
    }

    /**
     * Scales the bitmap so that its shorter side is at most size, keeping the aspect ratio.
     */
    fun scaleDown(bitmap: Bitmap, size: Int): Bitmap {
        val shorterSide = min(bitmap.width, bitmap.height)
        if (shorterSide <= size) return bitmap
        val scale = size.toFloat() / shorterSide
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        )
    }
}
