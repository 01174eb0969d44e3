package com.garlatix.pos

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/** Test helpers: the app as the launcher starts it, and the host's clock and threads. */
internal val app get() = RuntimeEnvironment.getApplication()
internal val prefs get() = Prefs(app)

internal fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        .also { val web = it.get().web; shadowOf(web).webViewClient.onPageStarted(web, web.url, null) } // as the WebView starts the page

internal val MainActivity.web: WebView get() = ReflectionHelpers.getField(this, "webView")
internal val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("AndroidPrint") as MainActivity.Bridge

internal fun log() = AppLog.tail(app)

/** Opens the admin menu with the menu key and picks an item. */
internal fun MainActivity.menu(item: Int) {
    onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
}

/** A network printer on loopback: runs print with its port, then gives what it received. */
internal fun loopbackPrinter(print: (port: Int) -> Unit): ByteArray =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
        var received = ByteArray(0)
        val reader = thread { printer.accept().use { received = it.getInputStream().readBytes() } }
        print(printer.localPort)
        reader.join(5000)
        received
    }

/** A loopback port that nothing listens on. */
internal fun closedPort() = ServerSocket(0).use { it.localPort }

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until cond holds; worker threads post their results there. */
internal fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; log:\n${log()}" }
        idle()
        Thread.sleep(20)
    }
}

internal fun incoming(name: String) = File(Storage.incoming(app), name)
internal fun printed(name: String) = File(Storage.printed(app), name)

/** A one-page PDF, 200 x 100 points, whose left half is a black box. */
internal fun boxPdf(): ByteArray = PDDocument().use { doc ->
    val page = PDPage(PDRectangle(200f, 100f))
    doc.addPage(page)
    PDPageContentStream(doc, page).use { it.addRect(0f, 0f, 100f, 100f); it.fill() }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** The page's blob download, as the injected script hands it to the bridge. */
internal fun MainActivity.download(name: String, data: ByteArray, mime: String = "application/pdf") =
    bridge.saveBase64(Base64.encodeToString(data, Base64.NO_WRAP), mime, name)

internal fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
