/*
 * Shows every frame in a two-column grid and opens PhotoChooserActivity for the tapped frame. Each
 * tap passes the frame's position and the last photo URI returned from that activity, then shows
 * interstitials from both ad managers. A result from the photo chooser replaces that URI, so it is
 * sent again on the next tap. onCreate also stores half the screen width in a companion field.
 */
package com.cylafen.villagephotoframe

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.cylafen.villagephotoframe.adapters.FrameAdapter
import com.cylafen.villagephotoframe.ads.FbAdsManager
import com.cylafen.villagephotoframe.ads.GoogleAdManager
import com.cylafen.villagephotoframe.models.Frame

import kotlinx.android.synthetic.main.activity_frame_chooser.*

class FrameChooserActivity : AppCompatActivity() {

    // Null until PhotoChooserActivity returns RESULT_OK. It can still be null afterwards if the
    // result intent carries no data.
    private var selectedPhotoUri: Uri? = null
    // The adapter keeps this same list, so adding to it and notifying the adapter updates the
    // grid.
    private val frames = ArrayList<Frame>()
    private lateinit var googleAdManager: GoogleAdManager
    private lateinit var fbAdsManager: FbAdsManager

    companion object {
        const val REQUEST_PHOTO_CHOOSER_ACTIVITY = 1
        /**
         * Half the display width in pixels, set in onCreate. For example, a 1080-px-wide screen
         * gives 540. It lives in the companion, so the last activity created sets it for all.
         */
        var mWidth = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame_chooser)

        googleAdManager = GoogleAdManager(this)
        googleAdManager.loadInterstitial()

        fbAdsManager= FbAdsManager(this)
        fbAdsManager.loadInterstitial()

        getDisplayWidth()
        rvFrame.layoutManager = GridLayoutManager(this, 2)
        // The click lambda uses only the position; the second argument is ignored.
        rvFrame.adapter = FrameAdapter(frames) { position, _ ->
            val intent = Intent(this, PhotoChooserActivity::class.java)
            intent.data = selectedPhotoUri
            intent.putExtra("position", position)
            startActivityForResult(intent, REQUEST_PHOTO_CHOOSER_ACTIVITY)

            // Both interstitials are asked to show right after the chooser is launched, one after
            // the other.
            googleAdManager.showInterstitial()
            fbAdsManager.showInterstitial()
        }

        insertFrames()
    }

    private fun getDisplayWidth() {
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        mWidth = point.x / 2
    }

    private fun insertFrames() {
        // Frames are added after the adapter is attached, which is why the adapter must be
        // notified.
        frames.addAll(Frame.allFrames)
        rvFrame.adapter?.notifyDataSetChanged()
    }

    private fun onFrameClick(frame: Frame) {
        toast("${frame.resourceId} clicked")
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and cancelled results leave the stored URI unchanged.
        if (requestCode == REQUEST_PHOTO_CHOOSER_ACTIVITY && resultCode == Activity.RESULT_OK) {
            selectedPhotoUri = data?.data
        }
    }
}
