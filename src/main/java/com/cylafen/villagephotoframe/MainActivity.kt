/*
 * Home screen that sets up Google ads and loads a Google medium-rectangle banner and a Facebook
 * banner into one container. Its three buttons open the frame chooser, share the app and rate the
 * app.
 */
package com.cylafen.villagephotoframe

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.cylafen.villagephotoframe.ads.FbAdsManager
import com.cylafen.villagephotoframe.ads.GoogleAdManager
import com.cylafen.villagephotoframe.utils.Utilities
import com.google.android.gms.ads.AdSize

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    lateinit var googleAdManager: GoogleAdManager
    lateinit var fbAdsManager: FbAdsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The static initialize call runs before this activity creates its GoogleAdManager
        // instance.
        GoogleAdManager.initialize(this)

        googleAdManager = GoogleAdManager(this)
        googleAdManager.loadBanner(adContainer, AdSize.MEDIUM_RECTANGLE)

        fbAdsManager = FbAdsManager(this)
        // Both banners are loaded into the same adContainer.
        fbAdsManager.loadBanner(adContainer)

        btnStart.setOnClickListener {
            val intent = Intent(this, FrameChooserActivity::class.java)
            startActivity(intent)
        }

        btnShare.setOnClickListener {
            Utilities.shareApp(this)
        }

        btnRate.setOnClickListener {
            Utilities.rateApp(this)
        }
    }
}
