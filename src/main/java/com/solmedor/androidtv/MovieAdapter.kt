/*
 * Builds a vertical list of category rows, each with a title, a count subtitle and a horizontal
 * strip of movie cards fed by the nested ChannelAdapter. The outer adapter picks a TV or phone row
 * layout from the stored device type and asks the first row to focus its first card once it is
 * laid out. Each card shows a colour-coded quality badge and a poster. D-pad focus scrolls the
 * strip and, in landscape, fills the host activity's hero views. Clicking a card stores the row's
 * list in DataHolder and starts PlayerActivity with that movie's extras.
 */
package com.solmedor.androidtv

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solmedor.androidtv.Utils.setGradientText

/**
 * Holds the rows to display and is replaced wholesale by setData, so a position always indexes the
 * current list.
 */
class MovieAdapter(private var categoryList: List<Category>) : RecyclerView.Adapter<MovieAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val context = parent.context
        // SharedPreferences is read for every created holder. Any stored value other than "tv", or
        // no value at all, gives the phone layout.
        val view = if (isTvDevice(context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_movie, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_movie_phone, parent, false)
        }
        return CategoryViewHolder(view)
    }

    private fun isTvDevice(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // A missing key falls back to "phone", and the elvis operator covers the nullable return
        // type of getString.
        val deviceType = sharedPref.getString("device_type", "phone") ?: "phone"
        return deviceType == "tv"
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categoryList[position])
        // Focus the first TV channel item
        if (position == 0) {
            holder.focusFirstItem()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(categoryList: List<Category>) {
        this.categoryList = categoryList
        // Every row is rebound, which also recreates each row's inner ChannelAdapter.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = categoryList.size

    // ViewHolder for each category row item
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.MovieTitle)
        private val subtitleTextView: TextView = itemView.findViewById(R.id.MovieSubtitle)
        /**
         * Left public so code outside the holder can reach the inner list; focusFirstItem observes
         * its layout.
         */
        val channelRecyclerView: RecyclerView = itemView.findViewById(R.id.MovieRecyclerView)

        fun bind(category: Category) {
            titleTextView.text = category.name
            // A new LayoutManager and ChannelAdapter are created on each bind. A recycled row
            // therefore drops the scroll position and state of the category it showed before.
            channelRecyclerView.layoutManager = LinearLayoutManager(
                itemView.context, RecyclerView.HORIZONTAL, false
            )
            channelRecyclerView.adapter = ChannelAdapter(category.lista)

            // The count comes from the category's list size, e.g. a list of 12 entries gives "12
            // peliculas".
            subtitleTextView.text = "${category.lista.size} peliculas"
            val startColor = ContextCompat.getColor(itemView.context, R.color.color_ztv)
            val middleColor = ContextCompat.getColor(itemView.context, R.color.Gold)
            val endColor = ContextCompat.getColor(itemView.context, R.color.color_ztv3)
            // The three colours are resolved from resources on each bind, then setGradientText
            // from Utils applies them to the title.
            titleTextView.setGradientText(startColor, middleColor, endColor)


        }

        /**
         * The inner list has no children until it lays out, so this waits for a layout pass. The
         * listener is removed once a child exists, or at once when the row has no items.
         */
        fun focusFirstItem() {
            channelRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // When the row has no items, getChildAt(0) returns null, so nothing is focused
                    // on that path.
                    if (channelRecyclerView.childCount > 0 || channelRecyclerView.adapter?.itemCount == 0) {
                        val firstChild = channelRecyclerView.getChildAt(0)
                        firstChild?.requestFocus()

                        // Remove the listener to prevent memory leaks
                        channelRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    /**
     * Adapter for one row's horizontal strip. It keeps the exact list it was built with, and the
     * click handler passes that list on to DataHolder.
     */
    class ChannelAdapter(private val channelList: List<Channel>) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

        inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleTextView: TextView = itemView.findViewById(R.id.text_movies)
            private val qualityTextView: TextView = itemView.findViewById(R.id.text_quality)
            private val iconImageView: ImageView = itemView.findViewById(R.id.image_movies)

            fun bind(movie: Channel) {
                titleTextView.text = movie.name
                // A null tipo is both shown and coloured as "HD".
                val tipo = movie.tipo ?: "HD" // Use actual type or default
                qualityTextView.text = tipo

                // Matching uses the upper-cased text, so "fhd" and "FHD" get the same colour. Any
                // label not listed, such as "SD", gets the fallback colour. "UHD" and "4K" share
                // one colour, as do "FHD" and "HD NUEVA".
                val badgeColor = when (tipo.uppercase()) {
                    "HD" -> "#ED0937".toColorInt()
                    "FHD" -> "#9918DE".toColorInt()
                    "UHD" -> "#FFBF00".toColorInt()
                    "4K" -> "#FFBF00".toColorInt()
                    "HD CAM" -> "#616161".toColorInt()
                    "SAGA" -> "#71D400".toColorInt()
                    "HD NUEVA" -> "#9918DE".toColorInt()
                    else -> "#7F8C8D".toColorInt() // Default gray for unknown types
                }

                // Create background drawable
                val shape = GradientDrawable()
                // The radius is converted from dp to pixels, e.g. a density of 2.0 gives 24 px. A
                // new drawable is made on each bind, so badges do not share state.
                shape.cornerRadius = 12 * itemView.resources.displayMetrics.density // 12dp corners
                shape.setColor(badgeColor)
                qualityTextView.background = shape
                val requestOptions = RequestOptions()
                    .transform(RoundedCorners(15)) // 15px de radio
                    .placeholder(R.drawable.no_camera).diskCacheStrategy(DiskCacheStrategy.ALL)
                // RoundedCorners takes pixels, so the poster rounding does not scale with screen
                // density.
                Glide.with(itemView.context).load(movie.ico).apply(requestOptions).into(iconImageView)
                itemView.setOnClickListener {
                    // adapterPosition is read at click time rather than captured at bind. It is
                    // NO_POSITION while the holder is being removed, and in that case the click is
                    // ignored.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        // The whole row becomes DataHolder.movieList and the other lists are
                        // cleared, so the "position" extra below is an index into this same list.
                        DataHolder.movieList = channelList
                        DataHolder.currentListType = "movie"
                        DataHolder.channelList = emptyList()
                        DataHolder.seriesList = emptyList()
                        val clickedMovie = channelList[position]
                        val intent = Intent(itemView.context, PlayerActivity::class.java).apply {
                            putExtra("url", clickedMovie.uri)
                            putExtra("drm_licence_uri", clickedMovie.drm_license_url)
                            putExtra("drm_scheme", clickedMovie.drm_scheme)
                            putExtra("titulo", clickedMovie.name)
                            putExtra("position", position)
                            putExtra("web", clickedMovie.web)
                        }
                        // The activity is started from the card's own context, whichever context
                        // inflated the row.
                        itemView.context.startActivity(intent)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vista_movie, parent, false)
            return ChannelViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            val channel = channelList[position]
            holder.bind(channel)

            // The key listener captures the bind-time position. Consuming DPAD_RIGHT on the last
            // card keeps focus from leaving the strip at its end. All other keys, and key-up
            // events, return false and follow the normal focus search.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (position == channelList.size - 1) {
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                false
            }
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                val recyclerView = holder.itemView.parent as? RecyclerView
                if (hasFocus) {
                    // The scroll distance aligns the focused card with the strip's start padding.
                    // For example, left 400 px with paddingStart 48 gives a 352 px scroll. A card
                    // already at or before the padding gives zero or less, so nothing scrolls.
                    val scrollX = holder.itemView.left - (recyclerView?.paddingStart ?: 0)
                    if (scrollX > 0) {
                        recyclerView?.smoothScrollBy(scrollX, 0)
                    }
                    val orientation = holder.itemView.context.resources.configuration.orientation
                    // The hero area is updated only in landscape; in portrait, focus just scrolls
                    // the strip.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Evitamos setear si no hay activity válida
                        val ctx = holder.itemView.context
                        // The card's context must itself be an AppCompatActivity. A wrapped
                        // context, a finishing or destroyed activity, or a layout without
                        // heroBackground ends the handler with no hero change.
                        val activity = ctx as? AppCompatActivity ?: return@setOnFocusChangeListener
                        if (activity.isFinishing || activity.isDestroyed) return@setOnFocusChangeListener

                        val heroBackground = activity.findViewById<ImageView>(R.id.heroBackground)
                            ?: return@setOnFocusChangeListener
                        val heroIcon = activity.findViewById<ImageView>(R.id.imageHeroIconPng)
                        val txtinfo = activity.findViewById<TextView>(R.id.textHeroInfo)
                        val txtsinopsis = activity.findViewById<TextView>(R.id.textHeroSinopsis)

                        // takeIf turns blank strings into null, so empty and whitespace-only
                        // fields are treated like missing ones.
                        val hero = channel.iconoHorizontal?.takeIf { it.isNotBlank() }
                        val icon = channel.iconpng?.takeIf { it.isNotBlank() }
                        val info = channel.info?.takeIf { it.isNotBlank() }
                        val sinopsis = channel.descripcion?.takeIf { it.isNotBlank() }

                        // Si no hay imagen horizontal, limpiar la anterior
                        if (hero != null) {
                            Glide.with(activity)
                                .load(hero)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter()
                                .into(heroBackground)
                        } else {
                            // Clearing the image keeps the previous card's picture from staying on
                            // screen for a movie that has none.
                            heroBackground.setImageDrawable(null)
                        }

                        // Icono PNG: visible solo si hay imagen
                        heroIcon?.let {
                            if (icon != null) {
                                it.visibility = View.VISIBLE
                                Glide.with(activity).load(icon).diskCacheStrategy(DiskCacheStrategy.ALL).into(it)
                            } else {
                                it.visibility = View.GONE
                            }
                        }

                        // Absent text views are skipped. Missing text is written as an empty
                        // string, so the previous movie's details are cleared.
                        txtinfo?.text = info ?: ""
                        txtsinopsis?.text = sinopsis ?: ""
                    }
                }
            }
        }

        override fun getItemCount(): Int = channelList.size
    }
}
