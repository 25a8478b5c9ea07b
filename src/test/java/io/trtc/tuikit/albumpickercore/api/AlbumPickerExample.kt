package io.trtc.tuikit.albumpickercore.api

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubMediaStore

/**
 * The README's example, kept out of the test run: an app's use of the store, over the stand-ins.
 * Run it with: mvn test -Dtest=AlbumPickerExample
 */
@RunWith(RobolectricTestRunner::class)
class AlbumPickerExample {

    @Test
    fun run() {
        // The host's part: the phone's media, two photos and a video with sound.
        val context = RuntimeEnvironment.getApplication()
        // The provider must be registered under the media authority before the fixtures insert
        // into it.
        Robolectric.setupContentProvider(StubMediaStore::class.java, "media")
        val media = MediaFixtures(context)
        media.image("beach.png", "Camera", dateAdded = 1, width = 1600, height = 1200)
        media.image("receipt.png", "Screenshots", dateAdded = 2)
        media.video("party.mp4", "Camera", dateAdded = 3, durationMs = 4_000)

        // The app's part.
        val store = AlbumPickerStore(context)
        val albums = store.loadAlbums()
        albums.forEach { album -> println("album ${album.name}: ${album.mediaModels.map { it.mediaName }}") }
        // The second album after All, here one of the two buckets.
        store.switchToAlbum(albums[1])
        println("current album: ${store.state.currentAlbum.value.name}")
        // The All album lists newest first, so the dates 3, 2 and 1 give video, receipt and beach.
        val (video, receipt, beach) = albums[0].mediaModels
        // receipt is toggled twice, so it ends up deselected and only beach and video stay
        // selected.
        listOf(beach, video, receipt, receipt).forEach { println("toggle ${it.mediaName}: ${store.toggleMediaSelection(it)}") }
        println("original option on: ${store.toggleOriginalSelection()}")
        val thumbnail = store.loadMediaThumbnail(video.uri, 120)
        println("thumbnail of ${video.mediaName}: ${thumbnail?.width}x${thumbnail?.height}")
        store.updateEditedBitmap(beach, store.loadMediaThumbnail(beach.uri, 300))
        println("edited ${beach.mediaName}: ${beach.mediaPath}")
        report("originals", store.process())
        // Turns the original option back off, so each pass of the loop compresses.
        store.toggleOriginalSelection()
        for (quality in CompressQuality.entries) {
            // copy changes only compressQuality and keeps every other setting.
            store.config = store.config.copy(compressQuality = quality)
            report("$quality", store.process())
        }
    }

    private fun report(label: String, result: Pair<List<AlbumMediaModel>?, Pair<AlbumMediaModel, String>?>) {
        result.first?.forEach { println("$label: ${it.mediaName} -> ${it.uri}" + (it.mediaPath?.let { path -> ", ${File(path).length()} bytes" } ?: "")) }
        result.second?.let { (media, message) -> println("$label: ${media.mediaName} failed: $message") }
    }
}
