/*
 * Writes timestamped lines both to Logcat and to the file from Storage.logFile, and rolls that
 * file over to a single .old.log sibling once it passes about 1 MB. tail reads the last lines back
 * for display, and clear empties the current file.
 */
package com.garlatix.pos

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLog {
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized log.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    @Synchronized
    fun log(ctx: Context, msg: String) {
        val line = "[${fmt.format(Date())}] $msg"
        Log.i("GarlatixLog", line)
        try {
            val f = Storage.logFile(ctx.applicationContext)
            // Simple rollover at ~1 MB keeps the file bounded.
            if (f.exists() && f.length() > 1_000_000L) {
                // Only one previous generation is kept, so the earlier .old.log is discarded at
                // each rollover.
                val old = File(f.parentFile, "garlatix-print.old.log")
                old.delete()
                f.renameTo(old)
            }
            f.appendText(line + "\n")
        } catch (e: Exception) {
            Log.e("GarlatixLog", "log write failed", e)
        }
    }

    /**
     * Reads the whole file and keeps the last lines. Any read error is returned as text instead of
     * being thrown.
     */
    fun tail(ctx: Context, lines: Int = 300): String = try {
        val f = Storage.logFile(ctx.applicationContext)
        if (!f.exists()) "(log is empty)"
        else f.readLines().takeLast(lines).joinToString("\n")
    } catch (e: Exception) {
        "Cannot read log: ${e.message}"
    }

    fun clear(ctx: Context) {
        try { Storage.logFile(ctx.applicationContext).writeText("") } catch (_: Exception) {}
    }
}
