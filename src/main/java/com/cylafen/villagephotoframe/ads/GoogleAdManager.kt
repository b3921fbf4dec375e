/*
 * Wraps Google Mobile Ads for one Context. The companion's initialize starts the SDK. loadBanner
 * places a banner of the caller's size in the container. The one interstitial built with the
 * manager is loaded by loadInterstitial and shown by showInterstitial only once loading has
 * finished.
 */
package com.cylafen.villagephotoframe.ads

import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class GoogleAdManager(private val context: Context) {

    companion object {
        // Google's published test ad units; the publisher's own units go here for a release.
        const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
        const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

        fun initialize(context: Context) {
            MobileAds.initialize(context)
        }
    }

    /**
     * One interstitial per manager, created at construction; every loadInterstitial reloads this
     * same object.
     */
    private val interstitialAd = InterstitialAd(context)

    fun loadBanner(container: ViewGroup, adSize: AdSize) {
        val adView = AdView(context)
        // Size and unit id are set before loadAd, which needs the size.
        adView.adSize = adSize
        adView.adUnitId = BANNER_AD_UNIT_ID
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitial() {
        interstitialAd.adUnitId = INTERSTITIAL_AD_UNIT_ID
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitial() {
        // Nothing happens if loading hasn't finished, so this call never blocks.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }
}
