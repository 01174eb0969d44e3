package com.garlatix.pos

import android.content.Context
import java.io.File

object Storage {
    /** App-specific external files folder, falling back to internal storage
     *  when external storage is unavailable. */
    fun base(ctx: Context): File {
        val root = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        // mkdirs runs on every call, so callers never create folders themselves.
        return File(root, "PosPrinterLog").apply { mkdirs() }
    }

    fun incoming(ctx: Context) = File(base(ctx), "incoming").apply { mkdirs() }
    fun printed(ctx: Context) = File(base(ctx), "printed").apply { mkdirs() }
    fun logFile(ctx: Context) = File(base(ctx), "pos-print.log")
}
