/*
 * Prints downloaded files and archives them. submit skips names already in progress. Depending on
 * Prefs.mode, it then either opens the Android print dialog on the main thread or sends bytes to a
 * network or Bluetooth printer on a worker thread. After a successful submission the file is moved
 * into the printed folder under its archive name. Otherwise it stays in place, so retryPending can
 * resubmit every incoming file that PrintRules accepts. inFlight is shared by the UI and worker
 * threads, and each outcome removes the name so the file can be retried later.
 */
package com.garlatix.pos

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.widget.Toast
import java.io.File
import java.util.Collections

/**
 * Sends pending files to the configured printer and archives them into the
 * printed folder once the print was submitted.
 *
 * "Printed" means "the print command dispatched", never "paper is out".
 */
class PrintCoordinator(private val act: Activity) {

    /**
     * The getters read SharedPreferences on each access, so a mode change applies to the next
     * submission.
     */
    private val prefs = Prefs(act)
    private val main = Handler(Looper.getMainLooper())

    /** Names of files currently being printed (prevents duplicate submissions). */
    private val inFlight: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private fun log(msg: String) = AppLog.log(act, msg)
    /**
     * Toasts are posted to the main looper because printRaw calls this from a worker thread.
     */
    private fun toast(msg: String) = main.post {
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
    }

    /** Queues a file for printing unless it is already in progress. */
    fun submit(file: File) {
        // add returns false if the name is already present, so a repeat submit is dropped while
        // the first is running. The key is only the name, so same-named files in different folders
        // also collide.
        if (!inFlight.add(file.name)) {
            log("SKIP [ALREADY_IN_QUEUE]: ${file.name}")
            return
        }
        log("FOUND: ${file.name}")
        if (prefs.mode == Prefs.MODE_SYSTEM) {
            main.post { printSystem(file) }
        } else {
            Thread { printRaw(file) }.start()
        }
    }

    /** Retry every pending file currently in /incoming (menu action). */
    fun retryPending() {
        // A null listFiles result, for example from a missing folder, becomes an empty list and
        // shows the "No pending files" toast.
        val files = Storage.incoming(act).listFiles()
            ?.filter { it.isFile && PrintRules.shouldPrint(it.name) }.orEmpty()
        if (files.isEmpty()) {
            toast("No pending files")
            return
        }
        log("RETRY: ${files.size} pending file(s)")
        // submit skips names already in flight, so retrying during an active print does not
        // duplicate it.
        files.forEach { submit(it) }
    }

    // ---- raw printer path (network / Bluetooth) -------------------------

    private fun printRaw(file: File) {
        try {
            val target = if (prefs.mode == Prefs.MODE_NETWORK)
                "${prefs.ip}:${prefs.port}" else "Bluetooth ${prefs.btName}"
            var ok = false
            // Up to MAX_ATTEMPTS tries, with 3 s between failures and no pause after the last one.
            // Five failures add about 12 s of sleeping.
            for (attempt in 1..MAX_ATTEMPTS) {
                if (ok) break
                log("PRINTING: ${file.name} to $target (attempt $attempt/$MAX_ATTEMPTS)")
                val err = RawPrinter.printPdf(act, file, prefs)
                // A null result counts as success. Any other value is logged as the error and the
                // send is retried.
                if (err == null) {
                    ok = true
                } else {
                    log("ERROR [PRINT_COMMAND_FAILED]: ${file.name} ; $err ; will retry.")
                    if (attempt < MAX_ATTEMPTS) Thread.sleep(3000)
                }
            }
            if (ok) {
                log("PRINT_SUBMITTED: ${file.name} ; data sent to printer (physical output not verified).")
                toast("Printed: ${file.name}")
                archive(file)
            } else {
                log("GAVE_UP: ${file.name} stays in pending. Menu > Retry pending prints.")
                toast("Print failed: ${file.name} (see print log)")
            }
        } finally {
            // Frees the name even if printing throws, so the file can be submitted again.
            inFlight.remove(file.name)
        }
    }

    // ---- system path: Android built-in print service ------------------

    private fun printSystem(file: File) {
        try {
            val pm = act.getSystemService(Context.PRINT_SERVICE) as PrintManager
            log("PRINTING: ${file.name} via Android print dialog")
            // print returns at once while the dialog runs on its own, so the job state is polled
            // instead of read here.
            val job = pm.print(file.name, PdfPrintAdapter(file), null)
            // Poll the job state once a second until it settles.
            val poll = object : Runnable {
                var ticks = 0
                override fun run() {
                    when {
                        // A queued or started job already counts as submitted, in line with the
                        // class rule that printed means dispatched.
                        job.isCompleted || job.isStarted || job.isQueued -> {
                            log("PRINT_SUBMITTED: ${file.name} ; Android print service accepted the job (physical output not verified).")
                            archive(file)
                            inFlight.remove(file.name)
                        }
                        job.isCancelled -> {
                            log("CANCELLED [USER]: ${file.name} stays in pending. Menu > Retry pending prints.")
                            inFlight.remove(file.name)
                        }
                        job.isFailed -> {
                            log("ERROR [PRINT_JOB_FAILED]: ${file.name} stays in pending.")
                            toast("Print job failed: ${file.name}")
                            inFlight.remove(file.name)
                        }
                        // ticks counts polls one second apart. On the 601st poll without a settled
                        // state it gives up, after about 10 minutes, and leaves the file pending.
                        ++ticks > 600 -> { // ~10 min
                            log("ERROR [PRINT_TIMEOUT]: ${file.name} no answer from print dialog; stays in pending.")
                            inFlight.remove(file.name)
                        }
                        else -> main.postDelayed(this, 1000)
                    }
                }
            }
            main.postDelayed(poll, 1000)
        } catch (e: Exception) {
            log("ERROR [PRINT_COMMAND_FAILED]: ${file.name} ; ${e.message}")
            inFlight.remove(file.name)
        }
    }

    // ---- archive into the printed folder -------------------------------

    private fun archive(file: File) {
        try {
            val printed = Storage.printed(act)
            val dest = File(printed, PrintRules.archiveName(file.name))
            // The old archive is deleted first so the rename has no existing target.
            if (dest.exists()) {
                log("REPLACE [OLD_ARCHIVE_FOUND]: ${dest.name} already exists in printed folder; replacing.")
                dest.delete()
            }
            // If renameTo returns false, copying and then deleting the source completes the move.
            if (!file.renameTo(dest)) {
                file.copyTo(dest, overwrite = true)
                file.delete()
            }
            log("SUCCESS [ARCHIVED_REPLACED]: ${file.name} moved to printed folder.")
        } catch (e: Exception) {
            // A failure here can leave the printed source file in place, where a later retry would
            // print it again.
            log("ERROR [REPLACE_ARCHIVE_FAILED]: Printed but could not archive ${file.name} ; ${e.message}. WARNING: May print again.")
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 5
    }
}
