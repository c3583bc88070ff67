package com.solmedor.androidtv.AdapterBuscador;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.solmedor.androidtv.Channel;
import com.solmedor.androidtv.R;

import java.util.List;

public class BuscarAdapter extends RecyclerView.Adapter<BuscarAdapter.BuscarViewHolder> {
    private List<Channel> channelList;
    private OnCanalClickListener onCanalClickListener;

    // Constructor que recibe la lista de canales
    public BuscarAdapter(List<Channel> channelList) {
        this.channelList = channelList;
    }

    // Método para configurar el listener
    public void setOnCanalClickListener(OnCanalClickListener listener) {
        this.onCanalClickListener = listener;
    }

    @NonNull
    @Override
    public BuscarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_canal_busqueda, parent, false);
        return new BuscarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BuscarViewHolder holder, int position) {
        Channel channel = channelList.get(position);

        // Verificar si el canal es nulo y manejarlo
        if (channel == null) {
            holder.tvNombre.setText("Canal desconocido");
            holder.imgLogo.setImageResource(R.drawable.no_camera);
            holder.itemView.setOnClickListener(null);
            return; // Si el canal es nulo, no se hace nada más
        }

        // Mostrar el nombre del canal
        holder.tvNombre.setText(channel.getName());

        // Crear GlideUrl con headers personalizados; sin dirección queda el placeholder
        GlideUrl glideUrl = channel.getIco() == null || channel.getIco().isEmpty() ? null : new GlideUrl(channel.getIco(),
                new LazyHeaders.Builder()
                        .addHeader("X-Auth-Token", "YOUR_IMG_AUTH_TOKEN")
                        .build());

        // Cargar la imagen con Glide
        Glide.with(holder.itemView.getContext())
                .load(glideUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_camera)
                .into(holder.imgLogo);

        // Manejar clic en el ítem y llamar al listener
        holder.itemView.setOnClickListener(v -> {
            if (onCanalClickListener != null) {
                onCanalClickListener.onCanalClick(channel); // Notificar a la actividad
            }
        });
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }

    // Interfaz OnCanalClickListener para manejar el clic en el ítem
    public interface OnCanalClickListener {
        void onCanalClick(Channel canal);
    }

    static class BuscarViewHolder extends RecyclerView.ViewHolder {
        TextView tvNombre;
        ImageView imgLogo;

        public BuscarViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombre = itemView.findViewById(R.id.tv_nombre_canal_busqueda);
            imgLogo = itemView.findViewById(R.id.img_logo_canal_busqueda);
        }
    }
}
