package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubMediaExtractor
import stubs.StubMediaStore

@RunWith(RobolectricTestRunner::class)
class AlbumPickerStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val media = MediaFixtures(context)
    private lateinit var store: AlbumPickerStore

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(StubMediaStore::class.java, "media")
        store = AlbumPickerStore(context)
    }

    /**
     * The uri is built from id alone, and size defaults to 1024 bytes, well under any limit tested
     * here.
     */
    private fun model(id: Long, type: AlbumPickerMediaType = AlbumPickerMediaType.IMAGE, durationMs: Long = 0, size: Long = 1024) =
        AlbumMediaModel(id, Uri.parse("content://media/external/file/$id"), "m$id.jpg", type, durationMs, size)

    @Test
    fun loadAllAlbumsGroupsTheMediaNewestFirst() {
        media.image("old.png", "Camera", dateAdded = 1)
        media.video("clip.mp4", "Movies", dateAdded = 2, durationMs = 2_000)
        media.image("new.png", "Camera", dateAdded = 3)

        val albums = store.loadAlbums()

        // All comes first, then one album for each bucket; dates 3, 2 and 1 put new.png, clip.mp4
        // and old.png in that order.
        assertEquals(listOf("All", "Camera", "Movies"), albums.map { it.name })
        assertEquals(listOf("new.png", "clip.mp4", "old.png"), albums[0].mediaModels.map { it.mediaName })
        assertEquals(listOf("new.png", "old.png"), albums[1].mediaModels.map { it.mediaName })
        val video = albums[2].mediaModels.single()
        assertEquals(AlbumPickerMediaType.VIDEO, video.type)
        // The duration comes from the DURATION column; the size is the 1024-byte file that the
        // fixture writes for a video.
        assertEquals(2_000, video.duration)
        assertEquals(1024, video.size)
        // Loading makes the All album current.
        assertEquals(albums[0], store.state.currentAlbum.value)
    }

    @Test
    fun theTwoFlagsChooseTheMediaTypes() {
        media.image("photo.png", "Camera", dateAdded = 1)
        media.video("clip.mp4", "Camera", dateAdded = 2, durationMs = 1_000)

        // Each flag gets a fresh store, since loadAlbums stops waiting as soon as the store's
        // album list is non-empty and would return the earlier load.
        assertEquals(listOf("clip.mp4"), AlbumPickerStore(context).loadAlbums(isWithImage = false)[0].mediaModels.map { it.mediaName })
        assertEquals(listOf("photo.png"), AlbumPickerStore(context).loadAlbums(isWithVideo = false)[0].mediaModels.map { it.mediaName })
        // Called directly, since with both types off no album arrives and loadAlbums would wait
        // out its full 5 s.
        store.loadAllAlbums(isWithVideo = false, isWithImage = false)
        assertEquals(emptyList<AlbumModel>(), store.state.allAlbums.value)
    }

    @Test
    fun switchToAlbumSetsTheCurrentAlbum() {
        val album = AlbumModel("Camera", listOf(model(1)))
        store.switchToAlbum(album)
        assertEquals(album, store.state.currentAlbum.value)
    }

    @Test
    fun toggleMediaSelectionSelectsThenDeselects() {
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(model(1)))
        assertEquals(listOf(SelectedMediaItem(model(1))), store.state.selectedMedias.value)
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(model(1)))
        assertEquals(emptyList<SelectedMediaItem>(), store.state.selectedMedias.value)
    }

    @Test
    fun selectionLimitsAreCheckedInOrder() {
        val mb = 1024L * 1024
        // 601 s is just over the limit, while the 600 s video on the next line is accepted, so the
        // limit includes its bound.
        val tooLong = model(10, AlbumPickerMediaType.VIDEO, durationMs = 601_000, size = mb)
        // A video over the duration limit is refused, whatever its size.
        assertEquals(MediaSelectionResult.VIDEO_DURATION_EXCEEDED, store.toggleMediaSelection(tooLong))
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(model(11, AlbumPickerMediaType.VIDEO, 600_000, mb)))
        // The size limit holds only while the original option is on.
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(model(12, size = 101 * mb)))
        // A second toggle of media 12 takes it back out, so the later toggle is a new selection.
        store.toggleMediaSelection(model(12))
        assertTrue(store.toggleOriginalSelection())
        // 101 MB is refused once the original option is on.
        assertEquals(MediaSelectionResult.FILE_SIZE_EXCEEDED, store.toggleMediaSelection(model(12, size = 101 * mb)))
        // The count limit comes first, whatever else the media breaks.
        (2L..9L).forEach { assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(model(it))) }
        assertEquals(MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED, store.toggleMediaSelection(tooLong))
    }

    @Test
    fun toggleOriginalSelectionIsRefusedOverTheSizeLimit() {
        // With nothing selected, turning the option on succeeds, and a second toggle turns it off
        // again and also reports true.
        assertTrue(store.toggleOriginalSelection())
        assertTrue(store.state.isOriginalSelected.value)
        assertTrue(store.toggleOriginalSelection())
        // 101 MB is selected while the option is off, so turning it on is refused and the state
        // stays off.
        store.toggleMediaSelection(model(1, size = 101L * 1024 * 1024))
        assertFalse(store.toggleOriginalSelection())
        assertFalse(store.state.isOriginalSelected.value)
        // A non-positive limit is no limit.
        store.config = AlbumPickerStoreConfig(maxOutputFileSizeInMB = 0)
        assertTrue(store.toggleOriginalSelection())
    }

    @Test
    fun loadMediaThumbnailScalesImagesAndVideos() {
        // The short side is scaled to the given size and the aspect kept: 800x400 at 100 gives
        // 200x100, and the 1920x1080 video frame at 90 gives 160x90.
        val image = store.loadMediaThumbnail(media.image("photo.png", "Camera", 1, width = 800, height = 400), 100)!!
        assertEquals(200 to 100, image.width to image.height)
        val video = store.loadMediaThumbnail(media.video("clip.mp4", "Camera", 2, durationMs = 1_000), 90)!!
        assertEquals(160 to 90, video.width to video.height)
        assertNull(store.loadMediaThumbnail(null))
        // An id that has no row gives null, just as a null uri does.
        assertNull(store.loadMediaThumbnail(Uri.parse("content://media/external/images/media/404")))
    }

    @Test
    fun previewAndSelectionStateAreUpdated() {
        store.updatePreviewMedias(listOf(model(1), model(2)))
        store.updateCurrentPreviewMedia(model(2))
        store.updateSelectedMedias(listOf(SelectedMediaItem(model(1))))
        assertEquals(listOf(model(1), model(2)), store.state.previewMedias.value)
        assertEquals(model(2), store.state.currentPreviewMedia.value)
        assertEquals(listOf(SelectedMediaItem(model(1))), store.state.selectedMedias.value)
    }

    @Test
    fun updateEditedBitmapPointsEveryCopyAtTheSavedFile() {
        val photo = model(1)
        store.switchToAlbum(AlbumModel("All", listOf(photo, model(2))))
        store.updatePreviewMedias(listOf(photo))
        store.updateCurrentPreviewMedia(photo)
        store.toggleMediaSelection(photo)
        val edited = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)

        store.updateEditedBitmap(photo, edited)

        // The path is set on the model object that was passed in, not only on the copies held in
        // state.
        val path = photo.mediaPath!!
        assertTrue(File(path).length() > 0)
        val copies = with(store.state) {
            listOf(selectedMedias.value[0].media, previewMedias.value[0], currentPreviewMedia.value!!, currentAlbum.value.mediaModels[0])
        }
        copies.forEach {
            assertEquals(Uri.fromFile(File(path)), it.uri)
            assertEquals(path, it.mediaPath)
            assertEquals(edited, it.editedBitmap)
        }
        // Only the edited media changes; the album's other media stays equal to a fresh model.
        assertEquals(model(2), store.state.currentAlbum.value.mediaModels[1])

        // A null bitmap undoes the edit: the selected copy is equal to a plain model again and the
        // path on photo is cleared.
        store.updateEditedBitmap(photo, null)
        assertEquals(model(1), store.state.selectedMedias.value[0].media)
        assertNull(photo.mediaPath)
    }

    @Test
    fun configIsWhatTheStoreUses() {
        // A limit of one selection, so the second toggle must be refused on count.
        store.config = AlbumPickerStoreConfig(maxSelectionCount = 1, compressQuality = CompressQuality.HIGH)
        assertEquals(CompressQuality.HIGH, store.config.compressQuality)
        store.toggleMediaSelection(model(1))
        assertEquals(MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED, store.toggleMediaSelection(model(2)))
    }

    private fun selectAndProcess(): Pair<List<AlbumMediaModel>?, Pair<AlbumMediaModel, String>?> {
        // All lists newest first, so the reversed list selects the oldest first and the results
        // keep insertion order, image then video.
        store.loadAlbums()[0].mediaModels.reversed().forEach { store.toggleMediaSelection(it) }
        return store.process()
    }

    @Test
    fun processSelectedMediasPassesOriginalsOn() {
        val image = media.image("photo.png", "Camera", 1)
        val video = media.video("clip.mp4", "Camera", 2, durationMs = 1_000)
        store.toggleOriginalSelection()
        assertEquals(listOf(image, video), selectAndProcess().first!!.map { it.uri })
    }

    @Test
    fun processSelectedMediasCompressesToTheQualityAndSizeLimit() {
        media.image("photo.png", "Camera", 1, width = 1600, height = 1200)
        media.video("clip.mp4", "Camera", 2, durationMs = 10_000)
        store.config = AlbumPickerStoreConfig(maxOutputFileSizeInMB = 1)

        val (image, video) = selectAndProcess().first!!

        val photo = BitmapFactory.decodeFile(image.mediaPath)
        // 1600x1200 has its short side brought to 720, keeping the 4:3 shape: 960x720.
        assertEquals(960 to 720, photo.width to photo.height)
        assertTrue(File(video.mediaPath!!).length() > 0)
        val tracks = MediaExtractor().apply { setDataSource(video.mediaPath!!) }
        val format = tracks.getTrackFormat(0)
        // The 1920x1080 source comes down to 720 on its short side, giving 1280x720.
        assertEquals(1280 to 720, format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT))
        // 1 MB over 10 s lowers STANDARD's 2 Mbps to 838860 bps.
        assertEquals(838_860, format.getInteger(MediaFormat.KEY_BIT_RATE))
        // The source's AAC track is written as the second track of the output.
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, tracks.getTrackFormat(1).getString(MediaFormat.KEY_MIME))
    }

    @Test
    fun processSelectedMediasReportsAVideoThatCannotBeTranscoded() {
        media.image("photo.png", "Camera", 1)
        val video = media.video("clip.mp4", "Camera", 2, durationMs = 1_000)
        StubMediaExtractor.sources.remove(video.toString())

        val (results, failure) = selectAndProcess()

        // One failed media means no result list at all, only the failure, which names the video.
        assertNull(results)
        assertEquals(video, failure!!.first.uri)
    }
}
