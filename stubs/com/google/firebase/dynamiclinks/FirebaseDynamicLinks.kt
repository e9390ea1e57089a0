// Stand-in for com.google.firebase:firebase-dynamic-links' FirebaseDynamicLinks (not served here):
// no server; a long dynamic link in the intent's data carries the deep link in its "link" parameter.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks {
    /**
     * Short links go unresolved here, unlike the real client.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) })
}
