package com.garlatix.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.view.View
import com.garlatix.pos.stubs.ShadowBluetoothPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThermalPrintTest {
    /** Checks an ESC @, GS v 0 page of paperDots width whose left half is dark. */
    private fun assertBoxRaster(bytes: ByteArray, dots: Int) {
        val row = dots / 8
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, row.toByte(), 0), bytes.copyOf(8))
        val rows = (bytes[8].toInt() and 0xFF) + (bytes[9].toInt() and 0xFF) * 256
        assertEquals(dots / 2, rows) // the 2:1 page keeps its proportion
        val mid = 10 + rows / 2 * row
        assertEquals(0xFF.toByte(), bytes[mid + 2])
        assertEquals(0.toByte(), bytes[mid + row - 2])
    }

    @Test
    fun networkPrinterGetsRasterAndFileIsArchived() {
        val received = loopbackPrinter { printerPort ->
            prefs.apply { mode = Prefs.MODE_NETWORK; ip = "127.0.0.1"; port = printerPort; paperDots = 576 }
            launch().get().download("garlatix-invoice-41.pdf", boxPdf())
            waitFor("archive") { printed("garlatix-invoice-41.pdf").exists() }
        }
        assertBoxRaster(received, 576)
        assertFalse(incoming("garlatix-invoice-41.pdf").exists())
        assertTrue(log().contains("PRINT_SUBMITTED: garlatix-invoice-41.pdf"))
        assertTrue(log().contains("SUCCESS [ARCHIVED_REPLACED]: garlatix-invoice-41.pdf"))
    }

    @Test
    fun bluetoothPrinterGetsTheTestPageAndRaster() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val address = "00:11:22:33:44:55"
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rbBluetooth).performClick()
        settings.findViewById<View>(R.id.rb58).performClick()
        settings.findViewById<View>(R.id.btnTest).performClick()
        waitFor("test toast") { ShadowToast.getTextOfLatestToast() == "Test sent to printer" }
        val testPage = ShadowBluetoothPrinter.received(address)
        assertTrue(String(testPage, Charsets.US_ASCII).contains("Korvani Store test print"))
        assertEquals(address, prefs.btAddress)

        launch().get().download("garlatix-invoice-43.pdf", boxPdf())
        waitFor("archive") { printed("garlatix-invoice-43.pdf").exists() }
        val all = ShadowBluetoothPrinter.received(address)
        assertBoxRaster(all.copyOfRange(testPage.size, all.size), 384)
    }

    @Test
    fun unreachablePrinterGivesUpAfterFiveAttempts() {
        prefs.apply { mode = Prefs.MODE_NETWORK; ip = "127.0.0.1"; port = closedPort() }
        val act = launch().get()
        act.download("garlatix-invoice-42.pdf", boxPdf())
        waitFor("give up") { log().contains("GAVE_UP") }
        assertEquals(5, Regex("PRINT_COMMAND_FAILED").findAll(log()).count())
        assertTrue(incoming("garlatix-invoice-42.pdf").exists())
    }
}
