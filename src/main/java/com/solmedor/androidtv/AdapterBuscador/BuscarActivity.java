/*
 * Lets the user search a TV, movie or series list loaded over the network and open a result.
 * onCreate first needs a stored email and a device ID. If either is empty it shows a toast and
 * leaves. Otherwise it picks an encrypted list URL from SessionManager by the "tipo" extra,
 * decrypts it, and cargarLista fetches JSON categories with Volley and flattens them into
 * listaCanales. Each text change calls filtrarResultados, which refills listaFiltrada, the same
 * list the adapter holds. A click opens an episode popup when the item has a temporada, or else
 * sends the channel's fields to PlayerActivity, behind a PIN dialog when prot is "1".
 */
package com.solmedor.androidtv.AdapterBuscador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmedor.androidtv.Category;
import com.solmedor.androidtv.Channel;
import com.solmedor.androidtv.EpisodeAdapter;
import com.solmedor.androidtv.PlayerActivity;
import com.solmedor.androidtv.R;
import com.solmedor.androidtv.SessionManager;
import com.solmedor.androidtv.Utils.CryptoUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuscarActivity extends AppCompatActivity {
    private EditText etBusqueda;
    private ImageView btnBack;
    private RecyclerView recyclerResultados;
    /**
     * Full flattened result of the last successful load; the filter always starts from this list.
     */
    private List<Channel> listaCanales = new ArrayList<>();
    /**
     * The adapter keeps this exact reference, so the list is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Channel> listaFiltrada = new ArrayList<>();
    private BuscarAdapter buscarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador);

        etBusqueda = findViewById(R.id.et_busqueda);
        btnBack = findViewById(R.id.btn_back);
        recyclerResultados = findViewById(R.id.recycler_resultados);
        recyclerResultados.setLayoutManager(new LinearLayoutManager(this));
        buscarAdapter = new BuscarAdapter(listaFiltrada);
        recyclerResultados.setAdapter(buscarAdapter);

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "preferenciasUser", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("Email", "");

        // Obtener el ID del dispositivo
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The email defaults to an empty string when the key was never saved, so a missing login
        // takes this branch.
        if (email.isEmpty() || deviceId.isEmpty()) {
            Toast.makeText(this, "Usuario no valido no se puede mostrar el contenido...", Toast.LENGTH_SHORT).show();
            // Leaves the activity before any listener is attached or any list is requested.
            onBackPressed();
        } else {
            // Configurar el listener para los clics en los ítems usando el método interno
            buscarAdapter.setOnCanalClickListener(channel -> {
                // Verificar si el canal tiene episodios (serie)
                if (channel.getTemporada() != null && !channel.getTemporada().isEmpty()) {
                    showEpisodePopup(channel);  // Mostrar popup para series
                } else {
                    abrirPlayer(channel); // De lo contrario, abrir el reproductor
                }
            });

            btnBack.setOnClickListener(v -> onBackPressed());

            etBusqueda.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke against whatever is loaded so far. Text typed before
                    // the response arrives filters an empty list, and a completed load then shows
                    // the full list.
                    filtrarResultados(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Obtener el tipo de lista a mostrar desde el Intent
            String tipo = getIntent().getStringExtra("tipo");
            if (tipo == null) tipo = "tv"; // Por defecto mostrar TV

            // Obtener la URL de la lista según el tipo
            SessionManager sessionManager = SessionManager.getInstance(this);
            String urlEncriptada = "";
            // Although default comes first, it is taken only when no case matches, so "tv" and any
            // unknown value both use listusuario.
            switch (tipo) {
                default:
                    urlEncriptada = sessionManager.listusuario();
                    break;
                case "movies":
                    urlEncriptada = sessionManager.moviesusuario();
                    break;
                case "series":
                    urlEncriptada = sessionManager.seriesusuario();
                    break;
            }

            // A null or empty stored value loads nothing and shows no message, so the results stay
            // empty.
            if (urlEncriptada != null && !urlEncriptada.isEmpty()) {
                String url = CryptoUtils.decryptAES2(this, urlEncriptada);
                // An empty decrypted result gives a toast instead of a request.
                if (!url.isEmpty()) {
                    cargarLista(url);
                } else {
                    Toast.makeText(this, "URL no encontrada en preferencias", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Método para abrir el reproductor
    private void abrirPlayer(Channel canal) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", canal.getUri());
        intent.putExtra("drm_licence_uri", canal.getDrm_license_url());
        intent.putExtra("drm_scheme", canal.getDrm_scheme());
        intent.putExtra("titulo", canal.getName());
        intent.putExtra("prot", canal.getProt());
        intent.putExtra("web", canal.getWeb());
        intent.putExtra("cookie", canal.getCookie());
        intent.putExtra("agente", canal.getAgente());
        intent.putExtra("headers", canal.getHeaders());
        intent.putExtra("check", canal.getCheck());
        intent.putExtra("check2", canal.getCheck2());
        intent.putExtra("cdn_url", canal.getCdn_url());


        // Only the exact string "1" asks for the PIN. Calling equals on the literal keeps a null
        // prot from throwing, and null or any other value starts the player directly.
        if("1".equals(canal.getProt())){
            mostrarDialogoPIN(this, intent);
        }else {
            startActivity(intent);
        }

    }

    // Método para mostrar el popup de episodios
    private void showEpisodePopup(Channel channel) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_episode_list, null);
        // Sized to its content; being focusable lets it take key input, and touches outside it
        // dismiss it.
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        TextView titleTextView = popupView.findViewById(R.id.seriesTitleTextView);
        titleTextView.setText(channel.getName());

        RecyclerView episodeRecyclerView = popupView.findViewById(R.id.episodeRecyclerView);
        episodeRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Pasar la lista de episodios al EpisodeAdapter
        EpisodeAdapter episodeAdapter = new EpisodeAdapter(channel.getTemporada());
        episodeRecyclerView.setAdapter(episodeAdapter);

        // The results list is used only to reach the window; the popup is centred with no offset.
        popupWindow.showAtLocation(recyclerResultados, android.view.Gravity.CENTER, 0, 0);
    }

    // Método para mostrar el diálogo para ingresar el PIN
    public static void mostrarDialogoPIN(Context context, Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogPin = inflater.inflate(R.layout.dialog_pin, null);
        builder.setView(dialogPin);

        AlertDialog dialog = builder.create();
        // Clears the window background so only the custom layout's own drawing shows; the null
        // check guards the case where no window is attached.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        EditText editText = dialogPin.findViewById(R.id.idEnterCode);

        // Listener para verificar el PIN ingresado
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No usado
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No usado
            }

            @Override
            public void afterTextChanged(Editable s) {
                String enteredPin = s.toString();

                // Nothing happens until exactly four characters are entered. A wrong entry is
                // cleared, so the next attempt starts again from zero.
                if (enteredPin.length() == 4) {  // El PIN tiene 4 dígitos
                    if (enteredPin.equals("6969")) {  // PIN correcto
                        dialog.dismiss();  // Cerrar el diálogo si el PIN es correcto
                        context.startActivity(intent);  // Abrir la actividad correspondiente
                    } else {
                        Toast.makeText(context, "Codigo incorrecto...", Toast.LENGTH_SHORT).show();  // Mensaje de error
                        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);  // Animación de shake
                        editText.startAnimation(shake);
                        // Clearing fires afterTextChanged again with length 0, which matches no
                        // branch, so it does not loop.
                        editText.setText(""); // Limpiar el texto para que el usuario lo ingrese de nuevo
                    }
                }
            }
        });

        dialog.show();
        // Back or an outside tap closes the dialog without starting the intent.
        dialog.setCancelable(true);
    }

    // Método para cargar la lista de canales desde la URL
    private void cargarLista(String url) {
        // A new request queue is created on every call.
        com.android.volley.RequestQueue requestQueue = Volley.newRequestQueue(this);

        com.android.volley.toolbox.JsonArrayRequest jsonArrayRequest = new com.android.volley.toolbox.JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // Usar Gson para parsear la respuesta
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Category>>(){}.getType();
                        // A JSON array of categories, each holding its own channel list, is turned
                        // into Category objects; any exception while parsing or flattening is
                        // caught below and only logged.
                        List<Category> categories = gson.fromJson(response.toString(), listType);

                        // Procesar las categorías
                        listaCanales.clear();
                        // Channels keep category order; for example, categories with 3 and 5
                        // channels give 8 entries, the first category's 3 coming first.
                        for (Category category : categories) {
                            listaCanales.addAll(category.getLista());
                        }

                        // Inicializar la lista filtrada con todos los canales
                        listaFiltrada.clear();
                        listaFiltrada.addAll(listaCanales);
                        // Resets the view to every channel, whatever text is already in the search
                        // box.
                        buscarAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("BuscarActivity", "Error al parsear datos: " + e.getMessage(), e);
                    }
                },
                error -> Log.e("BuscarActivity", "Error al cargar datos: " + error.getMessage(), error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "ZTV/2.5");
                return headers;
            }
        };

        requestQueue.add(jsonArrayRequest);
    }

    // Método para filtrar los resultados según el texto de búsqueda
    private void filtrarResultados(String query) {
        listaFiltrada.clear();
        // An empty query, such as after deleting all the text, brings back every loaded channel.
        if (query.isEmpty()) {
            listaFiltrada.addAll(listaCanales); // Si no hay texto, mostrar todos
        } else {
            // Both sides are lowercased for a case-insensitive substring match, so "sport" finds
            // "ESPN Sports". Null channels and channels without a name are skipped.
            String queryLower = query.toLowerCase();

            for (Channel channel : listaCanales) {
                // Verificar si el nombre del canal no es nulo y contiene la consulta
                if (channel != null && channel.getName() != null &&
                        channel.getName().toLowerCase().contains(queryLower)) {
                    listaFiltrada.add(channel);
                }
            }
        }
        buscarAdapter.notifyDataSetChanged();
    }


}
