package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import core.AlbumPickerImpl
import core.MediaUtils
import java.io.File
import kotlinx.coroutines.launch

/**
 * AlbumPickerStore
 *
 * AlbumPickerCore main class.
 */
class AlbumPickerStore(context: Context) : ViewModel() {

    var config: AlbumPickerStoreConfig
        get() = impl.config
        set(value) {
            impl.config = value
        }

    val state: AlbumPickerState
        get() = impl.state

    /**
     * Only the application context is kept, so this ViewModel never holds on to an Activity.
     */
    internal val impl = AlbumPickerImpl(context.applicationContext)


    /**
     * Load all photo albums.
     */
    fun loadAllAlbums(isWithVideo: Boolean = true, isWithImage: Boolean = true) {
        with(impl) {
            Log.i("AlbumPickerCore", "AlbumPickerCore version: 1.0.0.9")
            reportMetrics()
            // Loading is asynchronous, so this call returns before allAlbums is filled. The job is
            // cancelled when the ViewModel is cleared.
            viewModelScope.launch {
                loadAlbums(isWithVideo, isWithImage)
            }
        }
    }

    /**
     * Switch current albums.
     *
     * @param album Will switch to this album.
     */
    fun switchToAlbum(album: AlbumModel) {
        with(impl) {
            state.updateCurrentAlbum(album)
        }
    }

    /**
     * Select/Deselect a media from media library.
     * If the file size or video duration is exceeded or the number of selected images/videos reaches the maximum limit, the operation will fail.
     *
     * @param media The media that need to select/deselect.
     */
    fun toggleMediaSelection(media: AlbumMediaModel): MediaSelectionResult {
        with(impl) {
            // Edits a copy and publishes the whole list, so the flow sees a new value.
            val selectedMedias = state.selectedMedias.value.toMutableList()
            val index = selectedMedias.indexOfFirst { it.media.id == media.id }
            // Deselecting always succeeds; no limit is checked.
            if (index >= 0) {
                selectedMedias.removeAt(index)
            } else {
                // The count limit is checked first, so a full selection reports this even for
                // media that breaks other limits.
                if (selectedMedias.size >= config.maxSelectionCount) {
                    return MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED
                }
                // Rejects a video that is too long, whatever its size. Duration is compared in
                // ms: 600 s gives 600000. A non-positive limit turns the check off.
                if (config.maxVideoDurationInSeconds > 0 &&
                    media.type == AlbumPickerMediaType.VIDEO &&
                    media.duration > 0 &&
                    media.duration > config.maxVideoDurationInSeconds * 1000
                ) {
                    return MediaSelectionResult.VIDEO_DURATION_EXCEEDED
                }
                // The size limit applies only while the original option is on.
                if (state.isOriginalSelected.value &&
                    config.maxOutputFileSizeInMB > 0 &&
                    media.size > config.maxOutputFileSizeInMB.toLong() * 1024 * 1024
                ) {
                    return MediaSelectionResult.FILE_SIZE_EXCEEDED
                }
                selectedMedias.add(SelectedMediaItem(media))
            }
            state.updateSelectedMedias(selectedMedias)
            return MediaSelectionResult.SUCCESS
        }
    }

    /**
     * Toggle origin option, will pick origin file if toggle on.
     */
    fun toggleOriginalSelection(): Boolean {
        with(impl) {
            val shouldSelect = !state.isOriginalSelected.value
            if (shouldSelect) {
                // toLong before multiplying keeps this from overflowing Int. For example, 100 MB
                // gives 104857600 bytes, while Int would overflow above 2047 MB.
                val maxFileSize = config.maxOutputFileSizeInMB.toLong() * 1024 * 1024
                if (config.maxOutputFileSizeInMB > 0 && state.selectedMedias.value.any { it.media.size > maxFileSize }) {
                    // Turning the original option on is refused while any selected item is over
                    // the size limit; a non-positive limit turns the check off. Turning it off
                    // always succeeds.
                    return false
                }
            }
            state.toggleIsOriginalSelected()
            return true
        }
    }

    /**
     * Load thumbnails of photos and videos.
     */
    fun loadMediaThumbnail(uri: Uri?, size: Int = 100): Bitmap? {
        with(impl.processor.value) {
            with(thumbnailLoader) {
                context.apply {
                    // A null uri returns null before any loading.
                    uri ?: return null
                    // Failures are logged and returned as null, never thrown.
                    return runCatching {
                        val mimeType = contentResolver.getType(uri)
                        // Media with a video MIME type goes to MediaUtils. Any other type, or an
                        // unknown one, uses loadThumbnail.
                        if (mimeType?.startsWith("video/") == true) {
                            MediaUtils.loadVideoThumbnail(context, uri, size)
                        } else {
                            loadThumbnail(uri, size)
                        }
                    }.onFailure {
                        Log.e("AlbumPicker-Processor", "loadMediaThumbnail failed: ${it.message}")
                    }.getOrNull()
                }
            }
        }
    }

    /**
     * Update currently previewed photos/videos.
     */
    fun updateCurrentPreviewMedia(media: AlbumMediaModel?) {
        impl.state.updateCurrentPreviewMedia(media)
    }

    /**
     * Update photos that will be previewed.
     */
    fun updatePreviewMedias(medias: List<AlbumMediaModel>) {
        with(impl) {
            state.updatePreviewMedias(medias)
        }
    }

    /**
     * Update the user's selected photos/videos.
     */
    fun updateSelectedMedias(medias: List<SelectedMediaItem>) {
        with(impl) {
            state.updateSelectedMedias(medias)
        }
    }

    /**
     * Update a media's edited bitmap.
     */
    fun updateEditedBitmap(media: AlbumMediaModel, editedBitmap: Bitmap?) {
        with(impl) {
            val filePath =
                editedBitmap?.let {
                    MediaUtils.saveBitmap(
                        it,
                        media.mediaName,
                        appContext,
                        ".jpg"
                    )
                }
            // With no edited bitmap, the uri falls back to media.uri and mediaPath becomes null.
            val fileUri = filePath?.let { Uri.fromFile(File(it)) } ?: media.uri
            // The same change is applied to the selection, preview list, current preview and
            // current album, matched by id, so all views agree.
            state.updateSelectedMedias(state.selectedMedias.value.map {
                if (it.media.id == media.id) it.copy(
                    media = it.media.copy(
                        uri = fileUri,
                        mediaPath = filePath,
                        editedBitmap = editedBitmap
                    )
                ) else it
            })
            state.updatePreviewMedias(state.previewMedias.value.map {
                if (it.id == media.id) it.copy(
                    uri = fileUri,
                    mediaPath = filePath,
                    editedBitmap = editedBitmap
                ) else it
            })
            state.currentPreviewMedia.value?.takeIf { it.id == media.id }?.let {
                state.updateCurrentPreviewMedia(
                    it.copy(
                        uri = fileUri,
                        mediaPath = filePath,
                        editedBitmap = editedBitmap
                    )
                )
            }
            val currentAlbum = state.currentAlbum.value
            val index = currentAlbum.mediaModels.indexOfFirst { it.id == media.id }
            if (index >= 0) {
                state.updateCurrentAlbum(currentAlbum.copy(mediaModels = currentAlbum.mediaModels.toMutableList()
                    .apply {
                        val oldMedia = get(index)
                        set(
                            index,
                            oldMedia.copy(
                                uri = fileUri,
                                mediaPath = filePath,
                                editedBitmap = editedBitmap
                            )
                        )
                    }))
            }
            // Also changes the passed-in object itself, not just the copies in state.
            media.editedBitmap = editedBitmap
            media.mediaPath = filePath
        }

    }

    /**
     * Use the final selected photo/video to call the interface, and return the selected media.
     * Will compress files here if original option is not selected.
     */
    suspend fun processSelectedMedias(listener: AlbumPickerMediaProcessListener) {
        with(impl) {
            processor.value.process(
                state.selectedMedias.value,
                if (state.isOriginalSelected.value) {
                    // Null quality means the original files are passed on uncompressed.
                    null
                } else {
                    config.compressQuality
                },
                config.maxOutputFileSizeInMB,
                listener
            )
        }
    }
}
