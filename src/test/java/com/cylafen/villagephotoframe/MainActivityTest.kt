/*
 * Robolectric tests that start the app from its launcher intent and check the main screen. They
 * cover the three button labels, the two ad banners, Start opening the frame gallery, and Share
 * sending the Play Store link through a chooser. They also check that Rate prefers a market:
 * handler when one exists and otherwise opens the web page.
 */
package com.cylafen.villagephotoframe

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import kotlinx.android.synthetic.main.activity_main.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // The Play Store page for this package; Share and Rate must both use it.
    private val storeLink = "https://play.google.com/store/apps/details?id=com.cylafen.villagephotoframe"

    // Also checks the manifest wiring: the Application class is App and the launcher activity is
    // MainActivity. It then starts that activity with the launcher's own intent.
    private fun startFromLauncher(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    @Test
    fun launcherShowsMainScreenWithBannersAndStartOpensFrameGallery() {
        val activity = startFromLauncher()

        assertEquals(listOf("Start", "Share", "Rate"),
            listOf(activity.btnStart, activity.btnShare, activity.btnRate).map { it.text.toString() })
        // Google's medium rectangle, then the Audience Network banner.
        assertEquals(2, activity.adContainer.childCount)

        activity.btnStart.performClick()
        assertEquals(FrameChooserActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareSendsStoreLink() {
        val activity = startFromLauncher()

        activity.btnShare.performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real SEND intent in EXTRA_INTENT; this getParcelableExtra form is
        // deprecated on newer APIs.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // contains rather than equals leaves room for text around the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(storeLink))
    }

    @Test
    fun rateOpensStoreAppOrElseStoreWebPage() {
        val activity = startFromLauncher()

        // No app is registered for market: links yet, so Rate falls back to the web page.
        activity.btnRate.performClick()
        assertEquals(Uri.parse(storeLink), shadowOf(activity).nextStartedActivity.data)

        // A store activity registered only in this package manager, so a VIEW of a market: Uri now
        // resolves.
        val store = ComponentName("store.app", "store.app.Details")
        shadowOf(activity.packageManager).addActivityIfNotPresent(store)
        shadowOf(activity.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            // Implicit intents resolve only to filters that list CATEGORY_DEFAULT.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        // With a handler present, the same tap now opens the market: Uri.
        activity.btnRate.performClick()
        assertEquals(Uri.parse("market://details?id=com.cylafen.villagephotoframe"),
            shadowOf(activity).nextStartedActivity.data)
    }
}
