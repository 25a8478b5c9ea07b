package core

import android.content.Context
import android.net.Uri
import android.util.Log
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pipeline.TranscodePipeline
import pipeline.VideoConfig

/**
 * Loads thumbnails and turns the selection into the files to send.
 */
class MediaProcessor(private val context: Context) {

    val thumbnailLoader = ThumbnailLoader(context)

    /**
     * Hands the listener every media's result in selection order, or the first media that can't
     * be processed. A null quality passes the originals on as they are.
     */
    suspend fun process(
        selectedMedias: List<SelectedMediaItem>,
        quality: CompressQuality?,
        maxOutputFileSizeInMB: Int,
        listener: AlbumPickerMediaProcessListener
    ) {
        val results = mutableListOf<AlbumMediaModel>()
        for (item in selectedMedias) {
            val media = item.media
            if (quality == null) {
                results.add(media)
                continue
            }
            val result = runCatching {
                withContext(Dispatchers.IO) { compress(media, Figures.of(quality), maxOutputFileSizeInMB) }
            }.getOrElse {
                Log.e("AlbumPicker-Processor", "process ${media.mediaName} failed: ${it.message}")
                listener.onFailure(media, it.message ?: it.toString())
                return
            }
            results.add(result)
        }
        listener.onSuccess(results)
    }

    private suspend fun compress(media: AlbumMediaModel, figures: Figures, maxOutputFileSizeInMB: Int): AlbumMediaModel {
        val path = when (media.type) {
            AlbumPickerMediaType.IMAGE -> MediaUtils.saveBitmap(
                thumbnailLoader.loadThumbnail(media.uri, figures.maxSize),
                "compressed_${media.mediaName}",
                context,
                ".jpg",
                figures.jpegQuality
            )
            AlbumPickerMediaType.VIDEO -> {
                // The bitrate is lowered where the video would not fit the size limit at it.
                var bitrate = figures.videoBitrate.toLong()
                if (maxOutputFileSizeInMB > 0 && media.duration > 0) {
                    bitrate = min(bitrate, maxOutputFileSizeInMB.toLong() * 1024 * 1024 * 8 * 1000 / media.duration)
                }
                val output = File(context.cacheDir, "compressed_${media.mediaName.substringBeforeLast('.')}.mp4")
                TranscodePipeline(context, media.uri, output, VideoConfig(figures.maxSize, bitrate.toInt())).run()
                output.path
            }
        }
        return media.copy(uri = Uri.fromFile(File(path)), mediaPath = path)
    }

    /**
     * The figures of each compress quality: the shorter side's maximum for images and videos,
     * the JPEG quality and the video bitrate.
     */
    private class Figures(val maxSize: Int, val jpegQuality: Int, val videoBitrate: Int) {
        companion object {
            fun of(quality: CompressQuality) = when (quality) {
                CompressQuality.STANDARD -> Figures(720, 80, 2_000_000)
                CompressQuality.HIGH -> Figures(1080, 90, 4_000_000)
            }
        }
    }
}
