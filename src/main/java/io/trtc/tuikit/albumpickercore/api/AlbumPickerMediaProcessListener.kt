package io.trtc.tuikit.albumpickercore.api

/**
 * AlbumPickerMediaProcessListener
 *
 * Receives the result of processSelectedMedias.
 */
interface AlbumPickerMediaProcessListener {
    /**
     * Every selected media is done: the files to send, in selection order.
     */
    fun onSuccess(medias: List<AlbumMediaModel>)

    /**
     * The media could not be processed.
     */
    fun onFailure(media: AlbumMediaModel, message: String)
}
