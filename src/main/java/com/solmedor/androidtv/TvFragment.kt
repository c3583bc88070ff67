/*
 * Shows a list of categories in a RecyclerView, fetched as a JSON array from a URL that is kept
 * encrypted in the session and decrypted before each request. onCreateView picks a TV or phone
 * layout, installs an empty adapter, registers a preference listener and loads at once when both
 * the stored list and user email exist. Later loads come from refreshContent or from a change to
 * "lista_tv", both going through cargar_lista into loadListFromUrl. Each successful response
 * replaces categoryList and its adapter.
 */
package com.solmedor.androidtv

import android.app.Activity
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

import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solmedor.androidtv.Utils.CryptoUtils

import org.json.JSONArray
import org.json.JSONException

class TvFragment : Fragment() {
    lateinit var  recyclerView: RecyclerView
     lateinit var categoryList: List<Category>
    private lateinit var prefs: SharedPreferences
    /**
     * Created on first use, so onDestroy checks isInitialized to avoid building a queue only to
     * stop it.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(requireContext()) }

    /**
     * Only the "lista_tv" key triggers a reload; the listener is registered between onCreateView
     * and onDestroyView, since cargar_lista needs requireContext.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "lista_tv"){
            cargar_lista()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any stored device type other than "tv", including a missing one, picks the phone layout.
        val view = if (isTvDevice()) {
            inflater.inflate(R.layout.item_recyclerview_tv, container, false)
        } else {
            inflater.inflate(R.layout.item_recyclerview_phone, container, false)
        }

        // Se empieza con una lista vacía hasta que llegue la respuesta
        recyclerView = view.findViewById(R.id.MainRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        categoryList = emptyList()
        recyclerView.adapter = TVAdapter(categoryList)

        prefs = requireContext().getSharedPreferences("preferenciasUser", Activity.MODE_PRIVATE)
        if (isAdded) {
            prefs.registerOnSharedPreferenceChangeListener(prefListener)
        }
        val sessionManager = SessionManager.getInstance(requireContext())
        val listaGuardada = sessionManager.listusuario()
        val miUser = sessionManager.obtenerEmailUsuario()
        // The first load needs both values; otherwise only a log line is written, whereas
        // cargar_lista always calls loadListFromUrl and lets it show a toast.
        if (listaGuardada.isNotEmpty() && miUser.isNotEmpty()) {
            loadListFromUrl(listaGuardada, miUser)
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
    private fun isTvDevice(): Boolean {
        val prefs = requireContext().getSharedPreferences(
            "user_preferences",
            Activity.MODE_PRIVATE
        )
        return prefs.getString("device_type", "phone") == "tv"
    }
    // Método para forzar la actualización de la lista
    fun refreshContent() {
        // The toast appears right after the request is queued, before any response, so it shows
        // even if the request later fails.
        cargar_lista()
         Toast.makeText(requireContext(), "Lista actualizada", Toast.LENGTH_SHORT).show()
    }
    private fun cargar_lista(){
        // Values are reread on every call so a changed list or user is picked up.
        val sessionManager = SessionManager.getInstance(requireContext())
        val listaGuardada = sessionManager.listusuario()
        val miUser = sessionManager.obtenerEmailUsuario()
        loadListFromUrl(listaGuardada,miUser)
    }

    /**
     * listaEncriptada is the encrypted list URL. An empty user or an empty list only shows a toast and
     * sends no request.
     */
    private fun loadListFromUrl(listaEncriptada: String, miuser: String) {
        if (miuser.isNotEmpty()) {
            if (listaEncriptada.isEmpty()) {
                Toast.makeText(requireContext(), "No hay lista disponible aún", Toast.LENGTH_SHORT).show()
                return
            }
            // The URL is decrypted with the session key and IV on each call and kept only in this
            // local.
            val url =  CryptoUtils.decryptAES2(requireContext(), listaEncriptada)
            val request = object : JsonArrayRequest(
                Method.GET, url, null,
                { response ->
                    val jsonList = response.toString()
                    // A malformed body parses to an empty list, which clears the display.
                    categoryList = parseJson(jsonList)
                    recyclerView.adapter = TVAdapter(categoryList)

                },
                { error ->
                    context?.let { Toast.makeText(it, "No se pudo actualizar", Toast.LENGTH_SHORT).show() }
                    error.printStackTrace()
                }) {
                // Replaces Volley's default headers, so each request carries only this User-Agent.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["User-Agent"] = "ZTV/2.5"
                    return headers
                }
            }
            requestQueue.value.add(request)
        } else {
            Toast.makeText(requireContext(), "Usuario no válido. Por favor inicie sesión.", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Gson with a TypeToken keeps the List<Category> element type despite erasure; only
     * JSONException is caught, so Gson errors reach the caller.
     */
    private fun parseJson(jsonString: String): List<Category> {
        return try {
            val jsonArray = JSONArray(jsonString)
            val gson = Gson()
            gson.fromJson(
                jsonArray.toString(),
                object : TypeToken<List<Category>>() {}.type
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }

    }
}
