// Stand-in for com.google.firebase:firebase-dynamic-links' PendingDynamicLinkData (not served here).
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData(val link: Uri?)
