/*
 * At process start, initializes the Audience Network ad SDK and registers one device to receive
 * test ads.
 */
package com.cylafen.villagephotoframe

import android.app.Application

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        AudienceNetworkAds.initialize(this)
        AdSettings.addTestDevice("72aa304c-eb41-4053-8c2a-535ab583875e")
    }
}
