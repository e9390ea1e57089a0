/*
 * Runs a single Robolectric test that drives the real launch path from end to end. It reports by
 * printing: either the first dialog that appears, or the activity and url that follow the splash
 * screen and the page the WebView then loads.
 */
package com.zalravo.hsm

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * The app's start under Robolectric, its host here (the README's start command; not in the normal
 * test run): launches Splash from the manifest's launcher intent, with the system property deeplink
 * as its data, grants what it asks for, and prints what the app then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("deeplink")?.let { launch.data = Uri.parse(it) }
        val splash = Robolectric.buildActivity(Splash::class.java, launch).setup().get()
        // Robolectric shows no system prompt, so the permissions Splash asked for are granted on
        // the shadow app and the result is delivered by hand. The zero-filled array means every
        // entry is PERMISSION_GRANTED, which is 0.
        shadowOf(splash).lastRequestedPermission?.let {
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            splash.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
        }
        // Runs the main looper for two seconds of fake time. Tasks and delayed messages posted
        // during startup, such as the Remote Config stub's activation, get to run in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null) {
            println("Dialog: ${shadowOf(dialog).message}")
            for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                // Only the buttons that are shown get printed, so a dialog without a negative
                // button prints just one.
                dialog.getButton(which).takeIf { it.isShown }?.let { println("Button: ${it.text}") }
            }
            return
        }
        val next = shadowOf(splash).nextStartedActivity
        println("Started: ${next?.component?.className}, url extra: ${next?.getStringExtra("url")}")
        if (next?.component?.className == MainActivity::class.java.name) {
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val webView = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        }
    }
}
