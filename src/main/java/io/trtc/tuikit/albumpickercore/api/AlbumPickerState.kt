/*
 * Holds the album picker's observable state as read-only StateFlows, each backed by a private
 * MutableStateFlow. Changes go only through the internal update methods, so code outside the
 * module can observe the state but not change it. Each update replaces the whole value rather than
 * changing it in place.
 */
package io.trtc.tuikit.albumpickercore.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AlbumPickerState
 */
class AlbumPickerState {

    private val _allAlbums = MutableStateFlow<List<AlbumModel>>(emptyList())
    val allAlbums: StateFlow<List<AlbumModel>> = _allAlbums.asStateFlow()

    /**
     * Holds an AlbumModel built here until updateCurrentAlbum is first called.
     */
    private val _currentAlbum = MutableStateFlow(AlbumModel(""))
    val currentAlbum: StateFlow<AlbumModel> = _currentAlbum.asStateFlow()

    private val _selectedMedias = MutableStateFlow<List<SelectedMediaItem>>(emptyList())
    val selectedMedias: StateFlow<List<SelectedMediaItem>> = _selectedMedias.asStateFlow()

    private val _previewMedias = MutableStateFlow<List<AlbumMediaModel>>(emptyList())
    val previewMedias: StateFlow<List<AlbumMediaModel>> = _previewMedias.asStateFlow()

    /**
     * Null means no media is being previewed.
     */
    private val _currentPreviewMedia = MutableStateFlow<AlbumMediaModel?>(null)
    val currentPreviewMedia: StateFlow<AlbumMediaModel?> = _currentPreviewMedia.asStateFlow()

    private val _isOriginalSelected = MutableStateFlow(false)

    val isOriginalSelected: StateFlow<Boolean> = _isOriginalSelected.asStateFlow()

    internal fun updateAllAlbums(albums: List<AlbumModel>) {
        _allAlbums.value = albums
    }

    internal fun toggleIsOriginalSelected() {
        // Flips the flag, so two calls in a row restore the starting value.
        _isOriginalSelected.value = !_isOriginalSelected.value
    }

    internal fun updateCurrentAlbum(album: AlbumModel) {
        _currentAlbum.value = album
    }

    internal fun updateCurrentPreviewMedia(media: AlbumMediaModel?) {
        _currentPreviewMedia.value = media
    }

    internal fun updatePreviewMedias(medias: List<AlbumMediaModel>) {
        _previewMedias.value = medias
    }

    /**
     * StateFlow emits only when the new list is not equal to the current one.
     */
    internal fun updateSelectedMedias(medias: List<SelectedMediaItem>) {
        _selectedMedias.value = medias
    }
}
