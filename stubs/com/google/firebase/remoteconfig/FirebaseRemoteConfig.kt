// Stand-in for com.google.firebase:firebase-config's FirebaseRemoteConfig (not served here).
// Its server is replaced by a template: a JSON object of parameter names to string values, read
// from the address in the system property remoteconfig.url (a file: or http://localhost address).
// Fetched and active values live as long as the instance that getInstance() gives.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.net.URL

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L
    private var active = emptyMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Reads the template unless the last successful fetch is younger than the interval. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (fetched == null || now - fetchedAt >= minimumFetchIntervalInSeconds * 1000) {
            try {
                val template = JSONObject(URL(System.getProperty("remoteconfig.url")).readText())
                fetched = template.keys().asSequence().associateWith { template.getString(it) }
                fetchedAt = now
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
        }
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val fetch = fetch(settings.minimumFetchIntervalInSeconds)
        if (!fetch.isSuccessful) {
            return Tasks.forException(fetch.exception!!)
        }
        // As with the real client, activation is asynchronous: the active values change on a later
        // turn of the main loop, when the returned task completes.
        val activation = TaskCompletionSource<Boolean>()
        Handler(Looper.getMainLooper()).post {
            val changed = active != fetched
            active = fetched!!
            activation.setResult(changed)
        }
        return activation.task
    }

    fun getString(key: String): String = active[key] ?: ""

    companion object {
        /**
         * Each call makes a fresh instance, so no fetch or throttling state carries over between
         * calls. The real getInstance() returns one shared instance per app.
         */
        @JvmStatic
        fun getInstance() = FirebaseRemoteConfig()
    }
}
