/*
 * Shows a vertical list of series categories fetched over the network. On view creation it picks a
 * TV or phone layout from a stored device_type preference. It then reads the encrypted series URL
 * and the user email from SessionManager, decrypts the URL and queues a Volley GET for a JSON
 * array. Gson maps the response into Category objects, which go to a new SerieAdapter, and
 * refreshContent repeats the same fetch. The request queue is created on first use and stopped
 * when the fragment is destroyed.
 */
package com.solmedor.androidtv

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solmedor.androidtv.Utils.CryptoUtils
import org.json.JSONArray
import org.json.JSONException

class SerieFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var categoryList: List<Category>
    /**
     * Built lazily so requireContext() runs only on the first request, once the fragment is
     * attached; onDestroy checks isInitialized so it never creates a queue just to stop it.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = if (isTvDevice()) {
            inflater.inflate(R.layout.item_recyclerview_tv, container, false)
        } else {
            inflater.inflate(R.layout.item_recyclerview_phone, container, false)
        }
        recyclerView = view.findViewById(R.id.MainRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        cargar_lista() // Carga inicial

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    /**
     * Any stored value other than exactly "tv", including a missing key, falls back to the phone
     * layout.
     */
    private fun isTvDevice(): Boolean {
        val sharedPreferences = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = sharedPreferences.getString("device_type", "phone") ?: "phone"
        return deviceType == "tv"
    }

    /**
     * The toast shows as soon as cargar_lista returns, before any response arrives, and also after
     * the checks in loadListFromUrl have aborted with their own toast.
     */
    fun refreshContent() {
        cargar_lista()
        Toast.makeText(requireContext(), "Lista actualizada", Toast.LENGTH_SHORT).show()
    }

    private fun cargar_lista() {
        val sessionManager = SessionManager.getInstance(requireContext())
        val seriesurl = sessionManager.seriesusuario()
        val myuser = sessionManager.obtenerEmailUsuario()

        loadListFromUrl(seriesurl, myuser)
    }

    /**
     * Both inputs come from SessionManager getters that return an empty string for a missing
     * preference, so these empty checks are what stop a logged-out or unconfigured user before any
     * request is built.
     */
    private fun loadListFromUrl(seriesurl: String, myuser: String) {
        if (myuser.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Usuario no válido. Por favor inicie sesión.", Toast.LENGTH_SHORT).show()
            return
        }
        if (seriesurl.isEmpty()) {
            Toast.makeText(requireContext(), "No hay lista disponible aún", Toast.LENGTH_SHORT).show()
            return
        }

        val decryptedUrl = CryptoUtils.decryptAES2(requireContext(), seriesurl)

        // Volley delivers both callbacks on the main thread, so they may touch the RecyclerView
        // directly; the error path uses the nullable context because the fragment may have
        // detached by then.
        val jsonArrayRequest = object : JsonArrayRequest(
            Request.Method.GET, decryptedUrl, null,
            { response ->
                val jsonString = response.toString()
                // categoryList is assigned only here, so it stays uninitialized until the first
                // successful response.
                categoryList = parseJson(jsonString)
                recyclerView.adapter = SerieAdapter(categoryList)
            },
            { error ->
                context?.let { Toast.makeText(it, "No se pudo actualizar", Toast.LENGTH_SHORT).show() }
                error.printStackTrace()
            }) {
            // Returns a new map rather than the default empty one, so each request carries this
            // User-Agent header.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = "ZTV/2.5"
                return headers
            }
        }

        requestQueue.value.add(jsonArrayRequest)
    }

    /**
     * The array is turned back into text and parsed by Gson with a TypeToken so the generic
     * List<Category> type survives erasure; a JSONException yields an empty list, so the adapter
     * shows nothing.
     */
    private fun parseJson(jsonString: String): List<Category> {
        return try {
            val jsonArray = JSONArray(jsonString)
            Gson().fromJson(jsonArray.toString(), object : TypeToken<List<Category>>() {}.type)
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    }
}
