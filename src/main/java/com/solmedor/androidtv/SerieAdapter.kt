/*
 * Lays out series as vertical rows of categories, each row a horizontal strip of series cards, and
 * opens an episode popup when a card is clicked. SerieAdapter picks a TV or phone row layout from
 * the device_type preference and binds each Category through CategoryViewHolder, which gives the
 * row a new ChannelAdapter over the category's channels. ChannelAdapter scrolls the row to follow
 * D-pad focus and blocks right presses at the row's end, while ChannelViewHolder loads the poster,
 * shows an optional type badge and, on click, writes the row's channels into DataHolder before
 * showing the popup. setData replaces the whole list and redraws it.
 */
package com.solmedor.androidtv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solmedor.androidtv.Utils.setGradientText

class SerieAdapter(var categoryList: List<Category>) : RecyclerView.Adapter<SerieAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val context = parent.context
        // The preference is read for every new view holder, so a changed device_type affects only
        // holders created afterwards; existing holders keep their layout.
        val itemView = if (isTvDevice(context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_serie, parent, false) // Layout para TV
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_serie_phone, parent, false) // Layout para teléfono
        }
        return CategoryViewHolder(itemView)
    }

    private fun isTvDevice(context: Context): Boolean {
        val prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // A missing key counts as "phone"; only the exact lowercase value "tv" selects the TV
        // layout.
        val deviceType = prefs.getString("device_type", "phone") // Default is 'phone'
        return deviceType == "tv"
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categoryList[position]
        holder.bind(category)
    }

    override fun getItemCount(): Int = categoryList.size

    fun setData(categoryList: List<Category>) {
        this.categoryList = categoryList
        // notifyDataSetChanged rebinds every visible row, since no per-item differences are
        // computed.
        notifyDataSetChanged()
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.categoryTitle3)
        private val channelRecyclerView: RecyclerView = itemView.findViewById(R.id.channelRecyclerView3)

        fun bind(category: Category) {
            titleTextView.text = category.name
            // A new layout manager and adapter are set on every bind, so a recycled row never
            // shows channels of the category it held before.
            channelRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            channelRecyclerView.adapter = ChannelAdapter(category.lista)

            titleTextView.setGradientText(
                ContextCompat.getColor(itemView.context, R.color.color_ztv),
                ContextCompat.getColor(itemView.context, R.color.Gold),
                ContextCompat.getColor(itemView.context, R.color.color_ztv3)
            )
        }
    }

    inner class ChannelAdapter(private val channelList: List<Channel>) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.vista_series, parent, false)
            return ChannelViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            holder.bind(channelList[position])

            // Returning true for a right press on the last card consumes it, so focus does not
            // move past the row's end; any other key falls through to default handling. With 5
            // channels only the card at position 4 blocks the press.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && position == channelList.size - 1) {
                    true  // Consume the event to prevent scrolling beyond the last item
                } else {
                    false
                }
            }

            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                val recyclerView = view.parent as RecyclerView
                if (hasFocus) {
                    // When a card gains focus the row scrolls so the card's left edge lines up
                    // with the start padding: a card at left 300 px with 40 px padding scrolls the
                    // row 260 px, while a card at or left of the padding gives zero or less and no
                    // scroll.
                    val scrollPosition = view.left - recyclerView.paddingStart
                    if (scrollPosition > 0) {
                        recyclerView.smoothScrollBy(scrollPosition, 0)
                    }
                }
            }
        }

        override fun getItemCount(): Int = channelList.size

        inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val iconImageView: ImageView = itemView.findViewById(R.id.image_series)
            private val titleTextView: TextView = itemView.findViewById(R.id.text_series)
            private val badgeTextView: TextView = itemView.findViewById(R.id.text_badge)

            fun bind(channel: Channel) {
                // Ocultar el badge predeterminadamente
                badgeTextView.visibility = View.GONE
                badgeTextView.text = ""
                badgeTextView.background = null

                // Configurar la imagen y el título
                val options = RequestOptions().transform(RoundedCorners(15))
                Glide.with(itemView.context)
                    .load(channel.ico)
                    .apply(options)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_camera)
                    .into(iconImageView)

                titleTextView.text = channel.name

                val tipo = channel.tipo

                // Verificar si el tipo es vacío o es igual a "SERIE"
                val tipoBadge = tipo?.takeIf { it.isNotEmpty() && !it.equals("SERIE", ignoreCase = true) } ?: ""

                if (tipoBadge.isNotEmpty()) {
                    // Mostrar el badge y configurarlo
                    badgeTextView.visibility = View.VISIBLE
                    badgeTextView.text = tipoBadge

                    // Checks run in order and match substrings, so a type containing both phrases
                    // takes the first color, and "NUEVA SERIE HD" gets the same color as "NUEVA
                    // SERIE".
                    val badgeColor = when {
                        tipoBadge.contains("NUEVA SERIE", ignoreCase = true) -> Color.parseColor("#FA3025")
                        tipoBadge.contains("EPISODIO NUEVO", ignoreCase = true) -> Color.parseColor("#E80065")
                        else -> Color.DKGRAY // Un color predeterminado para otros tipos
                    }

                    val drawable = GradientDrawable().apply {
                        // Converts 12 dp to pixels; at density 2.0 the radius is 24 px.
                        cornerRadius = 12 * itemView.resources.displayMetrics.density
                        setColor(badgeColor)
                    }

                    badgeTextView.background = drawable
                } else {
                    // Ocultar el badge completamente si el tipo es vacío o "SERIE"
                    badgeTextView.visibility = View.GONE
                }



                itemView.setOnClickListener {
                    // The click stores this row's full card list, not just the clicked card, as
                    // the series list, sets the list type to "series" and empties the channel and
                    // movie lists.
                    DataHolder.seriesList = channelList// Todos los canales
                    DataHolder.currentListType = "series"
                    DataHolder.channelList = emptyList()
                    DataHolder.movieList = emptyList()
                    showEpisodePopup(channel)
                }
            }

            private fun showEpisodePopup(channel: Channel) {
                // Inflating with a null root ignores the layout root's own size parameters; the
                // window size comes from the WRAP_CONTENT values passed to PopupWindow.
                val popupView = LayoutInflater.from(itemView.context).inflate(R.layout.popup_episode_list, null)
                val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                popupWindow.isOutsideTouchable = true
                // A focusable popup receives key input such as D-pad and back presses.
                popupWindow.isFocusable = true

                // Establecer el título de la serie
                val seriesTitleTextView: TextView = popupView.findViewById(R.id.seriesTitleTextView)
                seriesTitleTextView.text = channel.name

                val episodeRecyclerView: RecyclerView = popupView.findViewById(R.id.episodeRecyclerView)
                episodeRecyclerView.layoutManager = LinearLayoutManager(itemView.context)
                // Each popup gets its own EpisodeAdapter over channel.temporada of the clicked
                // card.
                episodeRecyclerView.adapter = EpisodeAdapter(channel.temporada)

                // Mostrar el popup
                popupWindow.showAtLocation(itemView, Gravity.CENTER, 0, 0)
            }
        }
    }
}
