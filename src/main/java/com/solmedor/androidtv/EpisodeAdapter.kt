/*
 * Shows a fixed list of Channel items as episode rows and starts PlayerActivity for the row
 * clicked. The list comes in through the constructor and is never replaced, so positions stay
 * valid for the adapter's whole life. Each bind sets the title, loads a rounded icon through Glide
 * and installs the click listener. A click sends the whole list with the chosen index, flagged as
 * a series, so the player gets the other episodes along with the chosen one.
 */
package com.solmedor.androidtv

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

class EpisodeAdapter(private val channelList: List<Channel>) :
    RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(channelList[position])
    }

    override fun getItemCount(): Int = channelList.size

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.episodeTitle)
        private val iconImageView: ImageView = itemView.findViewById(R.id.episodeIcon)

        init {
            // Making the row focusable lets D-pad navigation select it.
            itemView.isFocusable = true
        }

        fun bind(episode: Channel) {
            titleTextView.text = episode.name
            // The RoundedCorners radius of 10 is in pixels. Because DiskCacheStrategy.ALL is used,
            // the rounded result is cached along with the source.
            val requestOptions = RequestOptions().transform(RoundedCorners(10))

            Glide.with(itemView.context)
                .load(episode.ico)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(requestOptions)
                .placeholder(R.drawable.no_camera)
                .into(iconImageView)

            // The listener is replaced on every bind, and it reads adapterPosition at click time
            // rather than using the item passed to bind.
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val ep = channelList[pos]
                    val intent = Intent(itemView.context, PlayerActivity::class.java).apply {
                        putExtra("url", ep.uri)
                        putExtra("drm_licence_uri", ep.drm_license_url)
                        putExtra("titulo", ep.name)
                        // The list is copied into an ArrayList because ArrayList is Serializable
                        // and so can go in an Intent extra, while a plain Kotlin List cannot.
                        putExtra("channel_list", ArrayList(channelList))
                        putExtra("position", pos)
                        putExtra("esSerie", true)                       // true = es una serie
                    }
                    itemView.context.startActivity(intent)
                }
            }
        }
    }
}
