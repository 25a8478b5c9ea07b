package app.video.transcode

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * A Handler whose posting logs a failure, as when its looper has quit.
 */
class CustomHandler(looper: Looper) : Handler(looper) {
    fun postTask(task: Runnable): Boolean =
        post(task).also { if (!it) Log.e("CustomHandler", "postTask failed.") }
}
