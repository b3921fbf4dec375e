/*
 * Lets the user place a photo from the gallery or the camera behind a chosen frame overlay, drag
 * it into position, then save the combined picture as a JPEG or share it. onCreate picks the frame
 * from the "position" extra and an optional starting photo from the intent data. The gallery and
 * camera paths each check a permission first and then finish in onActivityResult, which loads the
 * photo with Picasso and offsets it by the frame's transparentPosition. Saving renders the
 * container on the UI thread and writes the file on a lazily created background HandlerThread.
 * Sharing needs mCompleteFileName; without it, a silent save runs and "share" is queued in
 * pendingTask, which completePendingTask drains once that save succeeds.
 */
package com.cylafen.villagephotoframe

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.cylafen.villagephotoframe.ads.FbAdsManager
import com.cylafen.villagephotoframe.ads.GoogleAdManager
import com.cylafen.villagephotoframe.models.Frame
import com.cylafen.villagephotoframe.utils.ImageViewHandler
import com.cylafen.villagephotoframe.utils.Utilities
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_photo_chooser.*

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class PhotoChooserActivity : AppCompatActivity() {

    private lateinit var imageHandler: ImageViewHandler
    /**
     * Index into frames for both the overlay image and the photo's starting offset.
     */
    private var framePosition: Int = 0
    lateinit var googleAdManager: GoogleAdManager
    lateinit var fbAdsManager: FbAdsManager

    companion object {
        /**
         * The four codes must stay distinct, because onActivityResult and
         * onRequestPermissionsResult tell their flows apart only by these values.
         */
        const val GALLERY_REQUEST_CODE: Int = 1
        const val CAMERA_REQUEST_CODE: Int = 2
        const val REQUEST_READ_PERMISSION: Int = 3
        const val REQUEST_CAMERA_PERMISSION: Int = 4
    }

    private val frames: Array<Frame> = Frame.allFrames
    /**
     * Set from the intent data, a gallery result or a camera FileProvider URI, and handed back to
     * the caller by the back button.
     */
    private var selectedPhotoUri: Uri? = null
    /**
     * Written by createImageFile just before the camera launches and read when the camera result
     * arrives; an empty string means no capture file has been named yet.
     */
    private var mCurrentPhotoPath: String = ""
    /**
     * Tracks whether the tool window is slid in, so that toggle taps alternate between hiding and
     * showing it.
     */
    private var isToolVisible: Boolean = true
    /**
     * True once the current press on the toggle button has become a drag, which stops ACTION_UP
     * from counting it as a click.
     */
    private var isToolToggleMove: Boolean = false
    /**
     * This is null until a save succeeds. After that, share always sends the most recently saved
     * file.
     */
    var mCompleteFileName: String? = null
    /**
     * Names of actions waiting on a save; only "share" is added or handled. Entries are added and
     * removed on the UI thread.
     */
    val pendingTask: ArrayList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_photo_chooser)

        // Both interstitials are loaded up front so they can be shown after a photo is picked or a
        // save finishes.
        googleAdManager = GoogleAdManager(this)
        googleAdManager.loadInterstitial()

        fbAdsManager = FbAdsManager(this)
        fbAdsManager.loadInterstitial()

        this.framePosition = this.intent.getIntExtra("position", 0)
        // Restores the camera target path if the activity was recreated while the camera app was
        // in front.
        this.mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath") ?: ""
        // setupUI must run first, since checkForPreviousPhoto calls imageHandler.postTranslate,
        // and that lateinit field is assigned only in setupUI.
        setupUI()
        checkForPreviousPhoto()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the capture path across recreation, because the camera result carries no file
        // location of its own when EXTRA_OUTPUT is used.
        outState.putString("mCurrentPhotoPath", this.mCurrentPhotoPath)
    }

    private fun checkForPreviousPhoto() {
        // A caller can pass in a photo URI, for example one it got back earlier from this screen's
        // back-button result.
        this.selectedPhotoUri = this.intent.data

        if (this.selectedPhotoUri != null) {

            // resize(300, 0) scales the image to 300 px wide, with the height following the aspect
            // ratio.
            Picasso.get().load(this.selectedPhotoUri).resize(300, 0).into(this.ivPhoto)
            // The photo starts shifted by the frame's transparentPosition, in x and in y.
            val photoToInit = frames[this.framePosition].transparentPosition
            imageHandler.postTranslate(photoToInit.x, photoToInit.y)
        }
    }

    private fun setupUI() {
        this.ivSelectedFrame.setImageResource(this.frames[this.framePosition].resourceId)

        // ImageViewHandler takes the touches on ivPhoto and reports down, move and up to
        // photoOnTouchListener.
        this.imageHandler = ImageViewHandler(this.ivPhoto)
        this.imageHandler.eventListener = this.photoOnTouchListener
        this.ivPhoto.setOnTouchListener(this.imageHandler)

        this.btnBack.setOnClickListener {
            // Back returns RESULT_OK with the chosen photo's URI as the result data, or
            // RESULT_CANCELED when no photo was chosen.
            if (this.selectedPhotoUri == null) {
                this.setResult(RESULT_CANCELED)
            } else {
                this.setResult(
                    RESULT_OK, Intent().also { intent -> intent.data = selectedPhotoUri })
            }
            this.finish()
        }
        this.btnGallery.setOnClickListener { this.selectImageFromGallery() }
        this.btnCamera.setOnClickListener { this.selectImageFromCamera() }

        this.btnSave.setOnClickListener {
            // The button stays disabled until the save's finally block re-enables it on the UI
            // thread, so a second tap can't start another save meanwhile.
            it.isEnabled = false
            saveImage(false)
        }
        this.btnToggleTool.setOnClickListener {

            if (this.isToolVisible) {
                this.isToolVisible = false
                // translationYBy is relative: hiding moves the window 200 px down and showing
                // moves it 200 px back up.
                toolWindow.animate().translationYBy(200f).setDuration(500).start()
            } else {
                this.isToolVisible = true
                toolWindow.animate().translationYBy(-200f).setDuration(500).start()
            }
        }
        // Makes the toggle button draggable. The tag holds the press-down point, which is created
        // on the first touch. Returning true consumes every event, so the normal click never
        // fires, and ACTION_UP calls callOnClick only when no drag took place.
        this.btnToggleTool.setOnTouchListener { view, event ->

            var coord: PointF? = view.tag as PointF?
            if (coord == null) coord = PointF(0f, 0f).also { view.tag = it }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    coord.x = event.x
                    coord.y = event.y
                    this.isToolToggleMove = false
                }
                MotionEvent.ACTION_UP -> {
                    if (!this.isToolToggleMove) {
                        view.callOnClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!this.isToolToggleMove) {
                        // The distance the user has to move between down and up in order to be considered a 'move' rather than a 'click', in pixels.
                        val slop = 70
                        // Example: a press at (10, 10) followed by a move to (60, 50) gives
                        // differences of 50 and 40, both under 70, so the move is ignored. A move
                        // to (90, 10) gives dx = 80, which starts a drag, and after that every
                        // later move skips this check.
                        if (Math.abs(event.x - coord.x) < slop && Math.abs(event.y - coord.y) < slop) {
                            return@setOnTouchListener true
                        }
                    }

                    // The shift is the finger's position on the button minus half the view size. For
                    // example, with a width of 100 and the finger at 80, translationX grows by
                    // 80 - 50 = 30, which centres the button under the finger. A duration of 0
                    // applies the shift at once.
                    view.animate()
                        .translationXBy(event.x - view.width / 2)
                        .translationYBy(event.y - view.height / 2)
                        .setDuration(0).start()

                    if (!this.isToolToggleMove) {
                        this.isToolToggleMove = true
                    }
                }
            }
            true
        }

        this.btnRate.setOnClickListener { Utilities.rateApp(this) }
        // With nothing saved yet, share starts a silent save and queues "share". When the save
        // succeeds, completePendingTask clicks this button again on the UI thread, and it then
        // finds mCompleteFileName set.
        this.btnShare.setOnClickListener {
            if (mCompleteFileName == null) {
                saveImage(true)
                pendingTask.add("share")
                this.toast("Please wait a while....")
                return@setOnClickListener
            }

            // Turns the saved path into a content URI, using the package name as the authority, so
            // the receiving app can read the image.
            val photoURI: Uri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName,
                File(mCompleteFileName!!)
            )
            Intent(Intent.ACTION_SEND).apply {
                putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=$packageName"
                )
                putExtra(Intent.EXTRA_STREAM, photoURI)
                type = "*/*"
            }.also {
                startActivity(it)

            }
        }
    }

    private fun selectImageFromCamera() {
        // If CAMERA isn't granted, the method requests it, and onRequestPermissionsResult calls it
        // again once the permission is granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // When no app can handle image capture, resolveActivity returns null and the tap does
            // nothing.
            if (intent.resolveActivity(this.packageManager) != null) {

                var photoFile: File? = null
                // Any exception from createImageFile leaves photoFile null, so the camera is not
                // launched.
                try {
                    photoFile = createImageFile()
                } catch (ex: Exception) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // With EXTRA_OUTPUT set, the camera app writes the full image to this URI, so
                    // onActivityResult rebuilds the URI from mCurrentPhotoPath instead of reading
                    // the result data.
                    val uri: Uri = FileProvider.getUriForFile(
                        this,
                        "com.cylafen.villagephotoframe",
                        photoFile
                    )
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    this.startActivityForResult(intent, CAMERA_REQUEST_CODE)
                }
            }
        }

    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"

        // getExternalFilesDir can return null when shared storage isn't available.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Only a File object is built here; nothing is created on disk until the camera app writes
        // to it.
        return File(storageDir, "$imageFileName.jpg").also {
            mCurrentPhotoPath = it.absolutePath
        }
    }

    private fun selectImageFromGallery() {

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // Read and write storage are requested together, but the result handler checks only
            // the first entry, which is read.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_READ_PERMISSION
            )
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            this.startActivityForResult(
                Intent.createChooser(intent, "Select a photo"),
                GALLERY_REQUEST_CODE
            )
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                this.selectedPhotoUri = data?.data
                Picasso.get().load(selectedPhotoUri).resize(300, 0).into(this.ivPhoto)
                val photoToInit = frames[this.framePosition].transparentPosition
                imageHandler.postTranslate(photoToInit.x, photoToInit.y)

                // After each successful pick, both ad networks are asked to show their
                // interstitial.
                googleAdManager.showInterstitial()
                fbAdsManager.showInterstitial()

            } else {
                this.toast("Failed to get photo from gallery.")
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                // The URI is rebuilt from the path that createImageFile stored before the camera
                // launched.
                this.selectedPhotoUri = FileProvider.getUriForFile(
                    this,
                    "com.cylafen.villagephotoframe",
                    File(mCurrentPhotoPath)
                )
                Picasso.get().load(selectedPhotoUri).resize(300, 0).into(this.ivPhoto)
                val photoToInit = frames[this.framePosition].transparentPosition
                imageHandler.postTranslate(photoToInit.x, photoToInit.y)

                googleAdManager.showInterstitial()
                fbAdsManager.showInterstitial()
            } else {
                this.toast("Failed to get photo from camera")
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a grant, the matching selector runs again, now passes its permission check, and
        // launches its intent.
        if (requestCode == REQUEST_READ_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectImageFromGallery()
            } else {
                this.toast("Gallery permission not granted.")
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectImageFromCamera()
            } else {
                this.toast("Camera permission not granted.")
            }
        }
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun alert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .create()
            .show()
    }

    private var mBackgroundHandler: Handler? = null
    /**
     * A single "background" HandlerThread is created on first use. Every save is posted to it, so
     * saves run one at a time in the order they were posted, until onDestroy quits its looper.
     */
    private fun getBackgroundHandler(): Handler {
        if (null == mBackgroundHandler) {
            val handlerThread = HandlerThread("background")
            handlerThread.start()
            mBackgroundHandler = Handler(handlerThread.looper)
        }
        return mBackgroundHandler!!
    }

    private fun saveImage(silentMode: Boolean) {
        // The name is made on the calling thread before the work is posted. So is the picture:
        // the drawing cache renders the whole container, with the frame and the positioned photo
        // together, and a copy of it is handed to the background thread.
        val fileName = Utilities.createFilePath("VPF")
        this.containerPhotoFrame.isDrawingCacheEnabled = true
        this.containerPhotoFrame.buildDrawingCache()
        val picture: Bitmap? = this.containerPhotoFrame.drawingCache?.let { Bitmap.createBitmap(it) }

        getBackgroundHandler().post {
            // Runs on the background thread. The file goes into the shared public Pictures
            // directory, which is created if it is missing.
            val rootPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            if (!rootPath.exists()) {
                rootPath.mkdirs()
            }

            val imageFile = File(rootPath, fileName)
            var fileOutputStream: FileOutputStream? = null

            try {
                // The picture is written as JPEG at quality 80.
                fileOutputStream = FileOutputStream(imageFile)
                picture!!.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
            } catch (e: Exception) {
                // A failure is shown in both modes. No pending task runs, the share that a silent
                // save was started for is dropped, and no media scan happens.
                this.alert("Save Failed", "Can't save image to storage.")
                if (silentMode) runOnUiThread { pendingTask.remove("share") }
                return@post
            } finally {
                // The finally block also runs after the catch's return@post, so a manual save
                // re-enables the save button whether the write succeeded or failed.
                try {
                    fileOutputStream?.close()
                } catch (e: Exception) {
                }
                if (!silentMode) runOnUiThread { this.btnSave.isEnabled = true }
            }
            // mCompleteFileName is set once the write has succeeded. This is the path that share
            // reads later.
            mCompleteFileName = imageFile.absolutePath

            // With a share queued, the interstitials are skipped, and the share screen opens
            // through completePendingTask instead.
            if (!silentMode) {
                if (pendingTask.size == 0) {
                    runOnUiThread {
                        googleAdManager.showInterstitial()
                        fbAdsManager.showInterstitial()
                    }
                }

                this.toast("Photo saved successfully to gallery.")
            }

            // This runs after every successful save, silent or not, so a queued share also fires
            // when a manual save completes.
            runOnUiThread { completePendingTask() }
            // The media scan registers the new file so gallery apps can list it; the completion
            // callback does nothing.
            MediaScannerConnection.scanFile(
                this@PhotoChooserActivity,
                arrayOf(imageFile.toString()),
                null
            ) { path: String, uri: Uri -> }

        }

    }

    fun completePendingTask() {
        // The loop walks a copy because it removes entries from pendingTask as it goes. The share
        // click now finds mCompleteFileName set, so it shares instead of queuing again. Each
        // queued entry triggers one share, so two taps before a save ends open the share screen
        // twice.
        for (task in this.pendingTask.toList()) {
            when (task) {
                "share" -> {
                    this.btnShare.callOnClick()
                    this.pendingTask.remove(task)
                }
            }
        }
    }

    /**
     * Initialized during construction, before onCreate, so setupUI can attach it even though it is
     * declared further down. While the photo is pressed, the frame is drawn at half opacity, and
     * lifting the finger restores it.
     */
    private val photoOnTouchListener = object : ImageViewHandler.EventListener {
        override fun onTouchDown(v: View?, ev: MotionEvent?) {
            findViewById<ImageView>(R.id.ivSelectedFrame).alpha = 0.5f
            Log.d(
                "RAVEN",
                "x = " + Utilities.pxToDp(ev!!.x.toInt()) + ", y = " + Utilities.pxToDp(ev.y.toInt())
            )
        }

        override fun onTouchMove(v: View?, ev: MotionEvent?) {

        }

        override fun onTouchUp(v: View?, ev: MotionEvent?) {
            findViewById<ImageView>(R.id.ivSelectedFrame).alpha = 1f
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages already due, such as a posted save, finish first. Clearing the
        // field means a later getBackgroundHandler call would start a new thread.
        mBackgroundHandler?.looper?.quitSafely()
        mBackgroundHandler = null
    }

}
