// Stand-in for the Google Mobile Ads SDK, which no registry here serves: with no ad server, an
// interstitial never fills, so it is never loaded and show has nothing to show.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
