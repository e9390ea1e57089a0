/*
 * Holds shared constant keys, here the Remote Config version parameter name.
 */
package com.zalravo.hsm.utils

object Constant {
    /** Remote Config parameter holding the version JSON: "version", "minVersion" and "url". */
    const val REMOTE_VERSION_KEY = "android_version"
}
