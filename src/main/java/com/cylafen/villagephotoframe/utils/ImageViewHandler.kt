/*
 * Moves, scales and rotates an ImageView's image matrix from touch. Each down copies the live
 * imageMatrix into saveImageMatrix, and each move rebuilds imageMatrix from that snapshot, so drag
 * and zoom are measured from the start of the gesture. inputMode is set at down events and cleared
 * by any up, and it picks what a move does. Each handled event pushes imageMatrix to the view.
 */
package com.cylafen.villagephotoframe.utils

import android.graphics.Matrix
import android.graphics.PointF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.math.atan2
import kotlin.math.sqrt

// ImageView touch handler implementing OnTouchListener
// Supports dragging, zooming and rotating
class ImageViewHandler(private val imageView: ImageView) : View.OnTouchListener {

    companion object {
        const val INPUT_MODE_NONE = -1
        const val INPUT_MODE_DRAG = 0
        const val INPUT_MODE_ZOOM = 1

        const val ACTION_MOVE = 0
        const val ACTION_NONE = -1
        const val ACTION_ERASE = 1
        const val ACTION_REPAIR = 2
        const val ACTION_FLIP = 3
    }

    /**
     * Called for each handled down, move and up before the matrix changes; it cannot change the
     * handler's result.
     */
    interface EventListener {
        fun onTouchDown(view: View?, motionEvent: MotionEvent?)
        fun onTouchMove(view: View?, motionEvent: MotionEvent?)
        fun onTouchUp(view: View?, motionEvent: MotionEvent?)
    }

    var eventListener: EventListener? = null

    private var oldDist: Float = 0F
    private var oldRotation: Float = 0F

    private var newRotation: Float = 0F

    private val imageMatrix = Matrix()
    private val saveImageMatrix = Matrix()

    private val startPoint = PointF()
    private val midPoint = PointF()

    /**
     * Non-null only from a second finger's down until an up; moves check it only for null, to
     * allow rotation.
     */
    private var lastEvent: FloatArray? = null
    private var inputMode: Int = INPUT_MODE_DRAG

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {

        // Masking drops the pointer index bits, so a down or up of any extra finger matches the
        // POINTER cases; a null event throws.
        when (motionEvent!!.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                eventListener?.onTouchDown(view, motionEvent)
                saveImageMatrix.set(imageMatrix)
                startPoint.set(motionEvent.x, motionEvent.y)
                inputMode = INPUT_MODE_DRAG
                lastEvent = null

            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                Log.d("DEV_LOG", "x = ${Utilities.pxToDp(motionEvent.x.toInt())}, y = ${Utilities.pxToDp(motionEvent.y.toInt())}")

                eventListener?.onTouchDown(view, motionEvent)

                oldDist = spacing(motionEvent)

                // Fingers within 10 px leave inputMode as the first down set it, so moves keep
                // dragging.
                if (oldDist > 10f) {
                    saveImageMatrix.set(imageMatrix)
                    midPoint(midPoint, motionEvent)
                    inputMode = INPUT_MODE_ZOOM
                }
                lastEvent = FloatArray(4)
                lastEvent!![0] = motionEvent.getX(0)
                lastEvent!![1] = motionEvent.getX(1)
                lastEvent!![2] = motionEvent.getX(0)
                lastEvent!![3] = motionEvent.getX(1)
                oldRotation = rotation(motionEvent)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {

                eventListener?.onTouchUp(view, motionEvent)

                // Lifting any one finger ends the gesture; a finger still down does nothing until
                // a new ACTION_DOWN.
                inputMode = INPUT_MODE_NONE
                lastEvent = null
            }

            MotionEvent.ACTION_MOVE -> {

                eventListener?.onTouchMove(view, motionEvent)

                if (inputMode == INPUT_MODE_DRAG) {

                    imageMatrix.set(saveImageMatrix)
                    // Example: a start of (100, 200) and a move to (130, 180) translate the
                    // snapshot by (30, -20).
                    val dx = motionEvent.x - startPoint.x
                    val dy = motionEvent.y - startPoint.y
                    imageMatrix.postTranslate(dx, dy)

                } else if (inputMode == INPUT_MODE_ZOOM) {

                    val newDist = spacing(motionEvent)
                    if (newDist > 10f) {
                        imageMatrix.set(saveImageMatrix)
                        // oldDist is above 10 whenever ZOOM is set, so there is no divide by zero.
                        // Fingers going from 200 to 300 apart give a scale of 1.5 about the
                        // midpoint.
                        val scale = newDist / oldDist
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y)
                    }

                    if (lastEvent != null && motionEvent.pointerCount == 2) {
                        newRotation = rotation(motionEvent)
                        // Degrees turned since the second finger went down, applied after the
                        // scale.
                        val r = newRotation - oldRotation
                        val values = FloatArray(9)
                        imageMatrix.getValues(values)

                        // Indexes 2, 5 and 0 hold the matrix's x translation, y translation and x
                        // scale. The pivot is the translation plus half the view size times that
                        // scale, with width / 2 done in integer division.
                        val tx = values[2]
                        val ty = values[5]

                        val sx = values[0]
                        val xc: Float = imageView.width / 2 * sx
                        val yc: Float = imageView.height / 2 * sx
                        imageMatrix.postRotate(r, tx + xc, ty + yc)

                    }
                }
            }

            else -> return false
        }

        imageView.imageMatrix = imageMatrix
        return true
    }


    /**
     * Angle in degrees of the line from finger 1 to finger 0, from atan2 in the range -180 to 180;
     * an offset of (100, 100) gives 45.
     */
    private fun rotation(event: MotionEvent): Float {
        val delta_x = (event.getX(0) - event.getX(1)).toDouble()
        val delta_y = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(delta_y, delta_x)
        return Math.toDegrees(radians).toFloat()
    }

    /** Determine the space between the first two fingers */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /** Calculate the mid point of the first two fingers  */
    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * Applies a shift from outside touch handling. The snapshot takes the pre-shift matrix, so a
     * move during a gesture rebuilds without this shift.
     */
    fun postTranslate(x: Float, y: Float) {
        saveImageMatrix.set(imageMatrix)
        imageMatrix.set(saveImageMatrix)
        imageMatrix.postTranslate(x, y)
        imageView.imageMatrix = imageMatrix
    }
}
