package core

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumModel
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType
import io.trtc.tuikit.albumpickercore.api.AlbumPickerState
import io.trtc.tuikit.albumpickercore.api.AlbumPickerStoreConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the store's configuration and state, and reads the albums from MediaStore.
 */
class AlbumPickerImpl(val appContext: Context) {

    var config = AlbumPickerStoreConfig()

    val state = AlbumPickerState()

    /**
     * Created on first use: the thumbnail loader and the processing of the selection.
     */
    val processor = lazy { MediaProcessor(appContext) }

    /**
     * No metrics service is reachable from this library, so this only logs.
     */
    fun reportMetrics() {
        Log.i("AlbumPickerCore", "reportMetrics: no metrics service, not reported")
    }

    /**
     * Fills allAlbums, newest first: one album with all media, then one album per folder. The
     * first album becomes the current one.
     */
    suspend fun loadAlbums(isWithVideo: Boolean, isWithImage: Boolean) {
        val mediaTypes = listOfNotNull(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.takeIf { isWithImage },
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.takeIf { isWithVideo }
        )
        if (mediaTypes.isEmpty()) {
            state.updateAllAlbums(emptyList())
            return
        }
        val medias = withContext(Dispatchers.IO) { queryMedias(mediaTypes) }
        // groupBy keeps the order of first appearance, so folders come newest first too.
        val albums = listOf(AlbumModel("All", medias.map { it.third })) +
            medias.groupBy { it.first }.values.map { bucket -> AlbumModel(bucket[0].second, bucket.map { it.third }) }
        state.updateAllAlbums(albums)
        state.updateCurrentAlbum(albums.first())
    }

    /**
     * Reads the media of the given types, newest first, each with its folder's id and name.
     */
    private fun queryMedias(mediaTypes: List<Int>): List<Triple<String, String, AlbumMediaModel>> {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )
        val selection = mediaTypes.joinToString(" OR ") { "${MediaStore.Files.FileColumns.MEDIA_TYPE}=?" }
        val medias = mutableListOf<Triple<String, String, AlbumMediaModel>>()
        appContext.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            selection,
            mediaTypes.map { it.toString() }.toTypedArray(),
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val isVideo = cursor.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                val contentUri = if (isVideo) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val media = AlbumMediaModel(
                    id = id,
                    uri = ContentUris.withAppendedId(contentUri, id),
                    mediaName = cursor.getString(1) ?: "",
                    type = if (isVideo) AlbumPickerMediaType.VIDEO else AlbumPickerMediaType.IMAGE,
                    duration = cursor.getLong(4),
                    size = cursor.getLong(3)
                )
                medias.add(Triple(cursor.getString(5) ?: "", cursor.getString(6) ?: "", media))
            }
        }
        return medias
    }
}
