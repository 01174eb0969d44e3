package com.garlatix.pos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.widget.ScrollView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private fun MainActivity.shadowWeb() = shadowOf(web)
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun MainActivity.nextView() = shadowOf(this).nextStartedActivity

    @Test
    fun startLoadsTheSiteAndLogsStartedAndPending() {
        assertEquals(Config.DEFAULT_URL, launch().get().shadowWeb().lastLoadedUrl)
        assertTrue(log().contains("STARTED: Korvani Store ; site ${Config.DEFAULT_URL}"))
        assertFalse(log().contains("PENDING"))

        prefs.siteUrl = "https://shop.korvani.test/"
        incoming("garlatix-invoice-1.pdf").writeText("%PDF-")
        assertEquals("https://shop.korvani.test/", launch().get().shadowWeb().lastLoadedUrl)
        assertTrue(log().contains("PENDING: 1 file(s) waiting."))
    }

    @Test
    fun siteAndTrustedHostsStayOthersOpenOutside() {
        prefs.siteUrl = "https://shop.korvani.test/"
        val act = launch().get()
        val client = act.shadowWeb().webViewClient
        assertFalse(client.shouldOverrideUrlLoading(act.web, request("https://shop.korvani.test/cart")))
        assertFalse(client.shouldOverrideUrlLoading(act.web, request("https://pay.vendor.example/x")))
        for (url in listOf("https://elsewhere.test/", "mailto:shop@korvani.test")) {
            assertTrue(client.shouldOverrideUrlLoading(act.web, request(url)))
            assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), act.nextView().toUri(0))
        }
    }

    @Test
    fun mainFrameErrorShowsTheOfflinePageAndPullRefreshes() {
        val act = launch().get()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = act.shadowWeb().webViewClient
        client.onReceivedError(act.web, request("https://shop.korvani.test/frame", mainFrame = false), error)
        assertNull(act.shadowWeb().lastLoadDataWithBaseURL)
        client.onReceivedError(act.web, request("https://shop.korvani.test/it's"), error)
        val page = act.shadowWeb().lastLoadDataWithBaseURL
        assertEquals("https://shop.korvani.test/it's", page.baseUrl)
        assertTrue(page.data.contains("<title>Korvani offline</title>"))
        val logo = app.resources.openRawResource(R.raw.garlatix_logo).use { it.readBytes() }
        assertTrue(page.data.contains("<img src='data:image/png;base64," + Base64.encodeToString(logo, Base64.NO_WRAP) + "'"))
        assertTrue(page.data.contains("onclick='location.href=\"https:\\/\\/shop.korvani.test\\/it\\u0027s\"'>Retry</button>"))

        val swipe = ReflectionHelpers.getField<SwipeRefreshLayout>(act, "swipe")
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(1, act.shadowWeb().reloadInvocations)
        assertFalse(swipe.canChildScrollUp())
        act.bridge.setInnerScrolled(true)
        assertTrue(swipe.canChildScrollUp())
        act.bridge.setInnerScrolled(false)
        act.web.scrollTo(0, 40)
        assertTrue(swipe.canChildScrollUp())
    }

    @Test
    fun printFilesLandInIncomingByHttpDataAndBlob() {
        val pdf = boxPdf()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/invoice") { ex ->
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"garlatix-invoice-5.pdf\"")
            ex.responseHeaders.add("Content-Type", "application/pdf")
            ex.sendResponseHeaders(200, pdf.size.toLong())
            ex.responseBody.use { it.write(pdf) }
        }
        server.start()
        val act = launch().get()
        try {
            act.shadowWeb().downloadListener.onDownloadStart(
                "http://127.0.0.1:${server.address.port}/invoice", "UA", null, "application/pdf", pdf.size.toLong())
            waitFor("http download") { log().contains("FOUND: garlatix-invoice-5.pdf") }
        } finally {
            server.stop(0)
        }
        act.shadowWeb().downloadListener.onDownloadStart(
            "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "UA", null, "application/pdf", 0)
        act.shadowWeb().lastEvaluatedJavascriptCallback.onReceiveValue("\"garlatix-invoice-6.pdf\"")
        act.download("garlatix-invoice-7.pdf", pdf)
        waitFor("data and blob downloads") { log().contains("FOUND: garlatix-invoice-6.pdf") && log().contains("FOUND: garlatix-invoice-7.pdf") }
        for (n in 5..7) assertArrayEquals(pdf, incoming("garlatix-invoice-$n.pdf").readBytes())
        act.shadowWeb().downloadListener.onDownloadStart("data:application/pdf,%25PDF-1 a+b %D0%96", "UA", null, "application/pdf", 0)
        act.shadowWeb().lastEvaluatedJavascriptCallback.onReceiveValue("\"garlatix-invoice-10.pdf\"")
        waitFor("percent-encoded data download") { log().contains("FOUND: garlatix-invoice-10.pdf") }
        assertArrayEquals("%PDF-1 a+b \u0416".toByteArray(), incoming("garlatix-invoice-10.pdf").readBytes())

        act.download("garlatix-invoice-8.pdf", ByteArray(0))
        act.download("garlatix-invoice-9.pdf", "<html>login</html>".toByteArray())
        waitFor("refusals") { log().contains("WAITING [EMPTY_PDF]: garlatix-invoice-8.pdf") && log().contains("ERROR [PDF_READ_FAILED]: Cannot open garlatix-invoice-9.pdf") }
        assertFalse(incoming("garlatix-invoice-9.pdf").exists())
    }

    @Test
    fun otherFilesGoToDownloads() {
        launch().get().download("price-list.csv", "a,b".toByteArray(), "text/csv")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: price-list.csv" }
        assertTrue(log().contains("IGNORED [NOT_A_PRINT_FILE]: price-list.csv"))
    }

    @Test
    fun fiveQuickCornerTapsOrTheMenuKeyOpenTheAdminMenu() {
        val act = launch().get()
        fun tap() = act.web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
            act.web.width - 5f, act.web.height - 5f, 0))
        repeat(4) { tap() }
        assertNull(dialog())
        SystemClock.sleep(2000)
        repeat(4) { tap(); SystemClock.sleep(1600) }
        tap()
        assertNull(dialog())
        repeat(4) { tap() }
        assertEquals("Korvani Store", shadowOf(dialog()).title)
        assertEquals(listOf("Reload page", "Retry pending prints", "Print current page", "View print log", "Settings",
            "Diagnose sharing"), shadowOf(dialog()).items.map { it.toString() })

        act.menu(0)
        assertEquals(1, act.shadowWeb().reloadInvocations)
        act.menu(4)
        assertEquals(SettingsActivity::class.java.name, act.nextView().component!!.className)
    }

    @Test
    fun retryResubmitsEveryPendingPrintFile() {
        val act = launch().get()
        act.menu(1)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "No pending files" }
        incoming("garlatix-invoice-2.pdf").writeText("%PDF-")
        incoming("pagoole-return-2026-3.pdf").writeText("%PDF-")
        incoming("notes.txt").writeText("x")
        act.menu(1)
        assertTrue(log().contains("RETRY: 2 pending file(s)"))
        assertTrue(log().contains("FOUND: garlatix-invoice-2.pdf") && log().contains("FOUND: pagoole-return-2026-3.pdf"))
    }

    @Test
    fun printLogShowsClearsAndRollsOver() {
        val act = launch().get()
        act.menu(3)
        val text = ((shadowOf(dialog()).view as ScrollView).getChildAt(0) as TextView).text.toString()
        assertEquals(AppLog.tail(act), text)
        assertTrue(text.contains("STARTED"))
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("", log())

        Storage.logFile(app).writeText("x".repeat(1_000_001))
        AppLog.log(app, "AFTER ROLLOVER")
        assertTrue(File(Storage.base(app), "garlatix-print.old.log").length() > 1_000_000L)
        assertTrue(log().endsWith("AFTER ROLLOVER") && Storage.logFile(app).length() < 100)
    }

    @Test
    fun returningFromSettingsLoadsAChangedUrlOnly() {
        val controller = launch()
        val act = controller.get()
        act.web.loadUrl("https://store.vendor.example/cart")
        controller.pause().resume()
        assertEquals("https://store.vendor.example/cart", act.shadowWeb().lastLoadedUrl)
        prefs.siteUrl = "https://shop.korvani.test/"
        controller.pause().resume()
        assertEquals("https://shop.korvani.test/", act.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun shareClipboardAndDiagnostics() {
        val act = launch().get()
        act.bridge.share("Order 7", "Your order", "https://store.vendor.example/o/7")
        fun shared() = act.nextView().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        shared().let {
            assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Order 7", "Your order\nhttps://store.vendor.example/o/7"),
                listOf(it.action, it.type, it.getStringExtra(Intent.EXTRA_SUBJECT), it.getStringExtra(Intent.EXTRA_TEXT)))
        }

        act.bridge.copyText("INV-7")
        assertEquals("INV-7", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("INV-7", act.bridge.pasteText())
        act.shadowWeb().webViewClient.onPageStarted(act.web, "https://elsewhere.test/", null)
        act.bridge.copyText("FOREIGN")
        assertEquals("", act.bridge.pasteText())
        assertEquals("INV-7", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        act.menu(5)
        act.shadowWeb().lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"hooked\\\":true}\"")
        val message = shadowOf(dialog()).message.toString()
        assertTrue(message.startsWith("App build: 1.2-share-diag\n\nPage says:\n{\"hooked\":true}"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Korvani share test\n${Config.DEFAULT_URL}", shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fileChooserHandsThePickBackToThePage() {
        val act = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = mutableListOf<Array<Uri>?>()
        val chrome = act.shadowWeb().webChromeClient
        val image = Uri.parse("content://media/external/images/7")
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(chrome.onShowFileChooser(act.web, ValueCallback { picked.add(it) }, params))
            val started = shadowOf(act).nextStartedActivityForResult
            assertEquals(params.createIntent().toUri(0), started.intent.toUri(0))
            shadowOf(act).receiveResult(started.intent, result, Intent().setData(image))
        }
        assertArrayEquals(arrayOf(image), picked[0])
        assertNull(picked[1])
    }

    @Test
    fun cameraIsGrantedToTrustedOriginsOnly() {
        class Ask(origin: String) : PermissionRequest() {
            private val uri = Uri.parse(origin)
            var answer = "none"
            override fun getOrigin() = uri
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "granted" }
            override fun deny() { answer = "denied" }
        }
        val act = launch().get()
        val chrome = act.shadowWeb().webChromeClient
        val trusted = Ask("https://store.vendor.example/")
        chrome.onPermissionRequest(trusted)
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        act.onRequestPermissionsResult(shadowOf(act).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", trusted.answer)
        val untrusted = Ask("https://elsewhere.test/")
        chrome.onPermissionRequest(untrusted)
        assertEquals("denied", untrusted.answer)
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        val act = launch().get()
        act.shadowWeb().setCanGoBack(true)
        act.onBackPressed()
        assertEquals(1, act.shadowWeb().goBackInvocations)
        assertFalse(act.isFinishing)
        act.shadowWeb().setCanGoBack(false)
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }
}
