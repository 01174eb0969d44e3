package com.garlatix.pos

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsStoredValuesSavesEachFieldAndSectionsFollowTheMode() {
        prefs.apply { siteUrl = "https://a.vendor.example/"; mode = Prefs.MODE_NETWORK; ip = "127.0.0.1"; port = 9200; paperDots = 384 }
        val act = open()
        assertEquals("https://a.vendor.example/", act.findViewById<EditText>(R.id.etUrl).text.toString())
        assertEquals("127.0.0.1", act.findViewById<EditText>(R.id.etIp).text.toString())
        assertEquals("9200", act.findViewById<EditText>(R.id.etPort).text.toString())
        assertEquals(R.id.rbNetwork, act.findViewById<RadioGroup>(R.id.rgMode).checkedRadioButtonId)
        assertEquals(R.id.rb58, act.findViewById<RadioGroup>(R.id.rgPaper).checkedRadioButtonId)
        assertEquals(listOf(true, false, true), listOf(act.visible(R.id.secNetwork), act.visible(R.id.secBt), act.visible(R.id.secPaper)))
        act.click(R.id.rbBluetooth)
        assertEquals(listOf(false, true, true), listOf(act.visible(R.id.secNetwork), act.visible(R.id.secBt), act.visible(R.id.secPaper)))
        act.click(R.id.rbSystem)
        assertEquals(listOf(false, false, false), listOf(act.visible(R.id.secNetwork), act.visible(R.id.secBt), act.visible(R.id.secPaper)))

        act.click(R.id.rbNetwork)
        act.click(R.id.rb80)
        act.text(R.id.etIp, " 127.0.0.2 ")
        act.text(R.id.etPort, "9101")
        act.click(R.id.btnSave)
        assertEquals(listOf(Prefs.MODE_NETWORK, "127.0.0.2", 9101, 576), prefs.run { listOf(mode, ip, port, paperDots) })
        assertTrue(act.isFinishing)
    }

    @Test
    fun emptyUrlAndPortFallBackAndAUrlGetsAScheme() {
        val act = open()
        act.text(R.id.etUrl, "")
        act.text(R.id.etPort, "")
        act.click(R.id.btnSave)
        assertEquals(Config.DEFAULT_URL, prefs.siteUrl)
        assertEquals(9100, prefs.port)
        val again = open()
        again.text(R.id.etUrl, "shop.vendor.example/")
        again.click(R.id.btnSave)
        assertEquals("https://shop.vendor.example/", prefs.siteUrl)
    }

    @Test
    fun testPrintReachesTheNetworkPrinterOrSaysWhy() {
        val act = open()
        val received = String(loopbackPrinter { port ->
            act.click(R.id.rbNetwork)
            act.text(R.id.etIp, "127.0.0.1")
            act.text(R.id.etPort, port.toString())
            act.click(R.id.btnTest)
            waitFor("test toast") { ShadowToast.getTextOfLatestToast() == "Test sent to printer" }
        }, Charsets.US_ASCII)
        assertTrue(received.startsWith("\u001B@") && received.contains("Korvani Store test print"))
        act.text(R.id.etPort, closedPort().toString()) // nothing listens now
        act.click(R.id.btnTest)
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast().startsWith("Failed: ") }

        act.click(R.id.rbSystem)
        act.click(R.id.btnTest)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test print is only for thermal printer modes"))
    }
}
