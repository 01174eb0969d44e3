package com.garlatix.pos

import android.os.Looper
import com.garlatix.pos.stubs.ShadowPrintService
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SystemPrintTest {
    private val jobs = ShadowPrintService.jobs
    @Before
    fun forgetEarlierJobs() = jobs.clear()

    private fun pollJob() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun printServiceGetsThePdfAndTheFileIsArchived() {
        val act = launch().get()
        val pdf = boxPdf()
        act.download("pagooledirectprint-7.pdf", pdf)
        waitFor("print job") { jobs.size == 1 }
        assertTrue(jobs[0].isQueued)
        assertArrayEquals(pdf, ShadowPrintService.spoolFile("pagooledirectprint-7.pdf").readBytes())
        pollJob()
        assertTrue(printed("garlatix-7.pdf").exists())
        assertFalse(incoming("pagooledirectprint-7.pdf").exists())
        assertTrue(log().contains("PRINT_SUBMITTED: pagooledirectprint-7.pdf"))
        assertTrue(log().contains("SUCCESS [ARCHIVED_REPLACED]: pagooledirectprint-7.pdf"))

        act.download("pagooledirectprint-7.pdf", pdf)
        waitFor("second job") { jobs.size == 2 }
        pollJob()
        assertTrue(log().contains("REPLACE [OLD_ARCHIVE_FOUND]: garlatix-7.pdf"))
    }

    @Test
    fun failedJobLeavesTheFilePending() {
        val act = launch().get()
        ReflectionHelpers.getField<PrintCoordinator>(act, "coordinator").submit(incoming("pagooledirectprint-8.pdf"))
        waitFor("print job") { jobs.size == 1 }
        pollJob()
        assertTrue(jobs[0].isFailed)
        assertTrue(log().contains("ERROR [PRINT_JOB_FAILED]: pagooledirectprint-8.pdf"))
    }

    @Test
    fun currentPageGoesToThePrintServiceFromMenuAndPage() {
        val controller = launch()
        val act = controller.get()
        act.menu(2)
        act.bridge.printPage()
        waitFor("page jobs") { jobs.size == 2 }
        assertEquals(listOf("Korvani page", "Korvani page"), jobs.map { it.info.label })
        assertFalse(act.isFinishing)
        controller.pause().resume()
    }
}
