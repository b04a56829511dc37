// Stand-in for Google Mobile Ads, an ad service that can't be had here: it loads and shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Calls back at once; the real listener gets an InitializationStatus.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete()
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

/** An empty view where the banner would stand. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
