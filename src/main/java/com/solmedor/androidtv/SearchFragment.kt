/*
 * Shows a search dialog over three category lists that are downloaded when the view is created.
 * onViewCreated wires the views and starts three Volley GET requests. Their callbacks replace
 * tvList, movieList and serieList with categories parsed by Gson, and until a response arrives
 * that list stays empty and adds nothing to results. Pressing the button runs performSearch, which
 * normalizes the typed text, filters the three lists together through filterListByQuery, ranks the
 * hits and hands them to tvAdapter. The request queue is created on first use and stopped in
 * onDestroy.
 */
package com.solmedor.androidtv

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.Normalizer
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

class SearchFragment : DialogFragment() {

    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var searchRecyclerView: RecyclerView
    private lateinit var tvAdapter: TVAdapter
    private lateinit var movieAdapter: MovieAdapter
    private  var serieAdapter: SerieAdapter? =null
    private  var episodeAdapter: EpisodeAdapter? =null

    private var tvList: List<Category> = emptyList()
    private var movieList: List<Category> = emptyList()
    private var serieList: List<Category> = emptyList()
    /**
     * Built on first access, which is the first fetch in onViewCreated; requireContext only works
     * once the fragment is attached, so the queue cannot be built when the field is initialized.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchEditText = view.findViewById(R.id.searchEditText)
        searchButton = view.findViewById(R.id.searchButton)
        searchRecyclerView = view.findViewById(R.id.searchRecyclerView)

        searchButton.setOnClickListener {
            performSearch()
        }

        searchRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        tvAdapter = TVAdapter(emptyList())
        movieAdapter = MovieAdapter(emptyList())
        // All search results, whichever of the three lists they come from, are shown through
        // tvAdapter.
        searchRecyclerView.adapter = tvAdapter

        // The three requests run independently and may finish in any order; each callback writes
        // only its own list, and Volley delivers callbacks on the main thread, the same thread
        // performSearch runs on.
        fetchTVList()
        fetchMovieList()
        fetchSerieList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checking isInitialized avoids building a queue only to stop it when no request was ever
        // sent.
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment reads the style when it builds its dialog, so it is set here, before the
        // dialog exists.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    private fun fetchTVList() {
        val url = "https://lists.example/list.json"
        // On failure the list keeps its previous value, which is empty on first load, and the
        // error is only printed.
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET, url, null,
            { response ->
                tvList = parseJson(response.toString())
            },
            { error -> error.printStackTrace() }
        )
        requestQueue.value.add(jsonArrayRequest)
    }

    private fun fetchMovieList() {
        val url = "https://lists.example/movies.json"
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET, url, null,
            { response ->
                movieList = parseJson(response.toString())
            },
            { error -> error.printStackTrace() }
        )
        requestQueue.value.add(jsonArrayRequest)
    }

    private fun fetchSerieList() {
        val url = "https://lists.example/series.json"
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET, url, null,
            { response ->
                serieList = parseJson(response.toString())
            },
            { error -> error.printStackTrace() }
        )
        requestQueue.value.add(jsonArrayRequest)
    }

    private fun performSearch() {
        val query = normalizeQuery(searchEditText.text.toString())

        // Combinar y filtrar las listas de canales y películas según la búsqueda
        val filteredList = filterListByQuery(query)

        // When nothing matches, the adapter keeps its previous data; only the list is hidden.
        if (filteredList.isEmpty()) {
            // Mostrar mensaje de no resultados encontrados
            val toast = Toast.makeText(requireContext(), "No se encontraron resultados", Toast.LENGTH_LONG)
            // The safe calls skip the recoloring when the toast has no view or no message view.
            toast.view?.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.WHITE)
            toast.show()

            // Ocultar el RecyclerView
            searchRecyclerView.visibility = View.GONE
        } else {
            // Mostrar el RecyclerView con los resultados filtrados
            searchRecyclerView.visibility = View.VISIBLE

            // Booleans sort false before true, so descending puts categories whose normalized name
            // starts with the query first, and the stable sort keeps the tv, movie, series order
            // within each group. For query "cine", "Deportes Cine" then "Cine Clásico" becomes
            // "Cine Clásico" then "Deportes Cine".
            val sortedFilteredList = filteredList.sortedByDescending { category ->
                normalizeQuery(category.name).startsWith(query) || normalizeQuery(category.name).equals(
                    query
                )
            }

            tvAdapter.setData(sortedFilteredList)
        }
    }

    /**
     * A category is kept when its own name or any channel name contains the query, and the kept
     * copy holds only the matching channels. For "news", a category "News" with channels "Sport"
     * and "Music" is kept with an empty channel list, and "Mix" with "World News" keeps just that
     * channel. An empty query matches everything, since contains("") is true for any string.
     */
    private fun filterListByQuery(query: String): List<Category> {
        val filteredList = mutableListOf<Category>()

        (tvList + movieList + serieList).forEach { category ->
            val filteredChannels = category.lista.filter { channel ->
                normalizeQuery(channel.name).contains(query)
            }
            if (normalizeQuery(category.name).contains(query) || filteredChannels.isNotEmpty()) {
                // Copying leaves the stored category whole, so later searches still filter its
                // full channel list.
                filteredList.add(category.copy(lista = filteredChannels))
            }
        }

        return filteredList
    }

    private fun normalizeQuery(query: String): String {
        val normalized = Normalizer.normalize(query, Normalizer.Form.NFD)
        val pattern = "\\p{M}".toRegex()
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} drops the
        // marks. For example, "  Canción " becomes "cancion". Category and channel names go through
        // it too, so they compare on the same form.
        return normalized.replace(pattern, "").lowercase(Locale.getDefault()).trim()
    }

    /**
     * The response is already a JSONArray; it is reparsed from text and passed to Gson with a
     * TypeToken so the generic List<Category> type is known at runtime. A JSONException is printed
     * and yields an empty list.
     */
    private fun parseJson(jsonString: String): List<Category> {
        return try {
            val jsonArray = JSONArray(jsonString)
            val listType = object : TypeToken<List<Category>>() {}.type
            Gson().fromJson(jsonArray.toString(), listType)
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    }
}
