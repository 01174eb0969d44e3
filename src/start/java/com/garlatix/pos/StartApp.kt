package com.garlatix.pos

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The start: launches the app as Android does, through the launcher activity that the manifest
 * declares, under Robolectric (the Android host here), then prints what the shell did.
 * Run with `mvn -q test -Dtest=StartApp`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = ReflectionHelpers.getField<WebView>(activity, "webView")
        println("Launched ${launcher.name}; WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("Print log:\n" + AppLog.tail(activity))
    }
}
