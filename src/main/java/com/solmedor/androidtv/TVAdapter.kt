/*
 * Shows a vertical list of categories, each row holding a title and a horizontal RecyclerView of
 * its channels fed by the row's own ChannelAdapter. The row layout comes from the "device_type"
 * preference: "tv" gives item_tv, and anything else (or a missing value) gives item_tv_phone.
 * setData replaces the whole list and redraws every row. Binding position 0 also asks that row's
 * first channel to take focus once layout has produced children.
 */
package com.solmedor.androidtv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solmedor.androidtv.Utils.setGradientText

class TVAdapter(private var categoryList: List<Category>) :
    RecyclerView.Adapter<TVAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = if (isTvDevice(parent.context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tv, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tv_phone, parent, false)
        }
        return CategoryViewHolder(view)
    }

    /**
     * The preference is read again on every call to onCreateViewHolder; a missing key defaults to
     * "phone" and therefore to the phone layout.
     */
    private fun isTvDevice(context: Context): Boolean {
        val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = preferences.getString("device_type", "phone")
        return deviceType == "tv"
    }
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categoryList[position]
        holder.bind(category)
        // Llama a focusFirstItem() si es la primera categoría (position == 0)
        if (position == 0) {
            holder.focusFirstItem()
        }
    }

    override fun getItemCount(): Int = categoryList.size

    fun setData(categoryList: List<Category>) {
        this.categoryList = categoryList
        notifyDataSetChanged()
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.TVTitle)
        val channelRecyclerView: RecyclerView = itemView.findViewById(R.id.TVRecyclerView)
        /**
         * Each holder keeps one ChannelAdapter across binds. bind reattaches it and swaps in the
         * new category's channels, so a recycled row never shows the previous category's list.
         */
        private val channelAdapter = ChannelAdapter()

        fun bind(category: Category) {
            channelRecyclerView.adapter = channelAdapter
            titleTextView.text = category.name
            // A new horizontal LinearLayoutManager is set on every bind.
            channelRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            channelAdapter.setChannels(category.lista)

            titleTextView.setGradientText(
                ContextCompat.getColor(itemView.context, R.color.color_ztv),
                ContextCompat.getColor(itemView.context, R.color.Gold),
                ContextCompat.getColor(itemView.context, R.color.color_ztv3)
            )
        }

        fun focusFirstItem() {
            channelRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener ends once children exist, or at once if the adapter is empty,
                    // where getChildAt(0) is null and the ?. skips focus. If the adapter has items
                    // but no children yet, it waits for a later layout pass. Each call to
                    // focusFirstItem adds its own listener, which removes itself when done.
                    if (channelRecyclerView.childCount > 0 || channelAdapter.itemCount == 0) {
                        val firstItemView = channelRecyclerView.getChildAt(0)
                        firstItemView?.requestFocus() // Enfoca el primer elemento
                        channelRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }
}
