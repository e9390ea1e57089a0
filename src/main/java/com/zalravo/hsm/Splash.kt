/*
 * Runs a startup screen that decides whether the installed build may continue to MainActivity.
 * onCreate registers a notification channel and starts an asynchronous Firebase Dynamic Links
 * lookup that stores any link in deepLink. It then either schedules fetchVersion after one second
 * or asks for permissions, in which case onRequestPermissionsResult schedules it instead.
 * fetchVersion reads a JSON record from Remote Config and compares the installed versionName with
 * its minVersion and version through CommonUtils.versionCompare, then shows a blocking dialog,
 * shows an optional dialog or opens MainActivity directly. Every launch of MainActivity passes
 * deepLink as the "url" extra when a link was received, then finishes this activity.
 */
package com.zalravo.hsm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.core.app.ActivityCompat

import com.zalravo.hsm.utils.CommonUtils
import com.zalravo.hsm.utils.Constant
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import org.json.JSONObject

/**
 * Holds the state shared by the lifecycle callbacks and the Firebase callbacks, which all run on
 * the main thread because they are bound to this activity or posted to mainLooper.
 */
class Splash : Activity() {
    /**
     * Created in fetchVersion, and the !! uses there depend on that assignment having happened
     * first.
     */
    var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * Set to this activity in onCreate and used to build dialogs and intents, so reading it before
     * onCreate throws.
     */
    lateinit var context: Context
    /**
     * Stays empty until the dynamic-link listener reports a link, and it is read only at
     * navigation time, so it carries a link only if that listener ran first.
     */
    var deepLink: String = ""

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        context = this
        val CHANNEL_ID = getString(R.string.default_notification_channel_id)
        // 创建通知渠道
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager;
        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,"Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT)
            val audioAttributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            notificationManager.createNotificationChannel(channel);
        }
        // The listeners are scoped to this activity, so they run on the main thread and are
        // removed if the activity stops before the lookup completes.
        Firebase.dynamicLinks.getDynamicLink(intent)
            .addOnSuccessListener(this) {
                if (it?.link != null) {
                    deepLink = it.link.toString()
                    Log.e("deepLink", deepLink)
                }

            }
            .addOnFailureListener(this) { e -> Log.w("ERROR", "getDynamicLink:onFailure", e) }
        // The check is scheduled here only when the needed permissions are already granted;
        // otherwise onRequestPermissionsResult schedules it after the user answers.
        if (permissionCheck()) {
            Handler(mainLooper)
                .postDelayed({
                    fetchVersion()

                }, 1000)
        }


    }


    /**
     * Returns this package's versionName, the string compared against the remote version fields.
     */
    fun getVersionInfo(): String {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return pInfo.versionName
    }

    /**
     * The chain is fetch, then fetchAndActivate only if fetch succeeded, then one completion
     * handler, so a failure at either step makes task unsuccessful and takes the plain
     * MainActivity launch.
     */
    private fun fetchVersion() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings =
            FirebaseRemoteConfigSettings.Builder()
                .build()
        mFirebaseRemoteConfig!!.setConfigSettingsAsync(configSettings)
        // The argument is the minimum fetch interval in seconds, so values cached less than 1300
        // seconds ago are reused instead of contacting the server.
        mFirebaseRemoteConfig!!.fetch(1300)
            // Activation is asynchronous, so it is awaited before getString reads the active values.
            .onSuccessTask { mFirebaseRemoteConfig!!.fetchAndActivate() }
            .addOnCompleteListener(this) { task: Task<Boolean> ->
                if (task.isSuccessful) {
                    // Expected to be a JSON object with string fields version, minVersion and url;
                    // text that is not JSON or lacks a field throws and lands in the catch block,
                    // which continues to MainActivity.
                    val lastestversion =
                        mFirebaseRemoteConfig!!.getString(Constant.REMOTE_VERSION_KEY)
                    Log.e("myLog", "lastest_version $lastestversion")
                    val obj: JSONObject
                    try {
                        obj = JSONObject(lastestversion)
                        val version: String = obj.getString("version")
                        val minVersion: String = obj.getString("minVersion")
                        val url: String = obj.getString("url")
                        val versionInfo = getVersionInfo()

                        // minVersion is compared before version, so when both comparisons return 1
                        // only the mandatory dialog appears.
                        if (CommonUtils.versionCompare(
                                versionInfo,
                                minVersion
                            ) == 1
                        ) {
                            // Mandatory update: the only option is to open the update URL
                            val builder =
                                AlertDialog.Builder(context)
                            builder.setMessage(getString(R.string.updateImportant))
                            builder.setCancelable(false)
                            builder.setPositiveButton(
                                getString(R.string.updateConfirm)
                            ) { dialog, which ->
                                update(url)
                                dialog.dismiss()
                                // Finishing right after opening the URL means this dialog never
                                // leads on to MainActivity.
                                finish()
                            }
                            builder.setCancelable(false)
                            builder.show()
                        } else if (CommonUtils.versionCompare(
                                versionInfo,
                                version
                            ) == 1
                        ) {
                            // Optional update: the user may update now or continue
                            val builder =
                                AlertDialog.Builder(context)
                            builder.setMessage(getString(R.string.update))
                            builder.setCancelable(false)
                            // This path uses the two-argument update, whose request code 900
                            // brings control back through onActivityResult and on to MainActivity.
                            builder.setPositiveButton(
                                getString(R.string.updateNow)
                            ) { dialog, _ ->
                                update(url, true)
                                dialog.dismiss()
                            }
                            builder.setNegativeButton(
                                getString(R.string.updateLater)
                            ) { _, _ ->
                                val myIntent = Intent(context, MainActivity::class.java)
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                if (deepLink != "") {
                                    myIntent.putExtra("url", deepLink)
                                }
                                startActivity(myIntent)
                                finish()
                            }
                            builder.show()
                        } else {
                            // Reached when neither comparison returns 1.
                            val myIntent = Intent(context, MainActivity::class.java)
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            if (deepLink != "") {
                                myIntent.putExtra("url", deepLink)
                            }
                            startActivity(myIntent)
                            finish()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        val myIntent = Intent(context, MainActivity::class.java)
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        if (deepLink != "") {
                            myIntent.putExtra("url", deepLink)
                        }
                        startActivity(myIntent)
                        finish()
                    }
                } else {
                    // A failed fetch, e.g. offline, goes on to MainActivity without the check.
                    val myIntent = Intent(context, MainActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    if (deepLink != "") {
                        myIntent.putExtra("url", deepLink)
                    }
                    startActivity(myIntent)
                    finish()
                }
            }
    }

    /**
     * Opens url with ACTION_VIEW in whatever app handles it, and the mandatory dialog finishes the
     * activity right after calling it.
     */
    fun update(url: String) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    }

    /**
     * Starts the same view intent with request code 900, so returning from the viewer triggers
     * onActivityResult.
     */
    fun update(url: String, isFlowRun: Boolean) {
        startActivityForResult(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            ), 900
        )
    }

    /**
     * Returns true when the needed permissions are already granted; otherwise it requests them
     * with code 112 and returns false, so onCreate does not schedule the check itself.
     */
    fun permissionCheck(): Boolean {
        // && binds tighter than ||, so on API 33+ a request is needed unless both READ_PHONE_STATE
        // and POST_NOTIFICATIONS are granted, while below 33 only READ_PHONE_STATE counts; e.g. on
        // API 33 with phone state granted and notifications denied, !(true && false) is true, so
        // the request is made.
        val needRequestPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
        if (needRequestPermission) { /// get the permission
            Log.d("ttest", "permissionCheck 1111")
            // POST_NOTIFICATIONS is added only on API 33+, where it is a runtime permission.
            ActivityCompat.requestPermissions(this,
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                    Log.d("ttest", "permissionCheck 133")
                    arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
                else arrayOf(
                Manifest.permission.READ_PHONE_STATE,

                ),
                112)
            return false
        }
        return true
    }

    /**
     * Grant results are not inspected, so the version check runs whether or not the user allowed
     * the permissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            112 -> {
                Handler(mainLooper)
                    .postDelayed({
                        fetchVersion()
                }, 1000)
            }
        }
    }

    /**
     * Code 900 comes only from the optional-update path, and the user proceeds to MainActivity
     * whatever resultCode the viewer returns.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 900) {

            val myIntent = Intent(context, MainActivity::class.java)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            if (deepLink != "") {
                myIntent.putExtra("url", deepLink)
            }
            startActivityForResult(myIntent, 900)
            finish()
        }
    }
}
