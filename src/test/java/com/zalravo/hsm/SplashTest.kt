/*
 * Robolectric tests of the Splash start screen. They cover the permission request, the
 * notification channel, the Remote Config version check with its update dialogs, and the hand-off
 * to MainActivity with an optional deep link. Each test writes the version value into a temporary
 * template and points the system property at it, so the Remote Config stub reads it on fetch.
 * launch() then builds Splash and runs 1.1 s of main-looper time so that posted and delayed work
 * finishes.
 */
package com.zalravo.hsm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.zalravo.hsm.utils.Constant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * The runtime permissions Splash requests, in the order asked; the first test compares them in
     * order.
     */
    private val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)

    /** Serves [value] under the version key through the Remote Config stand-in's template. */
    private fun remoteVersion(value: String) {
        val template = File.createTempFile("remote-config", ".json")
        template.writeText(JSONObject().put(Constant.REMOTE_VERSION_KEY, value).toString())
        // The property is global to the JVM and read again on every fetch, so each test's value
        // replaces the one before.
        System.setProperty("remoteconfig.url", template.toURI().toString())
    }

    /**
     * With granted false, the permissions stay ungranted so Splash has to ask. data is the deep
     * link, as a link launch would deliver it.
     */
    private fun launch(granted: Boolean = true, data: Uri? = null): Splash {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        }
        val intent = Intent(Intent.ACTION_MAIN).setData(data)
        val splash = Robolectric.buildActivity(Splash::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return splash
    }

    private fun assertStartedMain(splash: Splash, url: String?) {
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra("url"))
        assertTrue(splash.isFinishing)
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchAsksForPermissionsAndChecksVersionAfterTheAnswer() {
        remoteVersion("""{"version":"1.0.0","minVersion":"1.0.0","url":"http://localhost/app"}""")
        val splash = launch(granted = false)

        assertEquals(splash.getString(R.string.app_name), (shadowOf(splash).contentView as TextView).text)
        assertNotNull(splash.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(splash.getString(R.string.default_notification_channel_id)))
        val request = shadowOf(splash).lastRequestedPermission
        // Splash asks with request code 112, and the result replayed below must use the same code.
        assertEquals(112, request.requestCode)
        assertTrue(request.requestedPermissions.contentEquals(permissions))
        // Robolectric records the permission request as a started activity. It is taken first
        // here, and nothing else may have started before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).nextStartedActivity)

        splash.onRequestPermissionsResult(112, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertStartedMain(splash, null)
    }

    @Test
    fun upToDateGoesOnWithTheDeepLink() {
        remoteVersion("""{"version":"1.0.0","minVersion":"0.9","url":"http://localhost/app"}""")
        val splash = launch(data = Uri.parse("https://hsm.page.link/?link=http%3A%2F%2Flocalhost%2Fitem%3Fid%3D7"))

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertStartedMain(splash, "http://localhost/item?id=7")
    }

    @Test
    fun belowMinVersionShowsTheMandatoryDialog() {
        // For this to force an update, the app's version must be below 1.0.1, while the up-to-date
        // cases need it to be at least 1.0.0.
        remoteVersion("""{"version":"2.0.0","minVersion":"1.0.1","url":"http://localhost/app"}""")
        val splash = launch()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.updateImportant), shadowOf(dialog).message)
        // A mandatory update cannot be dismissed: the dialog is not cancelable and has no Later
        // button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(splash.getString(R.string.updateConfirm), button.text)
        click(dialog, AlertDialog.BUTTON_POSITIVE)

        // After sending the user to the update url, Splash finishes instead of going on to
        // MainActivity.
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://localhost/app", started.dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun belowVersionOffersTheUpdateOrLater() {
        // Compared part by part as numbers, 1.0.10 is above the app's version while minVersion
        // 1.0.0 is not, so the update is offered but not forced.
        remoteVersion("""{"version":"1.0.10","minVersion":"1.0.0","url":"http://localhost/app"}""")
        var splash = launch()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.update), shadowOf(dialog).message)
        assertEquals(splash.getString(R.string.updateLater), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertStartedMain(splash, null)

        splash = launch()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.updateNow), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // Accepting starts the update url for a result with code 900 and keeps Splash open.
        // Returning from it, even cancelled, then goes on to MainActivity.
        val update = shadowOf(splash).nextStartedActivityForResult
        assertEquals(900, update.requestCode)
        assertEquals("http://localhost/app", update.intent.dataString)
        assertFalse(splash.isFinishing)

        shadowOf(splash).receiveResult(update.intent, Activity.RESULT_CANCELED, null)
        assertStartedMain(splash, null)
    }

    @Test
    fun aValueThatIsNotTheVersionObjectOrAFailedFetchGoesStraightOn() {
        // A plain version string is not the JSON object the check expects, so no dialog is shown.
        remoteVersion("1.0.0")
        val splash = launch()

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertStartedMain(splash, null)

        // A template address that does not exist makes the stub's fetch fail, and Splash still
        // goes on.
        System.setProperty("remoteconfig.url", File("missing.json").toURI().toString())
        assertStartedMain(launch(), null)
    }
}
