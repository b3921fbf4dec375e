/*
 * Robolectric tests for the photo editor. Each starts PhotoChooserActivity with the intent
 * FrameChooserActivity would send, a frame position and an optional photo Uri, then drives it
 * through its buttons and raw touch events. The tests check photo loading and placement,
 * permission requests before gallery and camera, drag, pinch and turn gestures, and the sliding
 * tool bar. They also cover saving and sharing, which finish off the main thread and so are
 * awaited by polling.
 */
package com.cylafen.villagephotoframe

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.core.content.FileProvider

import com.cylafen.villagephotoframe.models.Frame
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

import kotlinx.android.synthetic.main.activity_photo_chooser.*

import java.io.File
import java.time.Duration

/**
 * NATIVE graphics gives real bitmap decoding and drawing, which the pixel and matrix checks depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoChooserActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The FileProvider authority that the editor's camera and share Uris must carry; here it
     * equals the package name.
     */
    private val authority = "com.cylafen.villagephotoframe"

    @Before
    fun layOutTheHost() {
        // What Android sets up at process start: Picasso's provider, the device's public Pictures
        // folder and a fresh FileProvider cache.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "$authority.com.squareup.picasso")
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Starts the editor as FrameChooserActivity does. */
    private fun editorController(position: Int, photo: Uri? = null) = Robolectric.buildActivity(PhotoChooserActivity::class.java,
        Intent(app, PhotoChooserActivity::class.java).setData(photo).putExtra("position", position)).setup()

    /**
     * For tests that never recreate the activity, only the started instance is needed.
     */
    private fun startEditor(position: Int, photo: Uri? = null): PhotoChooserActivity = editorController(position, photo).get()

    /**
     * Writes a 60x40 solid blue JPEG to the cache, always as photo.jpg, overwriting any earlier
     * one, and returns its file Uri.
     */
    private fun writePhoto(): Uri {
        val file = File(app.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /**
     * Polls done up to 100 times. Each round runs 100 ms of main-looper time and sleeps 20 ms of
     * real time so background loading or saving can progress. The helper fails after about 2 s of
     * real waiting.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * The nine matrix values in row-major order, indexed with Matrix.MSCALE_X, MTRANS_X and the
     * like.
     */
    private fun matrixValues(matrix: Matrix) = FloatArray(9).also { matrix.getValues(it) }

    /** The photo is loaded 300 px wide and moved to the frame's transparent opening. */
    private fun assertPhotoPlaced(editor: PhotoChooserActivity, position: Int) {
        waitUntil { editor.ivPhoto.drawable != null }
        // This is the decoded bitmap's width, not the view's: the 60 px wide source must come back
        // 300 px wide, i.e. scaled by 5.
        assertEquals(300, (editor.ivPhoto.drawable as BitmapDrawable).bitmap.width)
        val values = matrixValues(editor.ivPhoto.imageMatrix)
        val opening = Frame.allFrames[position].transparentPosition
        // The image matrix's translation must equal the opening's top-left point.
        assertEquals(PointF(opening.x, opening.y), PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]))
    }

    /**
     * Answers the last permission request as the user would. It checks that the first permission
     * asked for is the expected one and grants it in the app when granted. It then passes the same
     * result for every requested permission to onRequestPermissionsResult.
     */
    private fun answerPermission(editor: PhotoChooserActivity, permission: String, granted: Boolean) {
        val request = shadowOf(editor).lastRequestedPermission
        assertEquals(permission, request.requestedPermissions[0])
        // Granting before the callback keeps checkSelfPermission in line with the results passed
        // in.
        if (granted) shadowOf(app).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun editorShowsTheChosenFrameAndPlacesThePassedPhoto() {
        val editor = startEditor(4, writePhoto())

        // Position 4 is the fifth frame, so frame_5 must be shown.
        assertEquals(R.drawable.frame_5, shadowOf(editor.ivSelectedFrame.drawable).createdFromResId)
        assertPhotoPlaced(editor, 4)
    }

    @Test
    fun galleryAsksForReadPermissionThenPlacesThePickedPhoto() {
        val editor = startEditor(2)

        editor.btnGallery.performClick()
        // Without permission, Gallery first asks for read and write storage under
        // REQUEST_READ_PERMISSION.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(editor).lastRequestedPermission.requestedPermissions)
        assertEquals(PhotoChooserActivity.REQUEST_READ_PERMISSION, shadowOf(editor).lastRequestedPermission.requestCode)
        answerPermission(editor, Manifest.permission.READ_EXTERNAL_STORAGE, false)
        // A denial shows this toast and starts no picker.
        assertEquals("Gallery permission not granted.", ShadowToast.getTextOfLatestToast())

        // The same request is answered again, this time with a grant, which opens a chooser around
        // a GET_CONTENT for any image.
        answerPermission(editor, Manifest.permission.READ_EXTERNAL_STORAGE, true)
        val chooser = shadowOf(editor).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // The picked Uri comes back under the chooser's request.
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(writePhoto()))
        assertPhotoPlaced(editor, 2)

        editor.btnGallery.performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick shows the gallery failure toast.
        assertEquals("Failed to get photo from gallery.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraAsksForPermissionThenLoadsTheCapturedFile() {
        val camera = ComponentName("camera.app", "camera.app.Capture")
        // Registers a camera activity so an IMAGE_CAPTURE intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // The controller is kept so the activity can be recreated below.
        val controller = editorController(1)
        var editor = controller.get()

        editor.btnCamera.performClick()
        assertEquals(PhotoChooserActivity.REQUEST_CAMERA_PERMISSION, shadowOf(editor).lastRequestedPermission.requestCode)
        answerPermission(editor, Manifest.permission.CAMERA, false)
        assertEquals("Camera permission not granted.", ShadowToast.getTextOfLatestToast())

        answerPermission(editor, Manifest.permission.CAMERA, true)
        val capture = shadowOf(editor).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        @Suppress("DEPRECATION")
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output must be a Uri from the app's own FileProvider.
        assertEquals(authority, output.authority)
        // The camera app writes its picture to the output it was given.
        app.contentResolver.openOutputStream(output)!!.use { out ->
            app.contentResolver.openInputStream(writePhoto())!!.use { it.copyTo(out) }
        }
        // That Uri maps to a file in the app's external Pictures folder, named by the Uri's last
        // segment.
        assertTrue(File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).isFile)
        // The editor is recreated, as on a turn of the screen, while the camera app is open.
        editor = controller.recreate().get()
        // The result reaches the new instance with no data, so the file the camera wrote must be
        // found without the intent naming it.
        shadowOf(editor).callOnActivityResult(PhotoChooserActivity.CAMERA_REQUEST_CODE, Activity.RESULT_OK, null)
        assertPhotoPlaced(editor, 1)

        editor.btnCamera.performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture shows the camera failure toast.
        assertEquals("Failed to get photo from camera", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Builds one MotionEvent with a pointer for each point, ids 0, 1, … in order, and dispatches
     * it through the view's touch handling. The event is recycled afterwards because obtain draws
     * from a shared pool.
     */
    private fun touch(view: View, action: Int, vararg points: PointF) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y } }
        // Times, meta and button state, device, edge flags, source and flags are all 0; both
        // precisions are 1.
        val event = MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun touchDragsZoomsAndRotatesThePhotoWhileTheFrameDims() {
        val editor = startEditor(0, writePhoto())
        assertPhotoPlaced(editor, 0)
        val photo = editor.ivPhoto
        val start = Frame.allFrames[0].transparentPosition

        touch(photo, MotionEvent.ACTION_DOWN, PointF(100f, 100f))
        // A touch on the photo dims the frame to half alpha until the finger lifts.
        assertEquals(0.5f, editor.ivSelectedFrame.alpha)
        touch(photo, MotionEvent.ACTION_MOVE, PointF(130f, 90f))
        val dragged = matrixValues(photo.imageMatrix)
        val afterDrag = PointF(start.x + 30f, start.y - 10f)
        // A move of (+30, -10) from the down point must shift the translation by exactly that,
        // e.g. start.x + 30.
        assertEquals(afterDrag, PointF(dragged[Matrix.MTRANS_X], dragged[Matrix.MTRANS_Y]))
        touch(photo, MotionEvent.ACTION_UP, PointF(130f, 90f))
        assertEquals(1f, editor.ivSelectedFrame.alpha)

        // Two fingers 100 px apart spread to 150 px about their midpoint (200, 250), then turn 90 degrees.
        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(photo, MotionEvent.ACTION_DOWN, PointF(200f, 200f))
        // secondDown puts pointer index 1 into the action bits, so the finger at (200, 300) is the
        // one going down.
        touch(photo, secondDown, PointF(200f, 200f), PointF(200f, 300f))
        touch(photo, MotionEvent.ACTION_MOVE, PointF(200f, 200f), PointF(200f, 350f))
        val zoomed = matrixValues(photo.imageMatrix)
        // Spreading the fingers from 100 to 150 px apart gives a scale of 150 / 100 = 1.5.
        assertEquals(1.5f, zoomed[Matrix.MSCALE_X], 1e-4f)
        // Scaling by s about pivot p moves translation t to t + (p - t)(1 - s). With s = 1.5 the
        // photo grows away from the midpoint (200, 250).
        assertEquals(afterDrag.x + (200f - afterDrag.x) * (1 - 1.5f), zoomed[Matrix.MTRANS_X], 1e-3f)
        assertEquals(afterDrag.y + (250f - afterDrag.y) * (1 - 1.5f), zoomed[Matrix.MTRANS_Y], 1e-3f)
        // The second finger swings from straight below the first to its left, a 90 degree turn. It
        // stays 150 px away, so the scale holds at 1.5.
        touch(photo, MotionEvent.ACTION_MOVE, PointF(200f, 200f), PointF(50f, 200f))
        val turned = matrixValues(photo.imageMatrix)
        assertEquals(0f, turned[Matrix.MSCALE_X], 1e-4f)
        // A 90 degree turn at scale 1.5 puts cos 90° · 1.5 = 0 in MSCALE_X and -sin 90° · 1.5 =
        // -1.5 in MSKEW_X.
        assertEquals(-1.5f, turned[Matrix.MSKEW_X], 1e-4f)
    }

    @Test
    fun toggleSlidesTheToolsAwayAndBackWhileADragOnlyMovesIt() {
        val editor = startEditor(0)
        val toggle = editor.btnToggleTool
        // 600 ms of main-looper time lets the slide animations run to their end.
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        // A tap whose finger shakes a little is still a tap.
        touch(toggle, MotionEvent.ACTION_DOWN, PointF(80f, 10f))
        // A 2 px wobble is too small to count as a drag, so the up is taken as a tap.
        touch(toggle, MotionEvent.ACTION_MOVE, PointF(82f, 11f))
        touch(toggle, MotionEvent.ACTION_UP, PointF(82f, 11f))
        settle()
        assertEquals(0f, toggle.translationX)
        // The first tap slides the tool window down by 200 px while the button stays put.
        assertEquals(200f, editor.toolWindow.translationY)
        touch(toggle, MotionEvent.ACTION_DOWN, PointF(10f, 10f))
        touch(toggle, MotionEvent.ACTION_UP, PointF(10f, 10f))
        settle()
        // A second tap slides the tool window back to 0.
        assertEquals(0f, editor.toolWindow.translationY)

        // A move counts from where the finger went down, and a drag centres the button under the finger.
        touch(toggle, MotionEvent.ACTION_DOWN, PointF(10f, 10f))
        // 40 px from the down point is still under the editor's drag threshold, so nothing moves
        // yet.
        touch(toggle, MotionEvent.ACTION_MOVE, PointF(50f, 10f))
        settle()
        assertEquals("a move within the slop stays a click", 0f, toggle.translationX)
        // 90 px from the down point turns the gesture into a drag.
        touch(toggle, MotionEvent.ACTION_MOVE, PointF(100f, 10f))
        touch(toggle, MotionEvent.ACTION_UP, PointF(100f, 10f))
        settle()
        // After a drag the button's left edge sits at the finger's x minus half its width, e.g.
        // 100 - width / 2. The tool window does not slide.
        assertEquals(100f - toggle.width / 2, toggle.translationX)
        assertEquals(0f, editor.toolWindow.translationY)
    }

    @Test
    fun saveWritesTheFramedPictureToPicturesAndScansIt() {
        val editor = startEditor(4)

        editor.btnSave.performClick()
        // Saving runs in the background, and its success toast is the sign that it finished.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Photo saved successfully to gallery." }

        // mCompleteFileName holds the path of the last saved file.
        val saved = File(editor.mCompleteFileName!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.parentFile)
        // The file is saved in the public Pictures folder under a VPF-prefixed .jpg name.
        assertTrue(saved.name.matches(Regex("VPF.*\\.jpg")))
        // The saved path must also be passed to the media scanner.
        waitUntil { ShadowMediaScannerConnection.getSavedPaths().contains(saved.path) }
        // With no photo chosen, the saved picture's corner should show the frame's own top-left
        // colour.
        val frameColour = BitmapFactory.decodeResource(editor.resources, R.drawable.frame_5).getPixel(0, 0)
        val corner = BitmapFactory.decodeFile(saved.path).getPixel(2, 2)
        // Red, green and blue (shifts 16, 8, 0) may each differ by up to 8 to allow for JPEG loss.
        for (shift in listOf(16, 8, 0)) {
            assertEquals(frameColour shr shift and 0xFF, corner shr shift and 0xFF, 8)
        }
    }

    /**
     * Int overload that compares through the float assertEquals with a tolerance.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertEquals(expected.toFloat(), actual.toFloat(), delta.toFloat())

    @Test
    fun saveThatFailsAlertsAndAFollowingShareSavesAgain() {
        val editor = startEditor(0)
        val container = editor.containerPhotoFrame
        // The container's bounds are kept so they can be restored after the failed save.
        val bounds = intArrayOf(container.left, container.top, container.right, container.bottom)
        // A container without size gives nothing to draw, so the save fails.
        container.layout(0, 0, 0, 0)

        editor.btnSave.performClick()
        // The alert is shown on the save's thread; idling the main looper meanwhile upsets Robolectric's display.
        repeat(100) { if (ShadowDialog.getLatestDialog()?.isShowing != true) Thread.sleep(20) }
        val alert = ShadowDialog.getLatestDialog()
        // The alert's title and message are read from the AppCompat dialog's own views.
        assertEquals("Save Failed", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals("Can't save image to storage.", alert.findViewById<TextView>(android.R.id.message).text.toString())

        // With its bounds restored, the container can be drawn again.
        container.layout(bounds[0], bounds[1], bounds[2], bounds[3])
        // Share after a failed save must save anew before sending.
        editor.btnShare.performClick()
        waitUntil { shadowOf(editor).peekNextStartedActivity() != null }
        // A null decode would mean an empty or partial file was shared.
        assertTrue("the shared file is a whole picture", BitmapFactory.decodeFile(editor.mCompleteFileName) != null)
    }

    @Test
    fun shareSavesFirstThenSendsTheSavedPictureWithTheStoreLink() {
        val editor = startEditor(0)

        editor.btnShare.performClick()
        // With nothing saved yet, Share shows a wait toast and saves first.
        assertEquals("Please wait a while....", ShadowToast.getTextOfLatestToast())
        waitUntil { shadowOf(editor).peekNextStartedActivity() != null }

        val send = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The text is the store link alone, in the same form Utilities builds.
        assertEquals("https://play.google.com/store/apps/details?id=$authority", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The stream must be the FileProvider Uri for the file just saved.
        assertEquals(FileProvider.getUriForFile(editor, authority, File(editor.mCompleteFileName!!)), stream)
        // pendingTask empties once the background save-and-share work is done, so the next tap
        // meets no running save.
        waitUntil { editor.pendingTask.isEmpty() }

        // Once saved, Share sends at once.
        editor.btnShare.performClick()
        // No wait here: the second Share starts the send at once.
        assertEquals(Intent.ACTION_SEND, shadowOf(editor).nextStartedActivity.action)
    }

    @Test
    fun rateInTheEditorOpensTheStorePage() {
        val editor = startEditor(0)

        // With no market: handler registered, Rate opens the store's web page.
        editor.btnRate.performClick()

        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=$authority"),
            shadowOf(editor).nextStartedActivity.data)
    }
}
