/*
 * Shows ConfigOption items in a RecyclerView, inflating a layout per option type and tracking
 * which rows are selected. Selection runs in one of two modes fixed at construction: single mode
 * keeps one index in selectedPos, multiple mode keeps a per-position flag in selectMap.
 * resetSelect seeds either state from defaultValues. Clicks update that state, refresh the
 * affected rows, then call the caller's listener. getSelected reads the same state back as
 * positions.
 */
package com.galnoro.mome.ui.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.galnoro.mome.R
import com.galnoro.mome.model.ConfigOption

class ConfigOptionAdapter(
        private val mValues: List<ConfigOption>,
        private val defaultValues: List<Int>,
        private val mOnClickListener: View.OnClickListener,
        private val isMultiple:Boolean = false
) : RecyclerView.Adapter<ConfigOptionAdapter.ViewHolder>() {

    /**
     * Single mode only; -1 means nothing is selected, otherwise an index into mValues.
     */
    private var selectedPos = -1
    /**
     * Multiple mode only; keys are positions, and a missing key counts as unselected.
     */
    private val selectMap = HashMap<Int,Boolean>()

    init {
        resetSelect()
    }

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal is the view type, so onCreateViewHolder matches on the same ordinals.
        return mValues[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = when(viewType){
            ConfigOption.Type.TEXT_AND_IMG.ordinal->{
                LayoutInflater.from(parent.context).inflate(R.layout.item_config_option_text_img, parent, false)
            }
            ConfigOption.Type.IMG.ordinal->{
                LayoutInflater.from(parent.context).inflate(R.layout.item_config_option_img, parent, false)
            }
            ConfigOption.Type.TEXT.ordinal->{
                LayoutInflater.from(parent.context).inflate(R.layout.item_config_option_text, parent, false)
            }
            else ->{
                LayoutInflater.from(parent.context).inflate(R.layout.item_config_option_text, parent, false)
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        if(isMultiple){
            holder.itemView.isSelected = selectMap[position] ?: false
        }else {
            holder.itemView.isSelected = selectedPos == position
        }
        when(item.type){
            ConfigOption.Type.IMG->{
                // With a url set, the row shows item.bitmap; otherwise it shows item.drawable.
                if(item.url != null){
                    holder.mImageView.setImageBitmap(item.bitmap)
                }else {
                    holder.mImageView.setImageDrawable(item.drawable)
                }
            }
            ConfigOption.Type.TEXT->{
                // The !! requires the TEXT layout to contain tv_title, or binding throws.
                holder.mTitleView!!.text = item.title
            }
            ConfigOption.Type.TEXT_AND_IMG->{
                holder.mTitleView!!.text = item.title
                if(item.url != null){
                    holder.mImageView.setImageBitmap(item.bitmap)
                }else {
                    holder.mImageView.setImageDrawable(item.drawable)
                }
            }
            else -> {}
        }
        with(holder.itemView) {
            // The tag lets mOnClickListener read the clicked ConfigOption from v.tag.
            tag = item
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if(isMultiple){
                        // layoutPosition is read at click time, so the toggle hits the row's
                        // current position. A position with no entry becomes true on its first
                        // click.
                        if(selectMap.containsKey(holder.layoutPosition)){
                            selectMap[holder.layoutPosition] = !selectMap[holder.layoutPosition]!!
                        }else {
                            selectMap[holder.layoutPosition] = true
                        }
                        notifyItemChanged(holder.layoutPosition)
                        mOnClickListener.onClick(v)
                    }else {
                        // Clicking the already-selected row does nothing and skips the listener,
                        // so single mode cannot be cleared by a click. The old row is notified
                        // before selectedPos moves so it redraws unselected.
                        if(holder.layoutPosition != selectedPos){

                            notifyItemChanged(selectedPos)
                            selectedPos = holder.layoutPosition
                            notifyItemChanged(selectedPos)
                            mOnClickListener.onClick(v)
                        }
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * In multiple mode every position gets an entry: 3 items with defaults [0, 2] give {0:true,
     * 1:false, 2:true}. Single mode takes only the first default, so [2, 0] selects 2. No rows are
     * notified here.
     */
    fun resetSelect() {
        if(isMultiple){
            val count = mValues.size
            for (i in 0 until count){
                selectMap[i] = defaultValues.contains(i)
            }

        }else {
            selectedPos = if(defaultValues.isNotEmpty()){
                defaultValues.first()
            }else {
                -1
            }
        }
    }

    /**
     * Only rows whose state actually changes are refreshed.
     */
    fun clearSelect() {
        if(isMultiple){
            selectMap.forEach {
                if(it.value){
                    selectMap[it.key] = false
                    notifyItemChanged(it.key)
                }
            }
        }else{
            notifyItemChanged(selectedPos)
            selectedPos = -1
        }
    }

    /**
     * Multiple-mode order follows HashMap iteration. In single mode an out-of-range index gives an
     * empty list, e.g. default 5 with 3 items.
     */
    fun getSelected(): List<Int> {
        if(isMultiple){
            val result = ArrayList<Int>()
            selectMap.forEach {
                if(it.value){
                    result.add(it.key)
                }
            }
            return result
        }else {
            return if(selectedPos >= 0 && selectedPos < mValues.size){
                arrayListOf(selectedPos)
            }else {
                ArrayList()
            }
        }
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        // Image-only layouts have no title view
        val mTitleView: TextView? = mView.findViewById<View>(com.galnoro.common.R.id.tv_title) as? TextView
        /**
         * Typed non-null, so every inflated layout, including the text-only one, must contain
         * iv_present.
         */
        val mImageView: ImageView = mView.findViewById(R.id.iv_present)
    }

}
