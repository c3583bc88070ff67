package com.solmedor.androidtv

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.solmedor.androidtv.Utils.CryptoUtils
import com.solmedor.androidtv.Utils.SecurityLogger

import java.util.UUID

import kotlin.system.exitProcess

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {
    var mPlayer: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var isShowingTrackSelectionDialog = false
    private var playerConListeners: ExoPlayer? = null

    private var channelList: List<Channel>? = null
    private var currentPosition: Int = 0
    private lateinit var BotonAjustes: LinearLayout
    private lateinit var BotonZoom: LinearLayout
    private lateinit var BotonAtras: LinearLayout
    private var videoDetectado = false
    protected var controlsRootView: LinearLayout? = null
    private lateinit var ListaCanales: LinearLayout

    // Caché en memoria + persistencia
    private var cachedJwt: String? = null
    private var cachedJwtExp: Long = 0L
    private val JWT_RENEW_THRESHOLD = 30 // segundos antes de expirar para renovar
    private val requestQueue = lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)

        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }

        // Cargar token guardado
        cargarJwtDesdePrefs()

        BotonZoom = findViewById(R.id.boton_zoom_layout)
        BotonZoom.setOnClickListener {
            playerView?.resizeMode = if (playerView?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
        BotonAtras = findViewById(R.id.volveratras_layout)
        BotonAtras.setOnClickListener {onBackPressed()}
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        playerView = findViewById(R.id.player_view)

        BotonAjustes = findViewById(R.id.boton_ajustes_layout)
        BotonAjustes.setOnClickListener {
            if (!isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(mPlayer)) {
                isShowingTrackSelectionDialog = true
                val trackSelectionDialog: TrackSelectionDialog =
                    TrackSelectionDialog.createForPlayer(mPlayer) { dismissedDialog: DialogInterface? ->
                        isShowingTrackSelectionDialog = false
                    }
                trackSelectionDialog.show(supportFragmentManager, null)
            }
        }

        channelList = if (intent.getBooleanExtra("esSerie", false)) {
            intent.getSerializableExtra("channel_list") as? ArrayList<Channel> ?: emptyList()
        } else {
            when (DataHolder.currentListType) {
                "tv" -> DataHolder.channelList
                "movie" -> DataHolder.movieList
                "series" -> DataHolder.seriesList
                else -> emptyList()
            }
        }
        currentPosition = intent.getIntExtra("position", 0)
        //botones para ver los menu del exoplayer
        controlsRootView = findViewById<LinearLayout>(R.id.controls_root)
        ListaCanales = findViewById(R.id.list_canales_button_layout)

        ListaCanales.setOnClickListener {
            mostrarSelectorDeCanales()
        }

        findViewById<ImageView>(R.id.cambiar_canal_button).setOnClickListener {
            cambiarCanalSiguiente()
        }

        findViewById<ImageView>(R.id.anterior_canal_button).setOnClickListener {
            cambiarCanalAnterior()
        }

        mPlayer = ExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).setLoadControl(DefaultLoadControl()).build()
        mPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    controlsRootView?.visibility = View.VISIBLE // Muestra le menu
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    mPlayer!!.seekToDefaultPosition()
                    mPlayer!!.prepare()
                } else {
                    controlsRootView?.visibility = View.VISIBLE // Muestra le menu
                }
            }
        })

    }

    private fun onVisibilityChanged(visibility: Int) {
        controlsRootView?.visibility = visibility
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                cambiarCanalSiguiente()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                cambiarCanalAnterior()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun LoadHdntl(url: String, agente: String, onCookieLoaded: (String) -> Unit) {
        val listener = Response.Listener<JSONArray> { response ->
            val hdntlValue = response.optJSONObject(0)?.optString("value") ?: ""
            onCookieLoaded(hdntlValue)
        }

        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            onCookieLoaded("")
        }

        val request = object : JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf("User-Agent" to agente)
            }
        }
        requestQueue.value.add(request)
    }

    @Synchronized
    fun cargarBearerTokenDesdeUrl(url: String, callback: (String?) -> Unit) {

        val now = System.currentTimeMillis() / 1000

        if (cachedJwt != null && cachedJwtExp > now + JWT_RENEW_THRESHOLD) {
            Log.d("JWT", "Cache HIT → válido hasta $cachedJwtExp")
            callback(cachedJwt)
            return
        }

        Log.d("JWT", "Cache MISS → solicitando nuevo token")

        val listener = Response.Listener<String> { response ->
            try {
                val json = JSONObject(response)
                val bearer = json.optString("bearerToken", null)

                if (bearer.isNullOrEmpty()) {
                    callback(null)
                    return@Listener
                }
                val jwt = bearer.replace("Bearer ", "").trim()

                val exp = extraerExp(jwt)

                Log.d("JWT", "Token expira en: $exp")

                cachedJwt = jwt
                cachedJwtExp = exp

                guardarJwtEnPrefs(jwt, exp) // persistencia

                callback(jwt)

            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }

        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            callback(null)
        }

        val request = object : StringRequest(Request.Method.GET, url, listener, errorListener) {}

        requestQueue.value.add(request)
    }


    private fun extraerExp(jwt: String): Long {
        return try {
            val token = jwt.replace("Bearer ", "").trim()
            val parts = token.split(".")

            if (parts.size < 2) return 0L

            val payloadBase64 = parts[1]

            val decodedBytes = android.util.Base64.decode(
                payloadBase64,
                android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP
            )

            val payloadJson = String(decodedBytes, Charsets.UTF_8)

            val payloadObj = JSONObject(payloadJson)

            payloadObj.optLong("exp", 0L)

        } catch (e: Exception) {
            Log.e("JWT", "Error leyendo exp", e)
            0L
        }
    }

    private fun guardarJwtEnPrefs(token: String, exp: Long) {
        getSharedPreferences("jwt_cache", MODE_PRIVATE)
            .edit()
            .putString("jwt", token)
            .putLong("exp", exp)
            .apply()

        Log.d("JWT", "Token guardado en SharedPreferences")
    }

    private fun cargarJwtDesdePrefs() {
        val prefs = getSharedPreferences("jwt_cache", MODE_PRIVATE)
        cachedJwt = prefs.getString("jwt", null)
        cachedJwtExp = prefs.getLong("exp", 0L)

        Log.d("JWT", "Token cargado desde SharedPreferences exp=$cachedJwtExp")
    }

    private fun obtenerUrlConToken(
        urlOriginal: String,
        cdnversion: String,
        urlJsonToken: String,
        callback: (String) -> Unit
    ) {
        cargarBearerTokenDesdeUrl(urlJsonToken) { jwt ->
            if (jwt.isNullOrEmpty()) {
                callback("")
            } else {
                val separador = if (urlOriginal.contains("?")) "&" else "?"
                callback("$urlOriginal${separador}cdn=$cdnversion&token=$jwt")
            }
        }
    }

    internal fun limpiarJwtCache() {
        cachedJwt = null
        cachedJwtExp = 0L

        getSharedPreferences("jwt_cache", MODE_PRIVATE)
            .edit()
            .clear()
            .apply()

        Log.e("JWT", "Token borrado por error 401/403")
    }

    private fun loadNowTV(
        url: String,
        agente: String,
        onLinkLoaded: (String) -> Unit
    ) {
        val listener = Response.Listener<JSONObject> { response ->
            try {
                val linkValue = response.getString("link")
                onLinkLoaded(linkValue)
            } catch (e: Exception) {
                e.printStackTrace()
                onLinkLoaded("")
            }
        }

        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            onLinkLoaded("")
        }

        val request = object : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf("User-Agent" to agente)
            }
        }
        requestQueue.value.add(request)
    }

    private fun initPlayer() {
        val fullReason = detectFullReason(this)

        if (fullReason != null) {

            SecurityLogger.sendLog(this, fullReason)

            // Mostrar mensaje antes de cerrar
            Toast.makeText(
                this,
                "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...",
                Toast.LENGTH_SHORT
            ).show()

            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }

        playerView?.setControllerVisibilityListener(
            StyledPlayerControlView.VisibilityListener { visibility ->
                onVisibilityChanged(visibility)
            }
        )

        val recibidourl = intent.getStringExtra("url") ?: ""
        val recibidotitulo = intent.getStringExtra("titulo") ?: ""
        val drm_license_uri = intent.getStringExtra("drm_licence_uri") ?: ""
        val drm_scheme = intent.getStringExtra("drm_scheme") ?: ""
        val recibidoreferer = intent.getStringExtra("referer") ?: ""
        val recibidouser_agent = intent.getStringExtra("user_agent") ?: ""
        val recibidoorigin = intent.getStringExtra("origin") ?: ""
        val recibidoweb = intent.getStringExtra("web") ?: ""
        val recibidocookie = intent.getStringExtra("cookie") ?: ""
        val recibidoagente = intent.getStringExtra("agente") ?: ""
        val recibidoheaders = intent.getStringExtra("headers") ?: ""

        val headersJson = CryptoUtils.decryptAES2(this, recibidoheaders)

        val recibidocheck = intent.getStringExtra("check") ?: ""
        val recibidocheck2 = intent.getStringExtra("check2") ?: ""
        val recibidocdn_url = intent.getStringExtra("cdn_url") ?: ""

        val headersMap = mutableMapOf<String, String>()

        try {
            val jsonObject = JSONObject(headersJson)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                headersMap[key] = value
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val url = CryptoUtils.decryptAES2(this, recibidourl)
        val drm_licence_uri2 = CryptoUtils.decryptAES2(this, drm_license_uri)
        val web = CryptoUtils.decryptAES2(this, recibidoweb)
        val referer = CryptoUtils.decryptAES2(this, recibidoreferer)
        val user_agent = CryptoUtils.decryptAES2(this, recibidouser_agent)
        val origin = CryptoUtils.decryptAES2(this, recibidoorigin)
        val cookie = CryptoUtils.decryptAES2(this, recibidocookie)
        val agente = CryptoUtils.decryptAES2(this, recibidoagente)
        val check = CryptoUtils.decryptAES2(this, recibidocheck)
        val check2 = CryptoUtils.decryptAES2(this, recibidocheck2)
        val cdn_url = CryptoUtils.decryptAES2(this, recibidocdn_url)

        if(agente.length> 0){
            //Usar agente hdntl
            LoadHdntl(cookie, agente) { hdntlValue ->
                PlayerDGO(
                    url,
                    drm_licence_uri2,
                    origin,
                    user_agent,
                    referer,
                    drm_scheme,
                    hdntlValue,
                    recibidotitulo
                )
            }
        }else if(check.length>0){
            //Usar bearer token
            obtenerUrlConToken(url, cdn_url, check)
            { urlConToken ->
                PlayerFlow(
                    urlConToken,
                    drm_licence_uri2,
                    origin,
                    user_agent,
                    referer,
                    drm_scheme,
                    recibidotitulo,
                    headersJson
                )
            }
        }else if (check2.length>0) {
            //Obtener el enlace con check2
            loadNowTV(url, check2){ linkNow ->
                PlayerNow(
                    linkNow,
                    drm_licence_uri2,
                    origin,
                    user_agent,
                    referer,
                    drm_scheme,
                    recibidotitulo,
                    headersJson
                )
            }
        }else if(web.length>0 && url.contains(web)) {
            //Extraer el video desde la página web, sin x-auth
            cargarVideoDesdeURLTurbo(url, origin, user_agent, referer, recibidotitulo)
        }else{
            //Si no tiene check, check2, ni agente lo cargo normal en exoplayer
            reproducirConExoPlayer(url, drm_licence_uri2, drm_scheme, recibidotitulo, headersJson)
        }

    }

    fun getOkHttpClientWithInterceptor(combinedHeader: String): OkHttpClient {

        return OkHttpClient.Builder()
            .addInterceptor(XAuthorizationInterceptor(combinedHeader))
            .build()
    }

    class XAuthorizationInterceptor(private val headerValue: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original = chain.request()
            val host = original.url.host

            val request = original.newBuilder()
                .apply {
                    if (host == "media-auth.example" || host.endsWith(".media-auth.example")) {
                        removeHeader("xauthorization") // limpia cualquier valor previo
                        header("xauthorization", headerValue)
                    } else {
                        removeHeader("xauthorization") // evita mandarlo a otros dominios
                    }
                }
                .build()

            return chain.proceed(request)
        }
    }

    private fun reproducirConExoPlayer(
        url: String?,
        drmLicenceUrl: String?,
        drm_scheme: String?,
        titulo: String?,
        headersJson: String?
    ) {
        if (mPlayer == null) {
            mPlayer = ExoPlayer.Builder(this)
                .setTrackSelector(DefaultTrackSelector(this))
                .setLoadControl(DefaultLoadControl())
                .build()
        }

        val titulotxt = findViewById<TextView>(R.id.title_in_player)
        titulotxt.text=titulo

        // ------- Construir headers desde JSON -------
        val headersMap = mutableMapOf<String, String>()
        try {
            val json = JSONObject(headersJson ?: "")
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                headersMap[k] = json.getString(k)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val sessionManager = SessionManager.getInstance(this)
        val email = sessionManager.obtenerEmailUsuario()
        val xauth = CryptoUtils.encryptAES2(this, email)

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val androidIdEnc = CryptoUtils.encryptAES2(this, androidId)

        if (xauth.isNullOrEmpty() || androidIdEnc.isNullOrEmpty()) {
            Log.e("Autenticaion", "No se pudo cifrar xauth o deviceid")
            return
        }

        val okHttpClient = getOkHttpClientWithInterceptor("$xauth|$androidIdEnc")

        val drmSchemeUuid = if (!drm_scheme.isNullOrEmpty()) {
            obtenerDrmSchemeUuid(drm_scheme)
        } else {
            null
        }

        val mediaItem = if (drmSchemeUuid != null) {
            buildMediaItem(drmSchemeUuid, url, drmLicenceUrl)
        } else {
            MediaItem.Builder().setUri(url).build()
        }

        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

        dataSourceFactory.setDefaultRequestProperties(headersMap)

        val mediaSource: BaseMediaSource

        if (url?.contains(".mpd", ignoreCase = true) == true) {
            mediaSource = DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else if (url?.contains(".m3u8", ignoreCase = true) == true) {
            mediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else {
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        playerView!!.player = mPlayer
        mPlayer!!.setMediaSource(mediaSource)

        if (playerConListeners !== mPlayer) mPlayer!!.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {

                val cause = error.cause

                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    val code = cause.responseCode

                    if (code == 403) {
                        Toast.makeText(
                            this@PlayerActivity,
                            "Error en la solicitud 403...",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@PlayerActivity,
                            "Contenido no disponible momentaneamente...",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    Toast.makeText(
                        this@PlayerActivity,
                        "Contenido no disponible momentaneamente...",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        mPlayer!!.prepare()
        mPlayer!!.playWhenReady = true

        val esSerie = intent.getBooleanExtra("esSerie", false)
        // Al terminar un capítulo de una serie, ofrecer el siguiente
        if (playerConListeners !== mPlayer) mPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && esSerie) {
                    mostrarBotonParaSiguienteCapitulo()
                }
            }
        })
        playerConListeners = mPlayer
    }

    private fun PlayerNow(
        url: String,
        drmLicenceUrl: String?,
        origin: String,
        user_agent: String,
        referer: String,
        drm_scheme: String?,
        titulo: String,
        headersJson: String?
    ) {
        if (url.length <= 0)
            return

        if (mPlayer == null) {
            mPlayer = ExoPlayer.Builder(this)
                .setTrackSelector(DefaultTrackSelector(this))
                .setLoadControl(DefaultLoadControl())
                .build()
        }

        findViewById<TextView>(R.id.title_in_player).text = titulo

        val drmSchemeUuid = if (!drm_scheme.isNullOrEmpty())
            obtenerDrmSchemeUuid(drm_scheme) else null

        val mediaItem = if (drmSchemeUuid != null)
            buildMediaItem(drmSchemeUuid, url, drmLicenceUrl)
        else
            MediaItem.Builder().setUri(url).build()

        val headersMap = mutableMapOf<String, String>()
        try {
            val json = JSONObject(headersJson ?: "")
            json.keys().forEach { key -> headersMap[key] = json.getString(key) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val okHttpClient = OkHttpClient()

        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

        val requestHeaders = mutableMapOf<String, String>()
        if (referer.isNotEmpty()) requestHeaders["Referer"] = referer
        if (user_agent.isNotEmpty()) requestHeaders["User-Agent"] = user_agent
        if (origin.isNotEmpty()) requestHeaders["Origin"] = origin
        requestHeaders.putAll(headersMap)

        dataSourceFactory.setDefaultRequestProperties(requestHeaders)

        val mediaSource = when {
            url.contains(".mpd", true) ->
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            url.contains(".m3u8", true) ->
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        playerView!!.player = mPlayer
        mPlayer!!.setMediaSource(mediaSource)
        mPlayer!!.prepare()
        mPlayer!!.playWhenReady = true
    }

    private fun PlayerFlow(
        url: String,
        drmLicenceUrl: String?,
        origin: String,
        user_agent: String,
        referer: String,
        drm_scheme: String?,
        titulo: String,
        headersJson: String?
    ) {
        if (url.length <= 0)
            return

        if (mPlayer == null) {
            mPlayer = ExoPlayer.Builder(this)
                .setTrackSelector(DefaultTrackSelector(this))
                .setLoadControl(DefaultLoadControl())
                .build()
        }

        findViewById<TextView>(R.id.title_in_player).text = titulo

        val drmSchemeUuid = if (!drm_scheme.isNullOrEmpty())
            obtenerDrmSchemeUuid(drm_scheme) else null

        val mediaItem = if (drmSchemeUuid != null)
            buildMediaItem(drmSchemeUuid, url, drmLicenceUrl)
        else
            MediaItem.Builder().setUri(url).build()

        val headersMap = mutableMapOf<String, String>()
        try {
            JSONObject(headersJson ?: "").let {
                it.keys().forEach { k -> headersMap[k] = it.getString(k) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val okHttpClient = OkHttpClient()

        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

        val requestHeaders = mutableMapOf<String, String>()
        if (referer.isNotEmpty()) requestHeaders["Referer"] = referer
        if (user_agent.isNotEmpty()) requestHeaders["User-Agent"] = user_agent
        if (origin.isNotEmpty()) requestHeaders["Origin"] = origin
        requestHeaders.putAll(headersMap)

        dataSourceFactory.setDefaultRequestProperties(requestHeaders)

        val mediaSource = when {
            url.contains(".mpd", true) ->
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            url.contains(".m3u8", true) ->
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        playerView!!.player = mPlayer
        mPlayer!!.setMediaSource(mediaSource)
        mPlayer!!.prepare()
        mPlayer!!.playWhenReady = true
    }

    private fun PlayerDGO(
        url: String,
        drmLicenceUrl: String?,
        origin: String,
        user_agent: String,
        referer: String,
        drm_scheme: String?,
        hdntlValue: String,
        titulo: String
    ){

        if (url.length > 0) {

            if (mPlayer == null) {
                mPlayer = ExoPlayer.Builder(this)
                    .setTrackSelector(DefaultTrackSelector(this))
                    .setLoadControl(DefaultLoadControl())
                    .build()
            }

            val titulotxt = findViewById<TextView>(R.id.title_in_player)
            titulotxt.text=titulo

            val drmSchemeUuid = if (!drm_scheme.isNullOrEmpty()) {
                obtenerDrmSchemeUuid(drm_scheme)
            } else {
                null
            }

            val mediaItem = if (drmSchemeUuid != null) {
                buildMediaItem(drmSchemeUuid, url, drmLicenceUrl)
            } else {
                MediaItem.Builder().setUri(url).build()
            }

            val okHttpClient = OkHttpClient()

            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

            // Agregar headers personalizados
            val requestHeaders = mutableMapOf<String, String>()
            if (referer.isNotEmpty()) {
                requestHeaders["Referer"] = referer
            }
            if (user_agent.isNotEmpty()) {
                requestHeaders["User-Agent"] = user_agent
            }
            if (origin.isNotEmpty()) {
                requestHeaders["Origin"] = origin
            }
            if (hdntlValue.isNotEmpty()) {
                requestHeaders["Hdntl"] = hdntlValue
            }
            dataSourceFactory.setDefaultRequestProperties(requestHeaders)

            val mediaSource = when {
                url.contains(".mpd", true) -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                url.contains(".m3u8", true) -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

            playerView!!.player = mPlayer
            mPlayer!!.setMediaSource(mediaSource)
            mPlayer!!.prepare()
            mPlayer!!.playWhenReady = true
        }
    }

    private fun cargarVideoDesdeURLTurbo(
        urlPagina: String,
        origin: String?,
        user_agent: String?,
        referer: String?,
        titulo: String?
    ) {
        // Define una regex con grupos capturadores
        val regex = "https://[^\"'\\s]+?\\.(m3u8|mpd|mp4|mkv)[^\"'\\s]*".toRegex()

        val request = object : StringRequest(
            Request.Method.GET,
            urlPagina,
            { respuesta ->
                // Buscar cualquier enlace que contenga un formato de video válido
                val match = regex.find(respuesta)?.value
                if (match != null) {
                    ReproductorHTML(match, origin, user_agent, referer, titulo)
                } else {
                    setupWebView(urlPagina, referer, user_agent, origin, titulo)
                }
            },
            { error ->
                error.printStackTrace()
                setupWebView(urlPagina, referer, user_agent, origin, titulo)
            }
        ) {}

        requestQueue.value.add(request)
    }

    private fun ReproductorHTML(videoUrl: String, origin: String?, user_agent: String?, referer: String?, titulo: String?) {
        var user_agent = user_agent
        var referer = referer
        var origin = origin
        try {
            if (mPlayer == null) {
                mPlayer = ExoPlayer.Builder(this)
                    .setTrackSelector(DefaultTrackSelector(this))
                    .setLoadControl(DefaultLoadControl())
                    .build()
            }

            val titulotxt = findViewById<TextView>(R.id.title_in_player)
            titulotxt.text=titulo

            referer = referer ?: ""
            user_agent = user_agent ?: ""
            origin = origin ?: ""

            val mediaItem = MediaItem.Builder()
                .setUri(videoUrl)
                .build()

            val dataSourceFactory = DefaultHttpDataSource.Factory()

            val headers = mutableMapOf<String, String>()
            if (referer.isNotEmpty()) {
                headers["Referer"] = referer
            }
            if (user_agent.isNotEmpty()) {
                headers["User-Agent"] = user_agent
            }
            if (origin.isNotEmpty()) {
                headers["Origin"] = origin
            }

            dataSourceFactory.setDefaultRequestProperties(headers)
            dataSourceFactory.setAllowCrossProtocolRedirects(true)

            val mediaSource = when {
                videoUrl.contains(".mpd", true) -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                videoUrl.contains(".m3u8", true) -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

            playerView!!.player = mPlayer
            mPlayer!!.setMediaSource(mediaSource)
            mPlayer!!.prepare()
            mPlayer!!.playWhenReady = true

            Log.d("PlayerActivity", "Reproducción iniciada correctamente")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error al reproducir el video: ${e.message}")
            Toast.makeText(this, "Error al reproducir el video", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(url: String?, referer: String?, user_agent: String?, origin: String?, titulo: String?) {
        try {
            val webView = findViewById<WebView>(R.id.webView)
            val webSettings = webView.settings

            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.mediaPlaybackRequiresUserGesture = false
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true

            // User-Agent de Chrome de escritorio
            webSettings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36"

            // No cargar imágenes
            webSettings.loadsImagesAutomatically = false
            webSettings.blockNetworkImage = true
            webSettings.blockNetworkLoads = false

            titulo?.let { inicializarReproductorVacio(it) }
            // Configurar el WebViewClient para interceptar videos
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    if (!videoDetectado && url != null) {
                        if (url.contains(".m3u8", true) || url.contains(".mpd", true) || url.contains(".mp4", true) ||
                            url.contains(".mkv", true)
                        ) {
                            videoDetectado = true
                            runOnUiThread {
                                iniciarReproduccionInterna(url, referer, user_agent, origin)
                            }
                        }
                    }
                }

                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val urlInterceptada = request?.url.toString()
                    if (!videoDetectado) {
                        if (urlInterceptada.isNotEmpty() && (urlInterceptada.contains(".mpd", true) || urlInterceptada.contains(".m3u8", true) ||
                                    urlInterceptada.contains(".mp4", true) || urlInterceptada.contains(".mkv", true))) {
                            videoDetectado = true
                            runOnUiThread {
                                iniciarReproduccionInterna(urlInterceptada, referer, user_agent, origin)
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }
            }

            // Cargar la URL en el WebView
            webView.loadUrl(url.toString())

        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error en setupWebView: ${e.message}")
        }
    }

    private fun inicializarReproductorVacio(titulo: String?) {
        // Crear un ExoPlayer nuevo
        mPlayer?.release()
        mPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(DefaultTrackSelector(this))
            .build()

        findViewById<TextView>(R.id.title_in_player).text = titulo

        // Configurar el PlayerView
        playerView?.player = mPlayer
        playerView?.showController()

        // Asegurarse de que el reproductor esté en reposo
        mPlayer?.playWhenReady = false
        mPlayer?.pause()
    }

    private fun iniciarReproduccionInterna(videoUrl: String, referer: String?, user_agent: String?, origin: String?) {

        val referer = referer ?: ""
        val user_agent = user_agent ?: ""
        val origin = origin ?: ""

        try {
            // Crear un nuevo MediaItem con el URL del video
            val mediaItem = MediaItem.Builder()
                .setUri(videoUrl)
                .build()

            // Configurar el DataSourceFactory
            val dataSourceFactory = DefaultHttpDataSource.Factory()
            val headers = mutableMapOf<String, String>()
            if (referer.isNotEmpty()) {
                headers["Referer"] = referer
            }
            if (user_agent.isNotEmpty()) {
                headers["User-Agent"] = user_agent
            }
            if (origin.isNotEmpty()) {
                headers["Origin"] = origin
            }
            dataSourceFactory.setDefaultRequestProperties(headers)
            dataSourceFactory.setAllowCrossProtocolRedirects(true)

            // Crear la fuente de medios adecuada
            val mediaSource = when {
                videoUrl.contains(".mpd", true) -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                videoUrl.contains(".m3u8", true) -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

            // Configurar y reproducir el video
            playerView!!.player = mPlayer
            mPlayer!!.setMediaSource(mediaSource)
            mPlayer!!.prepare()
            mPlayer!!.playWhenReady = true

            detenerWebView()

            Log.d("PlayerActivity", "Reproducción iniciada correctamente")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error al reproducir el video: ${e.message}")
        }
    }

    fun detenerWebView() {
        val webView = findViewById<WebView>(R.id.webView)
        if (webView != null) {
            webView.stopLoading() // Detener cualquier carga en curso
            webView.loadUrl("about:blank") // Limpiar la página cargada
            webView.clearHistory() // Limpiar el historial del WebView
            webView.clearCache(true) // Limpiar el caché del WebView
            webView.visibility = View.GONE // Ocultar el WebView
        }
    }

    private fun cambiarDeCanal(url: String?, drm_license_url: String?, drm_scheme: String?, titulo: String?, referer: String?, user_agent: String?, origin: String?, cookie: String?, web: String?, agente: String?, headers: String?, check: String?, check2: String?, cdn_url: String?) {
        // Comprobar el entorno de seguridad antes de cambiar de canal

        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }

        mPlayer?.stop()
        // initPlayer lee el intent al volver a la pantalla: que nombre el canal actual
        intent.putExtra("url", url).putExtra("drm_licence_uri", drm_license_url).putExtra("drm_scheme", drm_scheme)
            .putExtra("titulo", titulo).putExtra("referer", referer).putExtra("user_agent", user_agent).putExtra("origin", origin)
            .putExtra("cookie", cookie).putExtra("web", web).putExtra("agente", agente).putExtra("headers", headers)
            .putExtra("check", check).putExtra("check2", check2).putExtra("cdn_url", cdn_url)

        val titulo = titulo ?: ""
        val url = url ?: ""
        val drm_licence_uri = drm_license_url ?: ""
        val referer = referer ?: ""
        val user_agent = user_agent ?: ""
        val origin = origin ?: ""
        val cookie = cookie ?: ""
        val web = web ?: ""
        val agente = agente ?: ""
        val headers = headers ?: ""
        val check = check ?: ""
        val check2 = check2 ?: ""
        val cdn_url = cdn_url ?: ""

        val headersJson = CryptoUtils.decryptAES2(this, headers)

        val url2 = CryptoUtils.decryptAES2(this, url)
        val drm_licence_uri2 = CryptoUtils.decryptAES2(this, drm_licence_uri)
        val web2 = CryptoUtils.decryptAES2(this, web)
        val referer2 = CryptoUtils.decryptAES2(this, referer)
        val user_agent2 = CryptoUtils.decryptAES2(this, user_agent)
        val origin2 = CryptoUtils.decryptAES2(this, origin)
        val cookie2 = CryptoUtils.decryptAES2(this, cookie)
        val agente2 = CryptoUtils.decryptAES2(this, agente)
        val checkDescifrado = CryptoUtils.decryptAES2(this, check)
        val check2Descifrado = CryptoUtils.decryptAES2(this, check2)
        val cdn_url2 = CryptoUtils.decryptAES2(this, cdn_url)

        videoDetectado = false

        if(agente2.length> 0){
            LoadHdntl(cookie2, agente2) { hdntlValue ->
                PlayerDGO(url2,drm_licence_uri2,origin2,user_agent2,referer2,drm_scheme,hdntlValue,titulo)
            }
        }else if(checkDescifrado.length>0){
            obtenerUrlConToken(url2, cdn_url2, checkDescifrado)
            { urlConToken ->
                PlayerFlow(urlConToken, drm_licence_uri2, origin2, user_agent2, referer2, drm_scheme, titulo, headersJson)
            }
        }else if (check2Descifrado.length>0) {
            loadNowTV(url2, check2Descifrado)
            { linkNow ->
                PlayerNow(linkNow, drm_licence_uri2, origin2, user_agent2, referer2, drm_scheme, titulo, headersJson)
            }
        }else if(web2.length>0 && url2.contains(web2)) {
            cargarVideoDesdeURLTurbo(url2, origin2, user_agent2, referer2, titulo)
        }else{
            reproducirConExoPlayer(url2, drm_licence_uri2, drm_scheme, titulo, headersJson)
        }
    }

    private fun cambiarCanalSiguiente() {
        if (channelList.isNullOrEmpty()) {
            mostrarToast("La lista está vacía o es nula.")
            return
        }

        val siguienteCanal: Channel? = obtenerSiguienteCanal()
        siguienteCanal?.let { canal ->
            currentPosition = channelList!!.indexOf(canal)
            cambiarDeCanal(canal.uri, canal.drm_license_url, canal.drm_scheme, canal.name, canal.referer, canal.user_agent,
                canal.origin, canal.cookie, canal.web, canal.agente, canal.headers, canal.check, canal.check2, canal.cdn_url)
        }
    }

    private fun cambiarCanalAnterior() {
        if (channelList.isNullOrEmpty()) {
            mostrarToast("La lista está vacía o es nula.")
            return
        }

        val canalAnterior: Channel? = obtenerCanalAnterior()
        canalAnterior?.let { canal ->
            currentPosition = channelList!!.indexOf(canal)
            cambiarDeCanal(canal.uri, canal.drm_license_url, canal.drm_scheme, canal.name, canal.referer, canal.user_agent, canal.origin,
                canal.cookie, canal.web, canal.agente, canal.headers, canal.check, canal.check2, canal.cdn_url)
        }
    }

    private fun obtenerSiguienteCanal(): Channel? {
        if (channelList.isNullOrEmpty()) {
            return null
        }

        if(intent.getBooleanExtra("esSerie", false)){
            if (currentPosition + 1 < channelList!!.size) {
                return channelList!![currentPosition + 1]
            }
            return null
        }else {
            val siguienteIndex = (currentPosition + 1) % channelList!!.size
            return channelList!![siguienteIndex]
        }
    }

    private fun obtenerCanalAnterior(): Channel? {
        val size = channelList?.size ?: 1
        val anteriorIndex = if (currentPosition - 1 >= 0) currentPosition - 1 else size - 1
        return channelList?.get(anteriorIndex)
    }

    private fun mostrarToast(mensaje: String) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()
    }

    fun obtenerDrmSchemeUuid(drmScheme: String?): UUID? {
        return when (drmScheme) {
            "playready" -> C.PLAYREADY_UUID
            "widevine" -> C.WIDEVINE_UUID
            "clearkey" -> C.CLEARKEY_UUID
            else -> null
        }
    }

    private fun buildMediaItem(drmSchemeUuid: UUID?, url: String?, urlLicence: String?): MediaItem {
        return MediaItem.Builder()
            .setUri(url)
            .setDrmConfiguration(
                if (drmSchemeUuid != null) MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                    .setLicenseUri(urlLicence)
                    .setForceDefaultLicenseUri(true)
                    .build() else null
            )
            .build()
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initPlayer()
            if (playerView != null) {
                playerView!!.onResume()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || mPlayer == null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) initPlayer()
            if (playerView != null) {
                playerView!!.onResume()
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    private fun releasePlayer() {
        val fullReason = detectFullReason(this)
        if (fullReason != null) {
            SecurityLogger.sendLog(this, fullReason)
            Toast.makeText(this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500) // dar tiempo a que se vea el Toast
            finish()
            exitProcess(0)
        }
        if (mPlayer != null) {
            mPlayer!!.setPlayWhenReady(mPlayer!!.getPlayWhenReady())
            mPlayer!!.release()
            mPlayer = null
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }


    internal fun mostrarBotonParaSiguienteCapitulo() {
        // Inflar el layout del cuadro de diálogo
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_siguiente_capitulo, null)

        // Crear un Dialog y configurarlo
        val dialog = Dialog(this).apply {
            setContentView(dialogView)
            window?.setBackgroundDrawableResource(android.R.color.transparent) // Fondo transparente
        }

        // Encontrar el botón en el layout
        val positiveButton: Button = dialogView.findViewById(R.id.positiveButton)
        val neutralButton: Button = dialogView.findViewById(R.id.negativeButton)

        // Configurar el botón para que ejecute lo que necesites
        positiveButton.setOnClickListener {
            reproducirSiguienteCapitulo()
            dialog.dismiss() // Cerrar el diálogo al hacer clic
        }

        neutralButton.setOnClickListener {
            dialog.dismiss() // Cerrar el diálogo al hacer clic
        }

        // Mostrar el diálogo
        dialog.show()
    }

    private fun reproducirSiguienteCapitulo() {
        if (channelList.isNullOrEmpty()) {
            mostrarMensajeDeFinDeSerie()
            return
        }

        // Detectar el nombre base de la serie (ej: "Gargantua")
        val nombreSerieActual = channelList!![currentPosition].name.substringBefore(" -").trim()

        // Buscar el siguiente episodio
        for (i in currentPosition + 1 until channelList!!.size) {
            val capituloSiguiente = channelList!![i]
            if (capituloSiguiente.name.contains(nombreSerieActual, ignoreCase = true)) {
                currentPosition = i
                cambiarDeCanal(
                    capituloSiguiente.uri, capituloSiguiente.drm_license_url, capituloSiguiente.drm_scheme,
                    capituloSiguiente.name, capituloSiguiente.referer, capituloSiguiente.user_agent,
                    capituloSiguiente.origin, capituloSiguiente.cookie, capituloSiguiente.web,
                    capituloSiguiente.agente, capituloSiguiente.headers, capituloSiguiente.check,
                    capituloSiguiente.check2, capituloSiguiente.cdn_url
                )
                return
            }
        }

        // No hay más capítulos
        mostrarMensajeDeFinDeSerie()
    }

    private fun mostrarMensajeDeFinDeSerie() {
        Toast.makeText(this, "Has terminado la serie", Toast.LENGTH_SHORT).show()
    }

    private fun mostrarSelectorDeCanales() {
        val canales = channelList ?: return
        val dialog = Dialog(this).apply {
            // Usa el layout personalizado
            setContentView(R.layout.custom_dialog_layout)

            val listViewcanales = findViewById<ListView>(R.id.listViewChannels)
            // Muestra el nombre de cada canal en la lista
            val adapter = object : ArrayAdapter<Channel>(this@PlayerActivity, R.layout.custom_list_channel, R.id.channelTitle, canales) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    view.findViewById<TextView>(R.id.channelTitle).text = getItem(position)?.name
                    return view
                }
            }
            listViewcanales.adapter = adapter

            // Establecer el elemento seleccionado inicialmente
            listViewcanales.setSelection(currentPosition)

            listViewcanales.setOnItemClickListener { parent, view, position, id ->
                val canalSeleccionado = canales[position]
                currentPosition = channelList!!.indexOf(canalSeleccionado)
                cambiarDeCanal(canalSeleccionado.uri, canalSeleccionado.drm_license_url, canalSeleccionado.drm_scheme,
                    canalSeleccionado.name, canalSeleccionado.referer, canalSeleccionado.user_agent,
                    canalSeleccionado.origin, canalSeleccionado.cookie, canalSeleccionado.web,
                    canalSeleccionado.agente, canalSeleccionado.headers,
                    canalSeleccionado.check, canalSeleccionado.check2, canalSeleccionado.cdn_url)
            }

            // Fondo transparente y posición en la esquina superior izquierda
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                attributes = attributes.apply {
                    gravity = Gravity.TOP or Gravity.START // Posiciona en la esquina superior izquierda
                    x = 0
                    y = 0
                }
            }
        }

        dialog.show()
    }

    fun mostrarExpiracionJwt() {
        val now = System.currentTimeMillis() / 1000

        if (cachedJwtExp == 0L) {
            Toast.makeText(this, "No hay token guardado", Toast.LENGTH_SHORT).show()
            return
        }

        val fecha = java.util.Date(cachedJwtExp * 1000)

        val formato = java.text.SimpleDateFormat(
            "dd/MM/yyyy HH:mm",
            java.util.Locale("es", "AR")
        )

        val fechaTexto = formato.format(fecha)

        val horasRestantes = (cachedJwtExp - now) / 60 / 60

        Toast.makeText(
            this,
            "Token válido hasta: $fechaTexto\nRestan: $horasRestantes horas",
            Toast.LENGTH_LONG
        ).show()
    }

    class ViewHolder {
        lateinit var imagen: ImageView
        lateinit var texto: TextView
    }
}
