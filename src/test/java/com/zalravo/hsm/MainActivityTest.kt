/*
 * Robolectric tests of MainActivity: the start page, the file chooser flow through permissions,
 * picker and camera, and targeturl downloads. Each test starts the activity through start(), which
 * keeps the controller so that a test can recreate the activity. The WebView is reached as the
 * only child of the content view. The tests act as the page by calling the clients that
 * Robolectric recorded on the WebView's shadow. They then idle the main looper so that posted work
 * runs before the asserts.
 */
package com.zalravo.hsm

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The media read permissions. Granting them before a chooser opens means no permission request
     * appears, as the upload tests show; refusalsShowPermissionDenied starts without them.
     */
    private val media = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /** The page's side of a file chooser: what it asks for, and what it is handed back. */
    private class Page(private val accept: Array<String>, private val chooserMode: Int, private val capture: Boolean) :
        FileChooserParams(), ValueCallback<Array<Uri>> {
        // answered turns true on any answer, even null, while received keeps the value. A null
        // answer can therefore be told apart from no answer at all.
        var answered = false
        var received: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            // Like WebView's own callback, it takes one answer only.
            check(!answered) { "Duplicate showFileChooser result" }
            answered = true
            received = value
        }
        override fun getMode() = chooserMode
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Each start() call sets this, so it always refers to the most recently started activity; the
     * capture test recreates the activity through it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(url: String? = null): Pair<MainActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        url?.let { intent.putExtra("url", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // setContentView(webView) makes the WebView the content frame's first child, which is how
        // it is found without an id.
        return activity to activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun showFileChooser(webView: WebView, page: Page) {
        // The page object serves as both the params and the callback, so whatever the activity
        // hands back lands in page.received.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, page, page))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Follows a link on the page; true when the app took it over instead of the WebView. */
    private fun follow(webView: WebView, url: String): Boolean {
        val taken = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        shadowOf(Looper.getMainLooper()).idle()
        return taken
    }

    /**
     * Answers the activity's latest permission request with PERMISSION_DENIED for every entry, as
     * a user refusing would. The activity must have asked first, or lastRequestedPermission is
     * null.
     */
    private fun deny(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheUrlExtraElseTheHomePage() {
        val (activity, webView) = start("http://localhost/item?id=7")
        assertEquals("http://localhost/item?id=7", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        // start() builds a second activity, this time without the extra; only its WebView is
        // needed.
        val home = start().second
        assertEquals(activity.getString(R.string.home_url), shadowOf(home).lastLoadedUrl)
    }

    @Test
    fun uploadHandsThePickedFilesToThePage() {
        grant(*media)
        val (activity, webView) = start()
        val page = Page(arrayOf("image/png", "image/jpeg"), FileChooserParams.MODE_OPEN_MULTIPLE, false)
        showFileChooser(webView, page)

        // The app starts a chooser, and the chooser's EXTRA_INTENT holds the actual pick intent.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val picked = arrayOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Several picks come back as ClipData items rather than as the result's data, and the page
        // receives them in the same order.
        val result = Intent().apply {
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result)
        assertArrayEquals(picked, page.received)
    }

    @Test
    fun singleChooserFitsTheAcceptTypes() {
        grant(*media)
        val (activity, webView) = start()
        val pages = mutableListOf<Page>()
        for ((accept, action, type) in listOf(
            // The MediaStore address that limits a single pick clears the type.
            Triple(arrayOf("video/mp4"), Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()),
            Triple(arrayOf("image/png", "video/mp4"), Intent.ACTION_PICK, "image/*,video/*"),
            Triple(arrayOf("application/pdf"), Intent.ACTION_GET_CONTENT, "*/*"))) {
            val page = Page(accept, FileChooserParams.MODE_OPEN, false)
            showFileChooser(webView, page.also { pages.add(it) })
            // A chooser opened while the previous page's callback is pending answers that one once.
            assertTrue(pages.dropLast(1).all { it.answered && it.received == null })
            val chooser = shadowOf(activity).nextStartedActivityForResult
            val pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(action, pick.action)
            assertEquals(type, pick.type ?: pick.dataString)
        }
    }

    @Test
    fun captureTakesAPhotoThroughTheFileProvider() {
        grant(*media, Manifest.permission.CAMERA)
        val (activity, webView) = start()
        var page = Page(arrayOf("image/*"), FileChooserParams.MODE_OPEN, true)
        showFileChooser(webView, page)
        // No camera app: the page is still answered.
        assertTrue(page.answered)

        // Robolectric resolves no activity for an intent until one is registered, so this fake
        // camera makes ACTION_IMAGE_CAPTURE resolvable.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        page = Page(arrayOf("image/*"), FileChooserParams.MODE_OPEN, true)
        showFileChooser(webView, page)

        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo's output address comes from the app's FileProvider authority. The path the
        // page later receives names the same file.
        assertEquals("com.zalravo.hsm.provider", output.authority)

        // When a camera has written to EXTRA_OUTPUT it returns no data intent, so null is passed
        // here. The page gets back a single URI whose path is the saved photo.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val photo = File(page.received!!.single().path!!)
        assertTrue(photo.exists())
        assertEquals(output.lastPathSegment, photo.name)

        // The activity is recreated while the camera is open: its answer must not crash the app.
        showFileChooser(webView, Page(arrayOf("image/*"), FileChooserParams.MODE_OPEN, true))
        val again = shadowOf(activity).nextStartedActivityForResult
        // recreate() replaces the activity, so the result arrives at a new instance that did not
        // open this chooser. The test passes as long as nothing throws.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(again.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun refusalsShowPermissionDenied() {
        // No media permission has been granted yet, so opening the chooser makes the activity ask,
        // and deny() refuses.
        val (activity, webView) = start()
        var page = Page(arrayOf("image/*"), FileChooserParams.MODE_OPEN, false)
        showFileChooser(webView, page)
        deny(activity)
        // A refusal answers the page with an empty array, not null, and shows the permission_deney
        // toast.
        assertEquals(0, page.received!!.size)
        assertEquals(activity.getString(R.string.permission_deney), ShadowToast.getTextOfLatestToast())

        // With media granted, a capture page still needs CAMERA, so the second refusal covers the
        // camera request.
        grant(*media)
        // Clears the first toast so that the next check can only see a newly shown one.
        ShadowToast.reset()
        page = Page(arrayOf("image/*"), FileChooserParams.MODE_OPEN, true)
        showFileChooser(webView, page)
        deny(activity)
        assertEquals(0, page.received!!.size)
        assertEquals(activity.getString(R.string.permission_deney), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun targetUrlLinkDownloadsTheFile() {
        grant(*media)
        val (activity, webView) = start()
        assertFalse(follow(webView, "http://localhost/page"))
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))

        assertTrue(follow(webView, "http://localhost/get?targeturl=http://localhost/files/report.pdf"))
        // downloadQueueId holds the id of the last enqueued download. A .pdf goes to the public
        // Downloads folder under the file name taken from targeturl.
        assertTrue(shadowOf(manager.getRequest(activity.downloadQueueId)).destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))

        // An image extension, here upper-case JPG, sends the file to Pictures instead, keeping the
        // name as written.
        assertTrue(follow(webView, "http://localhost/get?targeturl=http://localhost/files/photo.JPG"))
        val request = shadowOf(manager.getRequest(activity.downloadQueueId))
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_PICTURES}/photo.JPG"))
        // The request downloads the targeturl value, not the page link that carried it.
        assertEquals(Uri.parse("http://localhost/files/photo.JPG"), request.uri)

        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id
        // makes the activity show the completion toast.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadQueueId))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download Completion", ShadowToast.getTextOfLatestToast())
    }
}
