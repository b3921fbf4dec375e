/*
 * Holds a catalogue of frame drawables, each paired with a position point. A Frame keeps a
 * drawable resource ID and a PointF in mutable properties. allFrames builds the fixed list of
 * entries, passing each dp offset through Utilities.dpToPx and converting the result to Float.
 */
package com.cylafen.villagephotoframe.models

import android.graphics.PointF
import androidx.annotation.DrawableRes
import com.cylafen.villagephotoframe.R
import com.cylafen.villagephotoframe.utils.Utilities

/**
 * Both properties are mutable vars, so anyone holding a Frame can change it after construction.
 */
class Frame {
    @DrawableRes
    var resourceId: Int = 0
    /**
     * Defaults to (0, 0) and stays there when the one-argument constructor is used.
     */
    var transparentPosition = PointF(0F, 0F)

    constructor(@DrawableRes resourceId: Int) {
        this.resourceId = resourceId

    }

    constructor(@DrawableRes resourceId: Int, transparentPosition: PointF) {
        this.resourceId = resourceId
        // Stores the caller's PointF object itself, so later changes made to that PointF through
        // another reference show up in this frame.
        this.transparentPosition = transparentPosition
    }

    companion object {
        /**
         * A custom getter with no backing field, so every read builds a new array of twenty new
         * Frame objects and calls Utilities.dpToPx again. Changing a Frame taken from one read
         * does not affect the next read. Entries run from frame_1 to frame_20 in order, so index i
         * holds frame_(i+1).
         */
        val allFrames: Array<Frame>
            get() = arrayOf(
                Frame(R.drawable.frame_1, PointF(Utilities.dpToPx(60).toFloat(), Utilities.dpToPx(60).toFloat())),
                Frame(R.drawable.frame_2, PointF(Utilities.dpToPx(50).toFloat(), Utilities.dpToPx(30).toFloat())),
                Frame(R.drawable.frame_3, PointF(Utilities.dpToPx(480).toFloat(), Utilities.dpToPx(60).toFloat())),
                Frame(R.drawable.frame_4, PointF(Utilities.dpToPx(100).toFloat(), Utilities.dpToPx(100).toFloat())),
                Frame(R.drawable.frame_5, PointF(Utilities.dpToPx(80).toFloat(), Utilities.dpToPx(200).toFloat())),
                Frame(R.drawable.frame_6, PointF(Utilities.dpToPx(60).toFloat(), Utilities.dpToPx(60).toFloat())),
                Frame(R.drawable.frame_7, PointF(Utilities.dpToPx(460).toFloat(), Utilities.dpToPx(60).toFloat())),
                Frame(R.drawable.frame_8, PointF(Utilities.dpToPx(60).toFloat(), Utilities.dpToPx(80).toFloat())),
                Frame(R.drawable.frame_9, PointF(Utilities.dpToPx(60).toFloat(), Utilities.dpToPx(60).toFloat())),
                Frame(R.drawable.frame_10, PointF(Utilities.dpToPx(510).toFloat(), Utilities.dpToPx(220).toFloat())),
                Frame(R.drawable.frame_11, PointF(Utilities.dpToPx(450).toFloat(), Utilities.dpToPx(50).toFloat())),
                Frame(R.drawable.frame_12, PointF(Utilities.dpToPx(420).toFloat(), Utilities.dpToPx(20).toFloat())),
                Frame(R.drawable.frame_13, PointF(Utilities.dpToPx(130).toFloat(), Utilities.dpToPx(30).toFloat())),
                Frame(R.drawable.frame_14, PointF(Utilities.dpToPx(50).toFloat(), Utilities.dpToPx(20).toFloat())),
                Frame(R.drawable.frame_15, PointF(Utilities.dpToPx(360).toFloat(), Utilities.dpToPx(30).toFloat())),
                Frame(R.drawable.frame_16, PointF(Utilities.dpToPx(440).toFloat(), Utilities.dpToPx(30).toFloat())),
                Frame(R.drawable.frame_17, PointF(Utilities.dpToPx(50).toFloat(), Utilities.dpToPx(190).toFloat())),
                Frame(R.drawable.frame_18, PointF(Utilities.dpToPx(70).toFloat(), Utilities.dpToPx(40).toFloat())),
                Frame(R.drawable.frame_19, PointF(Utilities.dpToPx(170).toFloat(), Utilities.dpToPx(10).toFloat())),
                Frame(R.drawable.frame_20, PointF(Utilities.dpToPx(70).toFloat(), Utilities.dpToPx(100).toFloat()))
            )
    }
}
