package io.trtc.tuikit.albumpickercore.api

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubMediaExtractor

/**
 * Puts media into the stand-in MediaStore, as the phone's camera would: an image file, or a
 * video registered with the stand-in media parser.
 */
class MediaFixtures(private val context: Context) {

    fun image(name: String, bucket: String, dateAdded: Long, width: Int = 400, height: Int = 200): Uri {
        val file = File(context.cacheDir, name)
        file.outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png", bucket, dateAdded, 0, file.length())
    }

    fun video(name: String, bucket: String, dateAdded: Long, durationMs: Long, fps: Int = 5, withAudio: Boolean = true): Uri {
        val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(1024)) }
        val uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", bucket, dateAdded, durationMs, file.length())
        StubMediaExtractor.registerVideo(uri.toString(), 1920, 1080, fps, (durationMs * fps / 1000).toInt(), withAudio = withAudio)
        return uri
    }

    private fun insert(contentUri: Uri, file: File, mimeType: String, bucket: String, dateAdded: Long, durationMs: Long, size: Long): Uri =
        context.contentResolver.insert(contentUri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.SIZE, size)
            put(MediaStore.MediaColumns.DURATION, durationMs)
            put(MediaStore.MediaColumns.BUCKET_ID, bucket.hashCode().toString())
            put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket)
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
        })!!
}

/**
 * Loads the albums as an app does, running the main looper until they arrive.
 */
fun AlbumPickerStore.loadAlbums(isWithVideo: Boolean = true, isWithImage: Boolean = true): List<AlbumModel> {
    loadAllAlbums(isWithVideo, isWithImage)
    val deadline = System.currentTimeMillis() + 5_000
    while (state.allAlbums.value.isEmpty() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return state.allAlbums.value
}

/**
 * Runs the clock, which Robolectric holds still, until done: a background looper's delayed task
 * waits for it. Gives up after 30 s.
 */
fun runClockUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < deadline) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        Thread.sleep(1)
    }
}

/**
 * Processes the selection as an app does, off the main thread: the results, or the media that
 * failed and why.
 */
fun AlbumPickerStore.process(): Pair<List<AlbumMediaModel>?, Pair<AlbumMediaModel, String>?> {
    var results: List<AlbumMediaModel>? = null
    var failure: Pair<AlbumMediaModel, String>? = null
    val job = CoroutineScope(Dispatchers.IO).launch {
        processSelectedMedias(object : AlbumPickerMediaProcessListener {
            override fun onSuccess(medias: List<AlbumMediaModel>) {
                results = medias
            }

            override fun onFailure(media: AlbumMediaModel, message: String) {
                failure = media to message
            }
        })
    }
    runClockUntil { job.isCompleted }
    return results to failure
}
