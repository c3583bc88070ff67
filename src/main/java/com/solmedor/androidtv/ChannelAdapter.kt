/*
 * Shows channels in a RecyclerView built for D-pad navigation, with each row holding a name, an
 * icon and an optional coloured badge. setChannels replaces the backing list, and onBindViewHolder
 * fills each row through ChannelViewHolder.bind and attaches key and focus listeners that stop
 * focus past the last row and scroll the focused row to the start. A click stores the adapter's
 * list in DataHolder as the "tv" list and builds a PlayerActivity intent from the channel's
 * fields. When prot is "1", a PIN dialog must accept a four-digit code before that intent starts.
 */
package com.solmedor.androidtv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

/**
 * Every position used by binding, key handling and clicks indexes into channelList, which only
 * setChannels changes.
 */
class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    private val channelList = mutableListOf<Channel>() // Lista para almacenar los canales

    // Método para actualizar la lista de canales
    fun setChannels(channels: List<Channel>) {
        // Clearing then adding copies the caller's entries into the adapter's own list, so later
        // edits to the caller's list do not reach it.
        channelList.clear()
        channelList.addAll(channels)
        // notifyDataSetChanged rebinds every visible row, because no per-item diff is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_test, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channelList[position]
        holder.bind(channel)

        // Bloquea "derecha" en el último elemento
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Only the last index swallows DPAD_RIGHT, so focus cannot leave the row past its
                // end. With 5 channels, position 4 returns true and positions 0 to 3 return false,
                // letting focus move on. position is the value captured when this row was bound.
                if (position == channelList.size - 1) {
                    true // Consumimos el evento para evitar que se propague
                } else false
            } else false
        }

        // Desplazamiento automático cuando el ítem es enfocado
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            val recyclerView = view.parent as RecyclerView
            // The casts assume the item's parent is a RecyclerView that uses a
            // LinearLayoutManager.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager

            // Losing focus does nothing; only gaining it can scroll.
            if (hasFocus) {
                // Calculamos el desplazamiento necesario
                val viewLeft = view.left
                val targetPadding = recyclerView.paddingStart // Usamos el padding como margen
                // The scroll lines the item's left edge up with the list's start padding. An item
                // at left 420 with paddingStart 48 scrolls 372 pixels.
                val scrollAmount = viewLeft - targetPadding

                // Only positive amounts scroll, so an item already at or before the padding line
                // never pulls the list back.
                if (scrollAmount > 0) {
                    recyclerView.smoothScrollBy(scrollAmount, 0)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return channelList.size
    }

    /**
     * inner lets the click handler read the adapter's channelList directly.
     */
    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.textViewRecycler)
        private val iconImageView: ImageView = itemView.findViewById(R.id.poster_image)
        private val badgeView: TextView = itemView.findViewById(R.id.channelBadge)

        /**
         * The click listener is set once per holder, not per bind, and looks up the channel by
         * adapterPosition when the click happens.
         */
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION appears while the row is being removed or its data awaits a rebind,
                // and a click is then ignored.
                if (position != RecyclerView.NO_POSITION) {
                    val channel = channelList[position]
                    // This stores the adapter's own mutable list object, not a copy, so a later
                    // setChannels call also changes what DataHolder.channelList holds.
                    DataHolder.channelList = channelList
                    // The "tv" tag plus the emptied movie and series lists leave channelList as
                    // the only non-empty list in DataHolder.
                    DataHolder.currentListType = "tv"
                    DataHolder.movieList = emptyList() // Limpiar para no confundir
                    DataHolder.seriesList = emptyList()
                    // Extra keys are literals, so renaming one here changes the key the player
                    // receives. The licence key is spelled "drm_licence_uri", and position is the
                    // index within the list just stored in DataHolder.
                    val intent = Intent(itemView.context, PlayerActivity::class.java).apply {
                        putExtra("url", channel.uri)
                        putExtra("drm_licence_uri", channel.drm_license_url)
                        putExtra("drm_scheme", channel.drm_scheme)
                        putExtra("titulo", channel.name)
                        putExtra("position", position)
                        putExtra("prot",channel.prot)
                        putExtra("referer",channel.referer)
                        putExtra("user_agent",channel.user_agent)
                        putExtra("origin",channel.origin)
                        putExtra("web",channel.web)
                        putExtra("cookie",channel.cookie)
                        putExtra("agente",channel.agente)
                        putExtra("headers",channel.headers)
                        putExtra("check",channel.check)
                        putExtra("check2",channel.check2)
                        putExtra("cdn_url",channel.cdn_url)
                    }

                    // Only the exact string "1" marks a protected channel. Null, empty or any
                    // other value starts the player directly.
                    if (channel.prot == "1") {
                        // Mostrar diálogo para ingresar PIN si está protegido
                        mostrarDialogoPIN(itemView.context, intent)
                    } else {
                        // Lanzar la actividad si no necesita autenticación
                        itemView.context.startActivity(intent)
                    }
                }
            }
        }

        fun bind(channel: Channel) {
            titleTextView.text = channel.name
            // GlideUrl lets the icon request carry the X-Auth-Token header. No address leaves the placeholder.
            val glideUrl = if (channel.ico.isNullOrEmpty()) null else GlideUrl(channel.ico, LazyHeaders.Builder()
                .addHeader("X-Auth-Token", "YOUR_IMG_AUTH_TOKEN")
                .build())
            // Loading into the recycled ImageView replaces its earlier request, so a reused row
            // does not keep the previous channel's icon. A null glideUrl leaves the placeholder
            // showing.
            Glide.with(itemView.context)
                .load(glideUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)          // 💾 Activa caché eficiente
                .placeholder(R.drawable.no_camera)                 // 🖼️ Muestra mientras carga
                .into(iconImageView)                               // 🎯 Destino

            val badge = channel.badgeType
            // Visibility is set on every bind because holders are recycled. GONE makes an empty or
            // null badge take no layout space.
            if (badge.isNullOrEmpty()) {
                badgeView.visibility = View.GONE
            } else {
                badgeView.visibility = View.VISIBLE
                badgeView.text = badge.uppercase()

                // Matching uses the lowercased text, so "FUTBOL" and "futbol" get the same colour.
                // Any label not listed falls back to dark grey.
                val badgeColor = when (badge.lowercase()) {
                    "musica" -> Color.parseColor("#00DE85")
                    "futbol" -> Color.parseColor("#0075FA")
                    "en vivo" -> Color.RED
                    "+18" -> Color.parseColor("#AB0000")
                    "ufc/mma" -> Color.parseColor("#ED0000")
                    "basquet" -> Color.parseColor("#FA6400")
                    "24hs" -> Color.parseColor("#018F24")
                    "premium" -> Color.parseColor("#db009a")
                    else -> Color.DKGRAY
                }

                // A new GradientDrawable is built on each bind. cornerRadius is in pixels, not dp.
                val bg = GradientDrawable().apply {
                    cornerRadius = 6f
                    setColor(badgeColor)
                }

                badgeView.background = bg
            }
        }

        /**
         * The intent starts only after a correct four-digit entry, so closing the dialog any other
         * way never launches the player.
         */
        private fun mostrarDialogoPIN(context: Context, intent: Intent) {
            val builder = AlertDialog.Builder(context)
            val inflater = LayoutInflater.from(context)
            val dialogView = inflater.inflate(R.layout.dialog_pin, null)
            builder.setView(dialogView)

            val dialog = builder.create()
            // A null background removes the default dialog frame so the inflated layout's own
            // background shows.
            dialog.window?.setBackgroundDrawable(null)

            val etCodigo = dialogView.findViewById<EditText>(R.id.idEnterCode)

            etCodigo.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // This acts only when the text is exactly four characters. A wrong entry shows a
                // toast, shakes the field and clears it, and the clear calls this callback again
                // with an empty string, which is ignored.
                override fun afterTextChanged(s: Editable?) {
                    val input = s.toString()
                    if (input.length == 4) {
                        if (input == "6969") {
                            dialog.dismiss()
                            context.startActivity(intent)
                        } else {
                            Toast.makeText(context, "Codigo incorrecto...", Toast.LENGTH_SHORT).show()
                            val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                            etCodigo.startAnimation(shake)
                            etCodigo.text.clear()
                        }
                    }
                }
            })

            dialog.show()
            // Back closes the dialog without starting the activity.
            dialog.setCancelable(true)
        }
    }
}
