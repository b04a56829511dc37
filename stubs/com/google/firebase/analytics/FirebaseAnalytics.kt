// Stand-in for Firebase Analytics, a Google service that can't be had here: events are dropped.
package com.google.firebase.analytics

import android.os.Bundle

/**
 * The real class has no public constructor.
 */
class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {}
}
