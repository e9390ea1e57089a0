// Stand-in for com.google.firebase:firebase-config's FirebaseRemoteConfigSettings (not served here).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    /**
     * Unlike the real Builder, it has no setters.
     */
    class Builder {
        /** Twelve hours, Remote Config's default minimum fetch interval. */
        fun build() = FirebaseRemoteConfigSettings(43200)
    }
}
