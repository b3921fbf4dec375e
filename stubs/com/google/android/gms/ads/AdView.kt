// Stand-in for the Google Mobile Ads SDK, which no registry here serves: with no ad server, a
// loaded banner is a plain grey view of its ad size.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {
        val size = adSize ?: throw IllegalStateException("The ad size must be set before loadAd")
        val density = resources.displayMetrics.density
        minimumWidth = (size.width * density).toInt()
        minimumHeight = (size.height * density).toInt()
        setBackgroundColor(Color.LTGRAY)
    }
}
