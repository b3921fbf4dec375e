/*
 * Feeds the frame list into a RecyclerView. Each cell is inflated from item_frame, made square
 * with side FrameChooserActivity.mWidth, and shows its frame's drawable. A tap hands the adapter
 * position and its Frame to the owner's onClick callback, so the adapter keeps no selection state
 * of its own.
 */
package com.cylafen.villagephotoframe.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cylafen.villagephotoframe.FrameChooserActivity
import com.cylafen.villagephotoframe.R
import com.cylafen.villagephotoframe.models.Frame

import kotlinx.android.synthetic.main.item_frame.view.*

class FrameAdapter(
    private val frames: ArrayList<Frame>,
    private val onClick: (position: Int, frame: Frame) -> Unit
) : RecyclerView.Adapter<FrameAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Passing parent with attachToRoot false gives the view layoutParams that the lines below
         * can resize; RecyclerView attaches the cell itself.
         */
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_frame, parent, false)
        // Square cells, each half the display width.
        view.layoutParams.width = FrameChooserActivity.mWidth
        view.layoutParams.height = FrameChooserActivity.mWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val frame = frames[position]
        holder.itemView.ivFrame.setImageResource(frame.resourceId)
        // Each bind replaces the listener, so a recycled cell reports the position and frame it
        // was last bound to.
        holder.itemView.setOnClickListener { onClick(position, frame) }
    }

    override fun getItemCount(): Int = frames.size
}
