package core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import kotlin.math.min

/**
 * Decodes images from their uri, scaled down to about a given size.
 */
class ThumbnailLoader(val context: Context) {

    fun loadThumbnail(uri: Uri, size: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Decoding at a power-of-two fraction saves memory while keeping the shorter side at
        // least size; scaleDown does the rest.
        var sampleSize = 1
        while (min(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= size) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Cannot decode image: $uri")
        return MediaUtils.scaleDown(bitmap, size)
    }
}
