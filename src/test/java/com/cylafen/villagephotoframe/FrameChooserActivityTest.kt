/*
 * Robolectric tests for the frame gallery. They check the grid FrameChooserActivity lays out and
 * follow a tap into PhotoChooserActivity. The last test runs the gallery and the editor against
 * each other, passing the editor's result back by hand. This shows that the gallery keeps the last
 * photo returned with RESULT_OK and sends it as the data of every later editor start.
 */
package com.cylafen.villagephotoframe

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.recyclerview.widget.GridLayoutManager

import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import kotlinx.android.synthetic.main.activity_frame_chooser.*
import kotlinx.android.synthetic.main.activity_photo_chooser.*
import kotlinx.android.synthetic.main.item_frame.view.*

@RunWith(RobolectricTestRunner::class)
class FrameChooserActivityTest {

    // setup() takes the activity through create, start, resume and visible, so the grid's cells
    // exist when the tests read them.
    private fun startGallery() = Robolectric.buildActivity(FrameChooserActivity::class.java).setup().get()

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun listsTheTwentyFramesInOrderInTwoColumnsOfSquareCells() {
        val gallery = startGallery()

        assertEquals(20, gallery.rvFrame.adapter!!.itemCount)
        assertEquals(2, (gallery.rvFrame.layoutManager as GridLayoutManager).spanCount)
        // At xxhdpi a 360 dp wide screen is 1080 px, so a half-width cell is 540 px on each side.
        assertEquals(540, FrameChooserActivity.mWidth)
        // Only cells laid out on screen are children, so these are the visible ones; cell i must
        // show drawable frame_(i+1), e.g. cell 0 shows frame_1.
        for (i in 0 until gallery.rvFrame.childCount) {
            val cell = gallery.rvFrame.getChildAt(i)
            assertEquals(540, cell.width)
            assertEquals(540, cell.height)
            val frame = gallery.resources.getIdentifier("frame_${i + 1}", "drawable", gallery.packageName)
            // createdFromResId tells which resource the cell's drawable was loaded from.
            assertEquals(frame, shadowOf(cell.ivFrame.drawable).createdFromResId)
        }
    }

    @Test
    fun tapOpensEditorOnThatFrameWithNoPhotoAtFirst() {
        val gallery = startGallery()

        // Cell 3 is the fourth frame, and its adapter position 3 must reach the editor as the
        // "position" extra.
        gallery.rvFrame.getChildAt(3).performClick()

        val started = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(PhotoChooserActivity::class.java.name, started.intent.component!!.className)
        assertEquals(FrameChooserActivity.REQUEST_PHOTO_CHOOSER_ACTIVITY, started.requestCode)
        assertEquals(3, started.intent.getIntExtra("position", -1))
        // No photo has been chosen yet, so the start intent carries no data Uri.
        assertNull(started.intent.data)
    }

    @Test
    fun backReturnsTheChosenPhotoWhichTheNextTapSends() {
        // Registers Picasso's provider under the package-prefixed authority so the editor can load
        // images. Read permission is granted up front so the Gallery tap below starts the picker
        // without asking.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylafen.villagephotoframe.com.squareup.picasso")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val gallery = startGallery()
        gallery.rvFrame.getChildAt(0).performClick()
        // The intent the gallery sent is reused to start real editors, as the system would start
        // them.
        val editorStart = shadowOf(gallery).nextStartedActivityForResult.intent

        // Back with no photo chosen cancels.
        val emptyEditor = Robolectric.buildActivity(PhotoChooserActivity::class.java, editorStart).setup().get()
        emptyEditor.btnBack.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(emptyEditor).resultCode)

        // A photo picked in the editor goes back with RESULT_OK.
        val editor = Robolectric.buildActivity(PhotoChooserActivity::class.java, editorStart).setup().get()
        val photo = Uri.parse("file:///sdcard/photo.jpg")
        editor.btnGallery.performClick()
        // Answers the picker that the editor started with a chosen Uri, as a gallery app would.
        shadowOf(editor).receiveResult(
            shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        editor.btnBack.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(photo, shadowOf(editor).resultIntent.data)

        // Delivers the editor's result to the gallery under the request it was started with, as if
        // the editor had finished.
        shadowOf(gallery).receiveResult(editorStart, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        // A later tap on another frame must carry the returned photo as its data.
        gallery.rvFrame.getChildAt(1).performClick()
        val next = shadowOf(gallery).nextStartedActivityForResult.intent
        assertEquals(photo, next.data)

        // A cancelled result keeps the photo for the following tap.
        shadowOf(gallery).receiveResult(next, Activity.RESULT_CANCELED, null)
        // The cancelled result did not clear it: cell 2 still gets the same photo.
        gallery.rvFrame.getChildAt(2).performClick()
        assertEquals(photo, shadowOf(gallery).nextStartedActivityForResult.intent.data)
    }
}
