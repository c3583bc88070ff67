/*
 * Shows the movie catalogue as category rows through MovieAdapter, loading a JSON array from a
 * per-user URL held by SessionManager. onCreateView builds the view and registers a listener on
 * the "preferenciasUser" preferences, so a change to "movies_tv" reloads the list; onDestroyView
 * removes that listener. Each load decrypts the stored URL and issues a Volley GET on the
 * fragment's own queue. On success it parses the body with Gson and installs a fresh adapter.
 */
package com.solmedor.androidtv

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solmedor.androidtv.Utils.CryptoUtils

import org.json.JSONArray
import org.json.JSONException

class MovieFragment : Fragment() {

    /**
     * Set in onCreateView before the listener is registered, so onDestroyView can always
     * unregister through it.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only when a response arrives, then handed straight to the new adapter.
     */
    private lateinit var categoryList: List<Category>
    /**
     * A Lazy object rather than a `by lazy` delegate, so onDestroy can check isInitialized and
     * avoid creating a queue only to stop it.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(requireContext()) }

    /**
     * Any other key written to the same preferences file is ignored. The reload calls
     * requireContext, so it needs the fragment to be attached.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "movies_tv" -> cargar_lista()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflar el layout correcto según el tipo de dispositivo
        val view = if (isTvDevice()) {
            inflater.inflate(R.layout.item_recyclerview_tv, container, false)
        } else {
            inflater.inflate(R.layout.item_recyclerview_phone, container, false)
        }

        recyclerView = view.findViewById(R.id.MainRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        prefs = requireContext().getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
        // This registration pairs with the unregister in onDestroyView, so each recreated view
        // registers once.
        if (isAdded) prefs.registerOnSharedPreferenceChangeListener(prefListener)

        // Cargar lista de películas inicialmente
        val context = requireContext()
        val sessionManager = SessionManager.getInstance(context)
        val listurl = sessionManager.moviesusuario()
        val miuser = sessionManager.obtenerEmailUsuario()
        // The initial load runs only when both values are present and otherwise just logs. Later
        // reloads go through the checks in loadListFromUrl, which show a toast instead.
        if (listurl.isNotEmpty() && miuser.isNotEmpty()) {
            loadListFromUrl(listurl, miuser)
        } else {
            Log.d("TvFragment", "Lista o usuario no disponibles al iniciar")
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    // Método para detectar tipo de dispositivo
    private fun isTvDevice(): Boolean {
        val sharedPref = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = sharedPref.getString("device_type", "phone") ?: "phone"
        return deviceType == "tv"
    }

    fun refreshContent() {
        cargar_lista()
        // The toast appears as soon as the request is queued, before any response or error
        // arrives.
        Toast.makeText(requireContext(), "Lista actualizada", Toast.LENGTH_SHORT).show()
    }

    private fun cargar_lista() {
        val context = requireContext()
        val sessionManager = SessionManager.getInstance(context)
        val listurl = sessionManager.moviesusuario()
        val miuser = sessionManager.obtenerEmailUsuario()
        loadListFromUrl(listurl, miuser)
    }

    private fun loadListFromUrl(listurl: String, miuser: String) {
        // The user is checked before the URL, so when both are missing only the login message is
        // shown.
        if (miuser.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Usuario no válido. Por favor inicie sesión.", Toast.LENGTH_SHORT).show()
            return
        }

        if (listurl.isEmpty()) {
            Toast.makeText(requireContext(), "No hay lista disponible aún", Toast.LENGTH_SHORT).show()
            return
        }

        // The stored value is not used as the URL directly; it first goes through
        // CryptoUtils.decryptAES2.
        val decryptedUrl = CryptoUtils.decryptAES2(requireContext(), listurl)
        val jsonArrayRequest = object : JsonArrayRequest(
            Method.GET, decryptedUrl, null,
            Response.Listener { response: JSONArray ->
                val jsonString = response.toString()
                categoryList = parseJson(jsonString)
                // Each successful response installs a new MovieAdapter rather than calling
                // setData. The rows are rebuilt and the first row requests focus again.
                recyclerView.adapter = MovieAdapter(categoryList)
            },
            Response.ErrorListener { error ->
                context?.let { Toast.makeText(it, "No se pudo actualizar", Toast.LENGTH_SHORT).show() }
                error.printStackTrace()
            }
        ) {
            // Replaces the default headers with a single User-Agent entry.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = "ZTV/2.5"
                return headers
            }
        }

        // One request queue per fragment, stopped when the fragment is destroyed.
        requestQueue.value.add(jsonArrayRequest)
    }

    private fun parseJson(jsonString: String): List<Category> {
        return try {
            // The array is serialized again and handed to Gson, which maps each element onto
            // Category through the TypeToken. A JSONException gives an empty list, so the screen
            // shows no rows.
            val jsonArray = JSONArray(jsonString)
            val gson = Gson()
            val typeToken = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(jsonArray.toString(), typeToken)
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    }
}
