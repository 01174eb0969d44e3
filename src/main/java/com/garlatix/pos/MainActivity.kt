/*
 * Hosts the shop website in a full-screen WebView and connects it to the device. Every download
 * the page starts is routed by URL scheme (blob:, data: or HTTP) into onDownloaded. That method
 * either writes a checked PDF into the incoming folder and submits it to the print coordinator, or
 * saves the file to public Downloads. A script injected into each page records the file name given
 * to download anchors, reports whether the touched element is scrolled, and redirects share,
 * clipboard and print calls to the AndroidPrint bridge. Bridge methods run on a WebView background
 * thread, so they check pageUrl through trustedPage and post UI work with runOnUiThread. onCreate
 * builds the views and reads preferences before setupWebView and loadSite run, because the clients
 * and callbacks use those fields.
 */
package com.garlatix.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * The shell. A WebView shows the shop website; this activity adds:
 *  - download interception: PDFs that should print go to the print
 *    coordinator, other files are saved to public Downloads;
 *  - a pull-to-refresh gesture that yields to scrolled pages and elements;
 *  - a hidden admin menu (five taps in the bottom-right corner or the menu key).
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    /**
     * Its spinner is cleared in three places: on page finish, on a main-frame error, and by a 10 s
     * timer in refreshPage.
     */
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * A white overlay drawn above the content until the first page finishes or 15 s pass,
     * whichever comes first.
     */
    private lateinit var splash: View
    /**
     * Receives each PDF that has passed the header check and been written to the incoming folder;
     * the admin menu also asks it to retry pending files.
     */
    private lateinit var coordinator: PrintCoordinator
    /**
     * The site URL is read from it at each use rather than cached here, apart from the copy kept
     * in loadedUrl.
     */
    private lateinit var prefs: Prefs

    /**
     * The page's open file-chooser callback. It is set in onShowFileChooser and answered and
     * cleared in onActivityResult.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A camera request from the page, held while the system permission dialog is open;
     * onRequestPermissionsResult answers it and clears it.
     */
    private var pendingPermission: PermissionRequest? = null
    /**
     * URL of the last main-frame load that failed. The offline page uses it as base and history
     * URL, and refreshPage retries it.
     */
    private var errorUrl: String? = null
    /**
     * The site URL last passed to loadUrl by loadSite; onResume reloads only when the stored
     * setting differs from it.
     */
    private var loadedUrl: String? = null
    /**
     * Guards hideSplash so the fade runs once, whether the page-finish event or the 15 s timer
     * calls it first.
     */
    private var splashHidden = false

    companion object {
        private const val REQ_FILE = 1001
        private const val REQ_CAMERA = 1002
        private const val REQ_STORAGE = 1003
        /**
         * Title of the generated offline page. refreshPage compares webView.title with it to
         * choose between retrying errorUrl and a plain reload.
         */
        private const val ERROR_TITLE = "Korvani offline"

        /** Fixed build marker so logs prove which APK is actually installed. */
        private const val BUILD_TAG = "1.2-share-diag"

        /**
         * Page hooks, injected on page start, commit and finish (runs once per page):
         *  - remembers a download="" value when an anchor's .download is set,
         *    set via setAttribute, click()ed programmatically or clicked;
         *  - tells the shell whether the touched element is scrolled itself,
         *    so pull-to-refresh does not take over those gestures;
         *  - routes navigator.share, navigator.clipboard and window.print
         *    to the AndroidPrint bridge.
         */
        private const val HOOK_JS = """
(function(){
  if (window.__garlatixHooked) return;
  window.__garlatixHooked = true;
  window.__garlatixLastDownload = '';
  try {
    var d = Object.getOwnPropertyDescriptor(HTMLAnchorElement.prototype, 'download');
    if (d && d.set) {
      Object.defineProperty(HTMLAnchorElement.prototype, 'download', {
        get: d.get, configurable: true, enumerable: d.enumerable,
        set: function(v){ window.__garlatixLastDownload = v; d.set.call(this, v); }
      });
    }
  } catch(e) {}
  try {
    var sa = Element.prototype.setAttribute;
    Element.prototype.setAttribute = function(n, v){
      if (String(n).toLowerCase() === 'download' && this.tagName === 'A') window.__garlatixLastDownload = v;
      return sa.apply(this, arguments);
    };
  } catch(e) {}
  try {
    var oc = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function(){
      if (this.download) window.__garlatixLastDownload = this.download;
      return oc.apply(this, arguments);
    };
  } catch(e) {}
  document.addEventListener('click', function(e){
    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
    if (a) window.__garlatixLastDownload = a.getAttribute('download') || '';
  }, true);
  document.addEventListener('touchstart', function(e){
    var el = e.target, s = false;
    while (el && el.nodeType === 1) { if (el.scrollTop > 0) { s = true; break; } el = el.parentElement; }
    try { AndroidPrint.setInnerScrolled(s); } catch(x) {}
  }, {passive: true, capture: true});
  try {
    Object.defineProperty(navigator, 'share', {
      configurable: true, writable: true,
      value: function(d){
        d = d || {};
        AndroidPrint.share(d.title || '', d.text || '', d.url || '');
        return Promise.resolve();
      }
    });
    Object.defineProperty(navigator, 'canShare', { configurable: true, writable: true, value: function(){ return true; } });
  } catch(e) {}
  try {
    var __cb = {
      writeText: function(t){ AndroidPrint.copyText(String(t)); return Promise.resolve(); },
      readText: function(){ return Promise.resolve(AndroidPrint.pasteText()); }
    };
    Object.defineProperty(navigator, 'clipboard', { configurable: true, get: function(){ return __cb; } });
  } catch(e) {}
  window.print = function(){ AndroidPrint.printPage(); };
})();
"""
    }

    /**
     * The view tree is built before setupWebView because the page clients use swipe and splash.
     * loadSite comes last, so the clients, download listener and bridge are registered before the
     * first load starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        prefs = Prefs(this)
        coordinator = PrintCoordinator(this)

        // The WebView is the swipe layout's only child, which the layout uses as its scroll
        // target.
        webView = WebView(this)
        swipe = SwipeRefreshLayout(this).apply {
            addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The colour is an ARGB literal above Int range, so Kotlin types it as Long; toInt
            // maps it to the matching negative Int.
            setColorSchemeColors(0xFF0F766E.toInt())
            setOnRefreshListener { refreshPage() }
            // Pull-to-refresh only starts when neither the page nor the
            // touched inner element is scrolled down.
            setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 || innerScrolled }
        }
        // Added after swipe so it is drawn on top; as a clickable view it takes the touches until
        // it is hidden.
        splash = buildSplash()
        val root = FrameLayout(this).apply {
            addView(swipe, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(splash, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setBackgroundColor(Color.WHITE)
            // Pad the content by the system bars, display cutout and keyboard
            // insets, so it starts below the status bar and ends above the
            // navigation bar.
            setOnApplyWindowInsetsListener { v, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 and later use the typed insets API. Including ime() adds the
                    // keyboard height to the bottom padding, so fields near the bottom stay above
                    // the keyboard.
                    @Suppress("NewApi")
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or
                            WindowInsets.Type.displayCutout() or
                            WindowInsets.Type.ime()
                    )
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    // Older versions read the combined system-window insets.
                    @Suppress("DEPRECATION")
                    v.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                    )
                }
                // The insets are returned unconsumed, so the framework can still pass them on to
                // child views.
                insets
            }
        }
        setContentView(root)
        // Asks for an insets pass now so the padding is applied to the freshly set content.
        root.requestApplyInsets()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, back gestures arrive through this callback; older versions
            // reach handleBack through onBackPressed.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBack() }
        }

        // hideSplash ignores repeat calls, so this timer and onPageFinished can both fire.
        splash.postDelayed({ hideSplash() }, 15000) // never trap the cashier in the splash
        setupWebView()
        setupSecretGesture()

        // Android 9 and below: writing to public Downloads needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // This request code has no handler below. If the permission is denied, the later file
            // write in saveToDownloads throws, and onDownloaded logs SAVE_FAILED.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
        }

        AppLog.log(this, "STARTED: Korvani Store ; site ${prefs.siteUrl} ; print mode ${prefs.mode} ; build $BUILD_TAG")
        // Counts files still in the incoming folder that the print rules accept. listFiles returns
        // null when the folder cannot be listed, and that case counts as zero.
        val pending = Storage.incoming(this).listFiles()?.count { PrintRules.shouldPrint(it.name) } ?: 0
        if (pending > 0) AppLog.log(this, "PENDING: $pending file(s) waiting. Menu > Retry pending prints.")

        loadSite()
    }

    /**
     * loadedUrl is recorded before loading so onResume can detect a later change to the site
     * setting.
     */
    private fun loadSite() {
        loadedUrl = prefs.siteUrl
        webView.loadUrl(prefs.siteUrl)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // A change made in Settings takes effect as soon as the cashier
        // returns to the shop page — no manual reload needed.
        if (loadedUrl != null && prefs.siteUrl != loadedUrl) loadSite()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Steps back through the WebView history first and closes the activity only when there is
     * nothing to go back to; both back paths use it.
     */
    private fun handleBack() { if (webView.canGoBack()) webView.goBack() else finish() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = handleBack()

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Remote inspection of page content is turned on only for debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start camera or audio playback without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            // The page is laid out at its own viewport width and zoomed out to fit the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting, so this call needs the instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // AndroidPrint is the name that HOOK_JS and the blob-fetch script call.
        webView.addJavascriptInterface(Bridge(), "AndroidPrint")

        // The transport is chosen by scheme. A blob: URL exists only inside the page, so the page
        // itself must read it; a data: URL carries its own bytes; anything else is fetched again
        // over HTTP.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            when {
                url.startsWith("blob:") -> fetchBlob(url, mimeType)
                url.startsWith("data:") -> saveDataUrl(url)
                else -> downloadHttp(url, userAgent, contentDisposition, mimeType)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Trusted http(s) hosts stay in the WebView, while other web hosts and schemes such as
            // mailto: go to an external app. Returning false lets the WebView load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return when (uri.scheme?.lowercase()) {
                    "http", "https" -> if (isTrusted(uri)) false else { openExternal(uri); true }
                    "blob", "data", "about", "javascript" -> false
                    else -> { openExternal(uri); true } // mailto:, tel:, intent:
                }
            }
            // pageUrl is set here, before the page's scripts run, and trustedPage checks it for
            // each bridge call.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageUrl = url
                // The same script is injected at start, commit and finish. The __garlatixHooked
                // flag makes it install only once per document, whichever injection reaches the
                // new document first.
                view.evaluateJavascript(HOOK_JS, null)
            }
            override fun onPageCommitVisible(view: WebView, url: String?) {
                view.evaluateJavascript(HOOK_JS, null)
            }
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(HOOK_JS, null)
                // A finished load ends any pull-to-refresh spinner and hides the splash.
                swipe.isRefreshing = false
                hideSplash()
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources are ignored; only a failed main document is replaced by the
                // offline page.
                if (!request.isForMainFrame) return
                errorUrl = request.url.toString()
                swipe.isRefreshing = false
                view.loadDataWithBaseURL(
                    errorUrl, "<html><head><title>$ERROR_TITLE</title><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
                        "<body style='font-family:sans-serif;text-align:center;padding:40px'>" +
                        "<img src='$logoDataUri' style='width:60%;max-width:320px;margin-bottom:24px'>" +
                        "<h2>Cannot reach the shop</h2>" +
                        "<p>Check Wi-Fi / mobile data.<br>Pull down or tap Retry.</p>" +
                        // An apostrophe in the URL must not end the single-quoted attribute.
                        "<button style='font-size:20px;padding:12px 28px' onclick='location.href=${JSONObject.quote(errorUrl).replace("'", "\\u0027")}'>Retry</button>" +
                        "</body></html>", "text/html", "utf-8", errorUrl
                )
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // An earlier chooser callback is answered with null before the new one is kept, so the
            // page's earlier request is released. If no activity handles the intent, the callback
            // is dropped and false tells the WebView that nothing was shown.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                return try { startActivityForResult(fileChooserParams.createIntent(), REQ_FILE); true }
                catch (e: Exception) { fileCallback = null; false }
            }
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only a trusted origin asking for video capture is considered. It is granted the
                // camera alone, even if it asked for more resources; every other request is
                // denied.
                runOnUiThread {
                    if (isTrusted(request.origin) &&
                        request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // If the app already holds the camera permission, the page is granted at
                        // once. Otherwise the request waits in pendingPermission until the system
                        // dialog returns.
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        else { pendingPermission = request
                            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA) }
                    } else request.deny()
                }
            }
        }
    }

    /** The main frame's page, set as it starts: the bridge serves trusted pages only. */
    @Volatile private var pageUrl: String? = null
    private fun trustedPage() = pageUrl?.let { isTrusted(Uri.parse(it)) } == true

    /**
     * A host is trusted if it equals the current site host (case-insensitive), or equals or is a
     * subdomain of a configured suffix. With suffix example.com, both pay.example.com and
     * example.com match, but myexample.com does not, because of the leading dot. A URI without a
     * host is never trusted.
     */
    private fun isTrusted(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val siteHost = Uri.parse(prefs.siteUrl).host?.lowercase()
        if (host == siteHost) return true
        return Config.TRUSTED_SUFFIXES.any { host == it || host.endsWith(".$it") }
    }

    /**
     * If no app can handle the URI, the failure is shown in a toast.
     */
    private fun openExternal(uri: Uri) {
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) { toast("Cannot open: $uri") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseResult turns a cancelled result into null, which the page reads as no selection.
        // The callback is then cleared so it is never answered twice.
        if (requestCode == REQ_FILE) {
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera request code is handled here. An empty result array counts as a denial,
        // and the held request is cleared either way.
        if (requestCode == REQ_CAMERA) { pendingPermission?.let {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                it.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else it.deny() }
            pendingPermission = null }
    }

    // ---- Download interception -------------------------------------------------

    private fun fetchBlob(url: String, mime: String?) {
        // The page fetches the blob, converts it to a data URL with FileReader, and sends the text
        // after the first comma, which is the base64 part, to saveBase64. It takes and clears the
        // remembered download name first, so a later download cannot reuse it. The blob's own type
        // wins over the listener's mime.
        val js = """
            (function(){
              var name = window.__garlatixLastDownload || '';
              window.__garlatixLastDownload = '';
              var xhr = new XMLHttpRequest();
              xhr.open('GET', ${JSONObject.quote(url)}, true);
              xhr.responseType = 'blob';
              xhr.onload = function(){
                var fr = new FileReader();
                fr.onloadend = function(){
                  var r = fr.result || '';
                  AndroidPrint.saveBase64(r.substring(r.indexOf(',') + 1), (xhr.response && xhr.response.type) || ${JSONObject.quote(mime ?: "")}, name);
                };
                fr.readAsDataURL(xhr.response);
              };
              xhr.onerror = function(){ AndroidPrint.log('Blob fetch failed'); };
              xhr.send();
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun saveDataUrl(url: String) {
        // The remembered name is read and cleared first. evaluateJavascript returns it
        // JSON-encoded, such as "report.pdf" with quotes, so JSONTokener unwraps it; a null or
        // non-string result gives an empty name.
        webView.evaluateJavascript("(function(){var n=window.__garlatixLastDownload||'';window.__garlatixLastDownload='';return n;})()") { result ->
            val name = try {
                (org.json.JSONTokener(result ?: "\"\"").nextValue() as? String) ?: ""
            } catch (e: Exception) { "" }
            // The evaluateJavascript callback runs on the UI thread, so decoding and file writing
            // move to a new thread.
            Thread {
                try {
                    // The URL is split at its first comma into a header and a body. For
                    // data:text/plain;charset=utf-8,a%20b the mime is text/plain and the body is
                    // a%20b.
                    val header = url.substringBefore(',')
                    val body = url.substringAfter(',')
                    val mime = header.removePrefix("data:").substringBefore(';')
                    // Without ;base64 the body's bytes are read as ISO-8859-1 characters so each
                    // byte survives. '+' becomes %2B so the decoder keeps it, and each %XX is
                    // decoded back to one byte. For example, a+b%C3%A9 yields the bytes 61 2B 62
                    // C3 A9.
                    val bytes = if (header.contains(";base64"))
                        Base64.decode(body, Base64.DEFAULT)
                    // Percent escapes are bytes and '+' stays '+'; other characters are UTF-8.
                    else java.net.URLDecoder.decode(String(body.toByteArray(), Charsets.ISO_8859_1).replace("+", "%2B"), "ISO-8859-1")
                        .toByteArray(Charsets.ISO_8859_1)
                    onDownloaded(name, mime, bytes)
                } catch (e: Exception) { AppLog.log(applicationContext, "ERROR [DATA_URL_FAILED]: ${e.message}") }
            }.start()
        }
    }

    /**
     * The URL is fetched again on a background thread, sending the WebView's cookies and user
     * agent so a file behind a login downloads as it would in the page.
     */
    private fun downloadHttp(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        Thread {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Timeouts are 15 s to connect and 30 s per read. HttpURLConnection follows
                    // redirects only within the same protocol.
                    instanceFollowRedirects = true
                    connectTimeout = 15000; readTimeout = 30000
                }
                CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
                if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
                // Any status outside 200..299 disconnects and throws, and the catch below logs the
                // error and shows a toast.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}").also { conn.disconnect() }
                // The server's Content-Disposition wins over the one the WebView reported, and its
                // content type wins over the listener's mime. Parameters are cut at ';', so
                // application/pdf; charset=binary becomes application/pdf.
                val cd = conn.getHeaderField("Content-Disposition") ?: contentDisposition
                val type = conn.contentType ?: mimeType ?: ""
                val name = URLUtil.guessFileName(url, cd, type.substringBefore(';'))
                // The whole body is held in memory; the finally block disconnects even when
                // reading fails.
                val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
                onDownloaded(name, type.substringBefore(';'), bytes)
            } catch (e: Exception) {
                AppLog.log(applicationContext, "ERROR [DOWNLOAD_FAILED]: $url ; ${e.message}")
                toast("Download failed: ${e.message}")
            }
        }.start()
    }

    /** Downloaded files are queued for printing or saved to public Downloads. */
    private fun onDownloaded(rawName: String, mime: String, data: ByteArray) {
        // All three download paths call this from background threads, which is why feedback goes
        // through AppLog and toast. PrintRules decides from the name alone whether a file prints,
        // so the name is sanitized before that check.
        var name = PrintRules.sanitize(rawName)
        if (rawName.isBlank()) {
            // No file name from the page: use the sanitized fallback, with .pdf for PDFs.
            AppLog.log(this, "WARNING [NO_FILENAME]: the page gave no file name for a '$mime' download; used $name")
            // For example, a blank name with mime application/pdf gets .pdf appended, unless the
            // sanitized fallback already ends with it.
            if (mime.contains("pdf") && !name.lowercase().endsWith(".pdf")) name += ".pdf"
        }
        // Zero-byte files are dropped before either branch, so none reaches the print folder or
        // Downloads.
        if (data.isEmpty()) {
            AppLog.log(this, "WAITING [EMPTY_PDF]: $name is empty; ignored.")
            return
        }
        if (PrintRules.shouldPrint(name)) {
            // Searches at most the first 1024 bytes for the PDF marker; a 300-byte file is checked
            // whole. ISO-8859-1 maps each byte to one character, so the search matches the bytes
            // exactly.
            val head = String(data, 0, minOf(data.size, 1024), Charsets.ISO_8859_1)
            if (!head.contains("%PDF-")) {
                AppLog.log(this, "ERROR [PDF_READ_FAILED]: Cannot open $name (not a valid PDF).")
                return
            }
            // Files left in the incoming folder are the ones onCreate counts as pending and the
            // menu's retry item resubmits.
            val dest = java.io.File(Storage.incoming(this), name)
            dest.writeBytes(data)
            coordinator.submit(dest)
        } else {
            try {
                // Any file the print rules reject goes to Downloads. A failure is logged and shown
                // in a toast instead of being thrown to the worker thread.
                saveToDownloads(name, mime, data)
                AppLog.log(this, "IGNORED [NOT_A_PRINT_FILE]: $name saved to Downloads folder.")
                toast("Saved to Downloads: $name")
            } catch (e: Exception) {
                AppLog.log(this, "ERROR [SAVE_FAILED]: $name ; ${e.message}")
                toast("Cannot save $name: ${e.message}")
            }
        }
    }

    /**
     * On Android 10 and later the row is inserted with IS_PENDING set to 1, the bytes are written,
     * and then IS_PENDING is set to 0 to publish the file. Other apps therefore do not see it
     * half-written.
     */
    private fun saveToDownloads(name: String, mime: String, data: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                // A blank type falls back to generic binary.
                put(MediaStore.Downloads.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore insert failed")
            contentResolver.openOutputStream(uri)?.use { it.write(data) }
                ?: throw IOException("Cannot open output")
            values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
        } else {
            // On Android 9 and below the file is written directly into the public folder, which
            // needs the storage permission requested in onCreate.
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            java.io.File(dir, name).writeBytes(data)
        }
    }

    // ---- Small helpers ----------------------------------------------------------

    private fun doShare(title: String?, text: String?, url: String?) {
        try {
            // Append the URL unless the text already contains it.
            val t = text ?: ""
            val u = url ?: ""
            val body = if (u.isNotBlank() && !t.contains(u)) "$t\n$u".trim() else t.ifBlank { u }
            AppLog.log(this, "SHARE: called ; title=${title ?: ""} ; chars=${body.length}")
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title ?: "")
                putExtra(Intent.EXTRA_TEXT, body)
            }
            // The chooser makes the user pick the target app each time.
            startActivity(Intent.createChooser(send, title ?: "Share"))
        } catch (e: Exception) {
            AppLog.log(this, "ERROR [SHARE_FAILED]: ${e.message}")
            toast("Cannot share: ${e.message}")
        }
    }

    /** Menu > "Diagnose sharing": shows what the page sees of the bridge and hooks. */
    private fun showShareDiagnostics() {
        // polyfilledShare looks for the bridge name in the source text of navigator.share, which
        // holds only when the hook replaced it.
        val js = "(function(){try{return JSON.stringify({" +
            "bridgeShare:typeof AndroidPrint.share," +
            "bridgeCopy:typeof AndroidPrint.copyText," +
            "polyfilledShare:String(navigator.share).indexOf('AndroidPrint')>=0," +
            "hooked:!!window.__garlatixHooked," +
            "page:location.href});}catch(e){return 'ERR '+e;}})()"
        // The script returns a JSON string, so the tokener removes the outer quoting and the JSON
        // text is shown. A non-string result shows as empty; a result that fails to parse is shown
        // raw. The website test calls navigator.share from the page and logs any rejection through
        // the bridge.
        webView.evaluateJavascript(js) { raw ->
            val info = try { (org.json.JSONTokener(raw ?: "\"\"").nextValue() as? String) ?: "" } catch (e: Exception) { raw ?: "" }
            AlertDialog.Builder(this)
                .setTitle("Share diagnostics")
                .setMessage(
                    "App build: $BUILD_TAG\n\nPage says:\n$info\n\n" +
                    "Expected: bridgeShare=function, polyfilledShare=true, hooked=true"
                )
                .setPositiveButton("Test native share") { _, _ ->
                    doShare("Test", "Korvani share test", prefs.siteUrl)
                }
                .setNeutralButton("Test via website") { _, _ ->
                    webView.evaluateJavascript(
                        "navigator.share({title:'Test',text:'Share test from page',url:location.href})" +
                        ".then(function(){},function(e){AndroidPrint.log('navigator.share error: '+e)})", null
                    )
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    private fun printWebPage() {
        // Prints what the WebView currently shows through the system print dialog, using default
        // attributes.
        val pm = getSystemService(PRINT_SERVICE) as android.print.PrintManager
        pm.print("Korvani page", webView.createPrintDocumentAdapter("Korvani page"),
            android.print.PrintAttributes.Builder().build())
    }

    private fun refreshPage() {
        // The offline page is recognised by its title: then the failed URL (or the site URL if
        // there is none) is retried; otherwise the page reloads. The 10 s timer stops the spinner
        // even if no finish or error event arrives.
        if (webView.title == ERROR_TITLE) webView.loadUrl(errorUrl ?: prefs.siteUrl) else webView.reload()
        swipe.postDelayed({ swipe.isRefreshing = false }, 10_000)
    }

    /**
     * The logo is 60% of the screen width, with the spinner 32 dp below it. Being clickable, the
     * overlay takes touches so the page underneath cannot be used while it shows.
     */
    private fun buildSplash(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(ImageView(this@MainActivity).apply {
            adjustViewBounds = true
            setImageBitmap(resources.openRawResource(R.raw.garlatix_logo).use { BitmapFactory.decodeStream(it) })
        }, LinearLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.6f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(ProgressBar(this@MainActivity),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = (32 * resources.displayMetrics.density).toInt() })
    }

    private fun hideSplash() {
        if (splashHidden) return
        splashHidden = true
        // Fades out over 250 ms, then is set to GONE so it stops taking touches.
        splash.animate().alpha(0f).setDuration(250).withEndAction { splash.visibility = View.GONE }.start()
    }

    /** Whether the element last touched on the page scrolls itself. */
    @Volatile private var innerScrolled = false

    // ---- Hidden admin access ----------------------------------------------------

    private var tapCount = 0
    /**
     * A tap more than 1.5 s after the previous one restarts the count.
     */
    private var lastTapTime = 0L

    /**
     * Five taps in the bottom-right 72 dp square, each within 1.5 s of the previous, open the
     * menu. At density 2.0 the square reaches 144 px in from the right and bottom edges. The
     * listener returns false, so the WebView still receives every touch.
     */
    private fun setupSecretGesture() {
        webView.setOnTouchListener { _, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_DOWN) {
                val zone = 72 * resources.displayMetrics.density
                if (ev.x > webView.width - zone && ev.y > webView.height - zone) {
                    val now = android.os.SystemClock.elapsedRealtime()
                    // elapsedRealtime does not jump when the wall clock is changed.
                    tapCount = if (now - lastTapTime < 1500) tapCount + 1 else 1
                    lastTapTime = now
                    if (tapCount >= 5) { tapCount = 0; showAdminMenu() }
                }
            }
            false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The menu key opens the same menu directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) { showAdminMenu(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The indexes in the when below must follow the order of items.
     */
    private fun showAdminMenu() {
        val items = arrayOf("Reload page", "Retry pending prints", "Print current page",
            "View print log", "Settings", "Diagnose sharing")
        AlertDialog.Builder(this)
            .setTitle("Korvani Store")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> webView.reload()
                    1 -> coordinator.retryPending()
                    2 -> printWebPage()
                    3 -> showLog()
                    4 -> startActivity(Intent(this, SettingsActivity::class.java))
                    5 -> showShareDiagnostics()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Shows the log tail in selectable monospace text. The scroll to the end is posted so it runs
     * after layout, when the content height is known.
     */
    private fun showLog() {
        val tv = TextView(this).apply {
            text = AppLog.tail(this@MainActivity)
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setPadding(24, 24, 24, 24)
            setTextIsSelectable(true)
        }
        val sv = ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this).setTitle("Print log")
            .setView(sv)
            .setPositiveButton("Close", null)
            .setNeutralButton("Clear") { _, _ -> AppLog.clear(this) }
            .show()
        sv.post { sv.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    /**
     * Posts to the UI thread, so the download and bridge threads can call it.
     */
    private fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    /** The logo as a data URI, for the offline error HTML.
     *  Encoded once, on first use (needs resources already attached). */
    private val logoDataUri: String by lazy {
        // NO_WRAP keeps the base64 on one line, as needed inside the img src attribute.
        val logo = resources.openRawResource(R.raw.garlatix_logo).use { it.readBytes() }
        "data:image/png;base64," + Base64.encodeToString(logo, Base64.NO_WRAP)
    }

    /**
     * Page scripts call these methods on a WebView background thread. saveBase64, share, copyText,
     * pasteText and printPage return early, or return empty, unless trustedPage() holds;
     * setInnerScrolled and log do not check.
     */
    inner class Bridge {
        /** Called when JS fetched a blob: URL. */
        @JavascriptInterface
        fun saveBase64(b64: String?, mime: String?, name: String?) {
            // Decoding and writing run on a new thread, so the bridge call returns at once.
            if (!trustedPage()) return
            Thread {
                try {
                    val bytes = Base64.decode(b64 ?: "", Base64.DEFAULT)
                    onDownloaded(name ?: "", mime ?: "", bytes)
                } catch (e: Exception) {
                    AppLog.log(applicationContext, "ERROR [BLOB_DECODE_FAILED]: ${e.message}")
                }
            }.start()
        }
        @JavascriptInterface
        fun setInnerScrolled(v: Boolean) { innerScrolled = v }

        /** Web Share API polyfill: the user picks the destination app. */
        @JavascriptInterface
        fun share(title: String?, text: String?, url: String?) {
            if (!trustedPage()) return
            runOnUiThread { doShare(title, text, url) }
        }

        /** Clipboard API override: real system clipboard for copy buttons. */
        @JavascriptInterface
        fun copyText(text: String?) {
            if (!trustedPage()) return
            runOnUiThread {
                try {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Korvani", text ?: ""))
                    AppLog.log(applicationContext, "CLIPBOARD: copied ${text?.length ?: 0} chars")
                } catch (e: Exception) {
                    AppLog.log(applicationContext, "ERROR [CLIPBOARD_COPY_FAILED]: ${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun pasteText(): String = if (!trustedPage()) "" else try {
            // Answers synchronously; the page's readText promise resolves with this string.
            // coerceToText also turns URI or intent clips into text, and any error gives an empty
            // string.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip
            if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(this@MainActivity).toString() else ""
        } catch (e: Exception) { "" }

        /** window.print() from the page: prints the current page through the system print service. */
        @JavascriptInterface
        fun printPage() {
            if (!trustedPage()) return
            runOnUiThread { printWebPage() }
        }

        /** JS logging hook: lets the page report fetch failures into the shell log. */
        @JavascriptInterface
        fun log(msg: String?) { AppLog.log(applicationContext, "WEB: $msg") }
    }
}
