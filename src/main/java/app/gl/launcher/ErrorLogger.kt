package app.gl.launcher

import android.content.Context
import android.util.Log
import java.io.File

/** Logs errors and appends each to the app's error log file, which feedback mails attach. */
object ErrorLogger {
    @JvmField val instance = this
    private var dir: File? = null

    fun init(context: Context) {
        dir = context.getExternalFilesDir(null)
    }

    fun getLogFileName() = "error_log.txt"

    fun logError(e: Throwable) {
        Log.e("ErrorLogger", "error", e)
        val folder = dir ?: return
        try {
            File(folder, getLogFileName()).appendText("${System.currentTimeMillis()} ${Log.getStackTraceString(e)}\n")
        } catch (io: Exception) {
            Log.e("ErrorLogger", "cannot write the log", io)
        }
    }
}
