/*
 * Connects a WebView page's file inputs and download links to Android pickers, the camera and
 * DownloadManager, for subclasses to use. For an upload, a subclass passes the page's callback and
 * params to onReadFilePermissionCheck. Once read permission is granted, onFileChooserShow opens
 * the camera or a picker, and onActivityResult answers the page with URIs and resets the shared
 * chooser state. For a download, onDownloadUrl takes the targeturl parameter and asks for storage
 * permission. fileDownload then enqueues the request, and the receiver registered in onCreate
 * reports the status of that queue id. The callbacks share the accept-type flags, the pending
 * callback, the capture path and the download fields, so each step reads what the step before it
 * stored.
 */
package com.zalravo.hsm

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

open class ZalravoBaseActivity:AppCompatActivity() {
    /**
     * Set by onFileChooserShow and read by onActivityResult to decide whether clipData items are
     * collected one by one; every onActivityResult ends by setting it back to false.
     */
    var isUploadMultiple = false
    /**
     * Each of these three flags is true only when every accept type has the prefix. For
     * ["image/png","video/mp4"], image-and-video is true while image and video are false. An empty
     * accept list makes all three true.
     */
    var isAcceptTypeImageAndVideo = false
    var isAcceptTypeImage = false
    var isAcceptTypeVideo = false
    /**
     * Within this class it is only answered with null and cleared, in the fallback branch of
     * onActivityResult.
     */
    var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Holds the page's pending callback from onReadFilePermissionCheck until a picker result, a
     * denial or a failed camera launch answers it, and is set to null after each answer.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept across the asynchronous permission request, because onFileChooserShow runs later from
     * the result callback and reads the params from here.
     */
    var mfileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Absolute path of the newest capture file, written by createImageFile or createVideoFile;
     * onActivityResult builds the camera result from it.
     */
    var currentCameraPath: String? = null
    /**
     * FileProvider content URI handed to the camera app as EXTRA_OUTPUT so it can write into the
     * app-private capture file.
     */
    var cameraFileUri: Uri? = null

    companion object {
        /**
         * These two codes tell picker results from camera results in onActivityResult; any other
         * code, or a result that is not OK, goes to the cancel branch.
         */
        private const val INPUT_FILE_REQUEST_CODE = 1
        private const val INPUT_FILE_REQUEST_CAMERA = 2
    }

    val cameraPermission: Array<String> =
            arrayOf(CAMERA)

    /**
     * Permissions asked before a download: both media permissions from API 33, only
     * READ_EXTERNAL_STORAGE on API 29 to 32, and read plus write below 29. On API 30, for example,
     * this holds only READ_EXTERNAL_STORAGE.
     */
    val storagePermission: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(READ_EXTERNAL_STORAGE)
            } else {
                arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
            }

    /**
     * Permissions asked before the file chooser opens; write access is never requested for
     * uploads.
     */
    val readStoragePermission: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            } else {
                arrayOf(READ_EXTERNAL_STORAGE)
            }

    /**
     * Registered as a field initializer, so it is set up during construction, before the activity
     * is created, as AndroidX requires. Once CAMERA is granted, video capture runs when every
     * accept type is video, and photo capture runs otherwise.
     */
    val requestCameraPermission =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
                Log.d("ttest", "requestCameraPermission resultMap : ${resultMap.toString()}")
                if (resultMap[CAMERA] == true) {
                    if (isAcceptTypeVideo) {
                        onCameraVideo()
                    } else {
                        onCameraPicture()
                    }
                } else {
                    Log.d("ttest", "requestCameraPermission not grant")
                    // On denial the page gets an empty array rather than null, which ends its
                    // pending upload.
                    mFilePathCallback?.onReceiveValue(arrayListOf<Uri>().toTypedArray())
                    mFilePathCallback = null

                    Toast.makeText(
                            this,
                            getString(R.string.permission_deney),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }


    val requestReadStoragePermission =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
                Log.d("ttest", "requestReadStoragePermission resultMap : ${resultMap.toString()}")
                Log.d(
                        "ttest",
                        "requestReadStoragePermission READ_MEDIA_IMAGES : ${resultMap[READ_MEDIA_IMAGES]}"
                )

                // On API 33 both media permissions must be granted, so granting images but denying
                // video still counts as a denial; below 33 only the read permission is checked.
                val isGrant: Boolean =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            resultMap[READ_MEDIA_IMAGES] == true && resultMap[READ_MEDIA_VIDEO] == true
                        } else {
                            resultMap[READ_EXTERNAL_STORAGE] == true
                        }
                if (isGrant) {
                    Log.d(
                            "ttest",
                            "requestReadStoragePermission isGrant : $isGrant"
                    )
                    // The chooser or camera is started only from here, after the grant, using the
                    // params stored by onReadFilePermissionCheck.
                    onFileChooserShow()
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.permission_deney),
                            Toast.LENGTH_SHORT
                    ).show()
                    // The page is answered with an empty array, and the stored params are dropped
                    // so a later grant cannot reuse them.
                    mFilePathCallback?.onReceiveValue(arrayListOf<Uri>().toTypedArray())
                    mFilePathCallback = null
                    mfileChooserParams = null
                }
            }

    val requestStoragePermission =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultMap ->
                Log.d("ttest", "requestStoragePermission resultMap : ${resultMap.toString()}")
                Log.d(
                        "ttest",
                        "requestStoragePermission READ_MEDIA_IMAGES : ${resultMap[READ_MEDIA_IMAGES]}"
                )
                // On API 29 and above the download starts whatever the result map holds; below 29
                // it starts only if WRITE_EXTERNAL_STORAGE was granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d(
                            "ttest",
                            "requestStoragePermission 1 Build.VERSION.SDK_INT : ${Build.VERSION.SDK_INT}"
                    )
                    fileDownload(fileDownloadUrl)
                } else {
                    Log.d(
                            "ttest",
                            "requestStoragePermission 2 Build.VERSION.SDK_INT : ${Build.VERSION.SDK_INT}"
                    )
                    if (resultMap[WRITE_EXTERNAL_STORAGE] == true) {
                        fileDownload(fileDownloadUrl)
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.permission_deney),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

    /**
     * Written by onDownloadUrl before the permission request and read by its result callback; the
     * completion receiver clears it.
     */
    var fileDownloadUrl: String = ""
    /**
     * Queue id returned by enqueue. Only the newest id is kept, so starting a second download
     * means the first one's completion no longer matches.
     */
    var downloadQueueId: Long = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver stays registered for the whole life of the activity and is paired with the
        // unregister call in onDestroy.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        registerReceiver(downloadCompleteReceiver, filter);
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy matches the registration in onCreate; a second
        // unregister of the same receiver would throw.
        unregisterReceiver(downloadCompleteReceiver)
        super.onDestroy()
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The prefix is "JPEG_" plus the second-resolution timestamp plus "_". createTempFile adds
        // random digits and ".jpg", so two captures in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir points to the app-specific directory, which needs no storage
        // permission from API 19.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val imageFileName = "JPEG_" + timeStamp + "_"

        // The apply block records the path as a side effect; onActivityResult depends on it after
        // the camera returns.
        return File.createTempFile(imageFileName, ".jpg", storageDir).apply {
            currentCameraPath = absolutePath
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Video capture files go in the same Pictures directory as photos, under an "MP4_" prefix
        // and the ".mp4" suffix.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val videoFileName =  "MP4_" + timeStamp + "_"
        return File.createTempFile(videoFileName, ".mp4", storageDir).apply {
            currentCameraPath = absolutePath
        }
    }

    /**
     * Starts a video capture into a FileProvider file and waits for onActivityResult with
     * INPUT_FILE_REQUEST_CAMERA; if no camera app or no file is available, the page is answered
     * with null at once.
     */
    private fun onCameraVideo() {
        Log.d("ttest", "isCaptureEnabled isAcceptTypeVideo")
        var takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (takeVideoIntent.resolveActivity(packageManager) != null) {
            // Create the File where the video should go
            val videoFile: File? = try {
                createVideoFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Log.e("ttest","IOException : ${ex.message}")
                null
            }
            // Continue only if the File was successfully created
            videoFile?.also {
                // The authority string must match a FileProvider the app declares, and the file's
                // directory must be one that provider exposes; otherwise getUriForFile throws.
                FileProvider.getUriForFile(this, "com.zalravo.hsm.provider", it)?.also { uri ->
                    cameraFileUri = uri
                    Log.d("ttest", "isCaptureEnabled cameraFileUri : $cameraFileUri")
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
                    startActivityForResult(takeVideoIntent, INPUT_FILE_REQUEST_CAMERA)
                    // Returning here skips the null answer below, so the callback stays pending
                    // until onActivityResult delivers the capture.
                    return
                }
            }
        }
        // No camera app or no capture file: the page is answered so that its file input is free.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = null
    }

    /**
     * Photo counterpart of onCameraVideo: it takes the same steps but uses ACTION_IMAGE_CAPTURE
     * and a ".jpg" capture file.
     */
    private fun onCameraPicture() {
        Log.d("ttest", "isCaptureEnabled isAcceptTypeImage")
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Log.e("ttest","IOException : ${ex.message}")
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                FileProvider.getUriForFile(this, "com.zalravo.hsm.provider", it)?.also { uri ->
                    cameraFileUri = uri
                    Log.d("ttest", "isCaptureEnabled photoUri : $cameraFileUri")
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
                    startActivityForResult(takePictureIntent, INPUT_FILE_REQUEST_CAMERA)
                    return
                }
            }
        }
        // Reached when no camera app resolves or the capture file could not be made, so the page's
        // input is not left waiting.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = null
    }

    /**
     * Compares the text after the last dot, lowercased, with a fixed set. For example, "a.PNG"
     * gives "png", which is true; "photo" has no dot and the whole name is compared, which is
     * false; "x.jpeg?v=1" gives "jpeg?v=1", which is false.
     */
    private fun isImage(fileName: String): Boolean {
        val imageExtensions = setOf("jpg", "jpeg", "png", "bmp", "gif", "tif")
        val fileExtension = fileName.split(".").last()
        Log.d("ttest", "isImage last : $fileExtension, contains : ${imageExtensions.contains(fileExtension.lowercase())}")
        return imageExtensions.contains(fileExtension.lowercase())
    }


    /**
     * The file name is the text after the last "/" of the raw URL string, so a query string stays
     * in it; for example, a/b/report.pdf gives "report.pdf" and goes to Downloads.
     */
    private fun fileDownload(urlString: String) {
        val fileName = urlString.split("/").last()
        val isImage = isImage(fileName)
        Log.d("ttest", "URLDownloading fileName : $fileName, isImage : $isImage")
        var downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val uri: Uri = Uri.parse(urlString)
        val request = DownloadManager.Request(uri)
        request.setAllowedOverMetered(true)
        request.setTitle("$fileName Downloading File...")
        // Image names go to the public Pictures directory and every other name goes to Downloads,
        // under the same file name.
        request.setDestinationInExternalPublicDir(
                if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS,
                fileName
        )
        downloadQueueId = downloadManager.enqueue(request)
    }

    /**
     * Handles every DownloadManager completion broadcast the activity receives while it exists,
     * not only those for this activity's downloads.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("ttest", "downloadCompleteReceiver11 onReceive : ${intent?.action}")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
                Log.d("ttest", "downloadCompleteReceiver11 onReceive 11111111111111")
                try {
                    val dQueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    // A broadcast for another id skips the query and the toast but still reaches
                    // the reset of the download fields below.
                    if (dQueueId == downloadQueueId) {
                        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).run {
                            val query = DownloadManager.Query().setFilterById(dQueueId)
                            val cursor = query(query)
                            // If no row matches, getInt throws; use closes the cursor, and the
                            // catch below resets the download state.
                            val status = cursor.use {
                                cursor.moveToFirst()
                                val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                                val columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                                cursor.getInt(columnReason)
                                cursor.getInt(columnIndex)
                            }

                            // Status values other than these three show no toast.
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    val message = "Download Completion"
                                    Toast.makeText(
                                            this@ZalravoBaseActivity,
                                            message,
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                                DownloadManager.STATUS_PAUSED -> {
                                    val message = "Download Stop"
                                    Toast.makeText(
                                            this@ZalravoBaseActivity,
                                            message,
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    val message = "Download Cancel"
                                    Toast.makeText(
                                            this@ZalravoBaseActivity,
                                            message,
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                    // The pending id and URL are cleared after each completion broadcast, whether
                    // or not it matched.
                    downloadQueueId = -1
                    fileDownloadUrl = ""
                } catch (e: Exception) {
                    Log.e("ttest","download error : ${e.localizedMessage}")
                    downloadQueueId = -1
                    fileDownloadUrl = ""
                }
            }
        }
    }


    /**
     * Does nothing when no params are stored, as happens after a denial or after onActivityResult
     * has cleared them.
     */
    private fun onFileChooserShow() {
        mfileChooserParams?.also { fileChooserParams ->
            isAcceptTypeImageAndVideo =
                    !fileChooserParams.acceptTypes.toList().map {
                        it.startsWith("image/") || it.startsWith("video/")
                    }.contains(false)

            isAcceptTypeImage =
                    !fileChooserParams.acceptTypes.toList().map {
                        it.startsWith("image/")
                    }.contains(false)
            isAcceptTypeVideo =
                    !fileChooserParams.acceptTypes.toList().map {
                        it.startsWith("video/")
                    }.contains(false)
            Log.d(
                "ttest",
                "onShowFileChooser acceptTypes : ${fileChooserParams.acceptTypes.toList()}"
            )
            Log.d(
                "ttest",
                "onShowFileChooser fileChooserParams.isCaptureEnabled : ${fileChooserParams.isCaptureEnabled}, isAcceptTypeImage : $isAcceptTypeImage, isAcceptTypeVideo : $isAcceptTypeVideo , isAcceptTypeImageAndVideo : $isAcceptTypeImageAndVideo"
            )

            // When capture is enabled, the camera is used whatever the mode, and permission is
            // asked first.
            if (fileChooserParams.isCaptureEnabled) {
                requestCameraPermission.launch(cameraPermission)
            } else {
                var i: Intent
                Log.d(
                        "ttest",
                        "onShowFileChooser  ileChooserParams.mode: ${fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE} "
                )
                if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    i = Intent(Intent.ACTION_PICK)
                    i.type = if (isAcceptTypeImageAndVideo && !isAcceptTypeImage && !isAcceptTypeVideo) {
                        "image/*,video/*"
                    } else if (isAcceptTypeImage) {
                        "image/*"
                    } else if (isAcceptTypeVideo) {
                        "video/*"
                    } else {
                        i = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "*/*"
                        }
                        "*/*"
                    }
                    isUploadMultiple = true
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                } else {
                    if (isAcceptTypeImageAndVideo && !isAcceptTypeImage && !isAcceptTypeVideo) {
                        i = Intent(Intent.ACTION_PICK)
                        i.type = "image/*,video/*"
                    } else if (isAcceptTypeImage) {
                        i = Intent(Intent.ACTION_PICK)
                        i.type = "image/*"
                        // Only single-file mode points ACTION_PICK at the MediaStore image or
                        // video collection; multiple mode relies on the type alone.
                        i.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if (isAcceptTypeVideo) {
                        i = Intent(Intent.ACTION_PICK)
                        i.type = "video/*"
                        i.data = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else {
                        i = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "*/*"
                        }
                    }
                    isUploadMultiple = false
                }
                // The chooser wraps the intent, and its result returns under
                // INPUT_FILE_REQUEST_CODE.
                startActivityForResult(
                        Intent.createChooser(i, "사용할 앱을 선택해주세요."),
                        INPUT_FILE_REQUEST_CODE
                )
            }
        }
    }


    /**
     * Entry point for an upload. It must be given the callback and params from a WebChromeClient
     * file chooser request, and it ends in onFileChooserShow or in a denial answer.
     */
    fun onReadFilePermissionCheck(
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // Double check that we don't have any existing callbacks
        mFilePathCallback?.onReceiveValue(null)
        // Any earlier callback is answered with null first, so that callback is not left pending
        // when this new one replaces it.
        mFilePathCallback = filePathCallback

        mfileChooserParams = fileChooserParams
        requestReadStoragePermission.launch(readStoragePermission)
    }

    fun onDownloadUrl(url: String) {
        // Only the targeturl query parameter is downloaded. If the URL has none, nothing happens:
        // no permission is requested and the fields are unchanged.
        val targetUrl = Uri.parse(url).getQueryParameter("targeturl")
        Log.d("ttest","getQueryParameter : ${targetUrl}")
        Log.d("ttest","path : ${Uri.parse(url).path}")
        Log.d("ttest","host : ${Uri.parse(url).host}")

        targetUrl?.let {
            fileDownloadUrl = it
            Log.d("ttest","requestStoragePermission start")
            requestStoragePermission.launch(storagePermission)
        }
    }


    /**
     * Has three branches: a picker result, a camera result, or anything else, which is treated as
     * a cancel. After any of them, the chooser state is cleared.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        Log.d("ttest", "onActivityResult start requestCode: $requestCode , resultCode : $resultCode, resultCode == RESULT_OK : ${resultCode == RESULT_OK} ")
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.d(
                    "ttest",
                    "onActivityResult 2222 isUploadMultiple : $isUploadMultiple, data?.clipData : ${data?.clipData}, itemCount : ${data?.clipData?.itemCount}"
            )
            if (mFilePathCallback != null) {
                val uriList = arrayListOf<Uri>()
                // In multiple mode every clipData item is sent; without clipData, parseResult
                // reads the single data URI.
                if (isUploadMultiple) {
                    if (data?.clipData != null) {
                        data.clipData?.let { clipData ->
                            (0 until clipData.itemCount).forEach {
                                uriList.add(clipData.getItemAt(it).uri)
                            }
                        }
                        mFilePathCallback!!.onReceiveValue(uriList.toTypedArray())
                    } else {
                        mFilePathCallback!!.onReceiveValue(
                                FileChooserParams.parseResult(
                                        resultCode,
                                        data
                                )
                        )
                    }
                } else {
                    if (data?.clipData != null) {
                        data?.clipData?.let { clipData ->
                            (0 until clipData.itemCount).forEach {
                                Log.d(
                                        "ttest",
                                        "uri.path : ${clipData.getItemAt(it).uri.path}"
                                )
                                uriList.add(clipData.getItemAt(it).uri)
                            }
                        }
                    }
                    // Single mode always answers with parseResult, which reads the result code and
                    // the data Intent.
                    mFilePathCallback!!.onReceiveValue(
                            FileChooserParams.parseResult(
                                    resultCode,
                                    data
                            )
                    )
                }
            }
        } else if (requestCode == INPUT_FILE_REQUEST_CAMERA && resultCode == RESULT_OK) {
            // The result is built from the path saved when the capture file was created, not from
            // data. A camera app given EXTRA_OUTPUT may return a null data Intent. A recreated
            // activity has lost the path, and its page's callback with it.
            val uri = currentCameraPath?.let { Uri.fromFile(File(it)) }
            Log.d("ttest", "onActivityResult uri : : $uri")
            uri?.let {
                mFilePathCallback?.onReceiveValue(arrayOf(uri))
            }
            // The path is cleared after use, so a later camera result cannot reuse this capture.
            currentCameraPath=""
        } else {
            // A null answer frees the page's file input after a cancel or an unknown code, and
            // super still sees codes that this class does not own.
            mFilePathCallback?.onReceiveValue(null)
            if (null != mUploadMessage) {
                mUploadMessage!!.onReceiveValue(null)
            }
            mUploadMessage = null
            super.onActivityResult(requestCode, resultCode, data)
        }

        // Runs after all three branches, so the next chooser request starts with no callback, no
        // params and single mode.
        isUploadMultiple = false
        mFilePathCallback = null
        mfileChooserParams = null
    }
}
