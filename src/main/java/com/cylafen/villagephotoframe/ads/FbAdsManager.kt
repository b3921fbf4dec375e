/*
 * Wraps Audience Network ads for one Context. loadBanner adds a 50 dp tall banner to the given
 * container and starts its load. showInterstitial can only display an interstitial that
 * loadInterstitial created earlier.
 */
package com.cylafen.villagephotoframe.ads

import android.content.Context
import android.view.ViewGroup

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd

class FbAdsManager(private val context: Context) {

    companion object {
        // Placeholders: the publisher's own Audience Network placements go here for a release.
        const val BANNER_PLACEMENT_ID = "YOUR_BANNER_PLACEMENT_ID"
        const val INTERSTITIAL_PLACEMENT_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID"
    }

    private var interstitialAd: InterstitialAd? = null

    fun loadBanner(container: ViewGroup) {
        val adView = AdView(context, BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_50)
        container.addView(adView)
        adView.loadAd()
    }

    fun loadInterstitial() {
        interstitialAd = InterstitialAd(context, INTERSTITIAL_PLACEMENT_ID)
        interstitialAd?.loadAd()
    }

    fun showInterstitial() {
        // Before any loadInterstitial call there is no ad, so this returns quietly.
        val ad = interstitialAd ?: return
        // A call made while the ad is still loading does nothing and does not wait.
        if (ad.isAdLoaded) {
            ad.show()
        }
    }
}
