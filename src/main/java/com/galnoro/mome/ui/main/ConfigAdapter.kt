/*
 * Lists ConfigItem titles in a RecyclerView with at most one selected row, starting at the first
 * supported item. Unsupported items keep their positions but are bound as hidden, zero-size rows.
 * A click on a different row moves selectedPos, rebinds the old and new rows to update their
 * selected state, then forwards the click; the row's tag carries its ConfigItem.
 */
package com.galnoro.mome.ui.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.galnoro.mome.R
import com.galnoro.mome.model.ConfigItem

/**
 * [RecyclerView.Adapter] that displays [ConfigItem]s and calls the given
 * click listener when the selected item changes.
 */
class ConfigAdapter(
        private val mValues: List<ConfigItem>,
        private val mOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<ConfigAdapter.ViewHolder>() {
    /**
     * -1 means no row is selected; it changes only in init and on a row click.
     */
    var selectedPos = -1
        private set

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleView: TextView = mView as TextView

        override fun toString(): String {
            return super.toString() + " '" + mTitleView.text + "'"
        }
    }

    /**
     * For items [unsupported, supported, supported] the scan stops at position 1, so selectedPos
     * starts at 1.
     */
    init {
        val size = mValues.size
        for (position in 0 until size) {
            if (mValues[position].isSupported()) {
                selectedPos = position
                break
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_config, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.itemView.isSelected = selectedPos == position
        holder.mTitleView.text = item.title

        // Unsupported items stay in the data but are hidden and given zero size, so they take no
        // space. A recycled view gets its shown state and layout size back for a supported item.
        if (!item.isSupported()) {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = ViewGroup.LayoutParams(0, 0)
        } else {
            holder.itemView.visibility = View.VISIBLE
            holder.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        with(holder.itemView) {
            // The tag lets the outer click listener find which ConfigItem the clicked view belongs
            // to.
            tag = item

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Clicking the row that is already selected does nothing and does not call the
                    // listener. selectedPos is updated before the listener runs, so it can read
                    // the new selection.
                    if (holder.layoutPosition != selectedPos) {
                        notifyItemChanged(selectedPos)
                        selectedPos = holder.layoutPosition
                        notifyItemChanged(selectedPos)
                        mOnClickListener.onClick(view)
                    }
                }
            })
        }
    }

    /**
     * Scans in the same order as init, so until the user clicks it returns the item at the initial
     * selectedPos, or null when no item is supported.
     */
    fun firstSupportedItem(): ConfigItem? {
        for (item in mValues) {
            if (item.isSupported())  return item
        }
        return null
    }

    /**
     * Hidden unsupported items are counted too, so positions match indexes in mValues.
     */
    override fun getItemCount(): Int = mValues.size

}
