/*
 * Hosts the main screen. On creation it records the installed package's name and version, starts a
 * background update check, and ends the process when the inherited detectFullReason check reports
 * a reason. Six icons swap TvFragment, MovieFragment or SerieFragment into one container, open
 * search or settings, or refresh the shown fragments. The update path runs verificarActualizacion
 * on a worker thread and passes any returned URL to descargarEInstalar. That method downloads
 * update.apk, compares its signing certificates with the installed app's, and only then launches
 * the system installer.
 */
package com.solmedor.androidtv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.solmedor.androidtv.AdapterBuscador.BuscarActivity
import com.solmedor.androidtv.Utils.SecurityLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Verificaciones() {
    /**
     * The six icons are looked up only in the portrait and landscape branches of onCreate. In any
     * other orientation they stay unset and no listeners are attached.
     */
    private lateinit var viewCanales : ImageView
    private lateinit var viewPeliculas : ImageView
    private lateinit var viewSeries : ImageView
    private lateinit var viewBuscar : ImageView
    private lateinit var viewRefresh : ImageView
    private lateinit var viewSettings : ImageView

    /**
     * Only the landscape branch looks this view up, so only that path may read it.
     */
    private lateinit var heroHeader : FrameLayout

    /**
     * Filled by obtenerDatosVersion and posted as the three form fields of the update check. The
     * defaults hold only until that method runs.
     */
    private var currentPackageName: String = ""
    private var currentVersionName: String = ""
    private var currentVersionCode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before verificarActualizacion, because the worker thread reads the version
        // fields when it builds the form; the other order would post the empty defaults.
        obtenerDatosVersion()
        verificarActualizacion()


        val context = this@MainActivity
        // detectFullReason comes from the base class, and any non-null result is handled as a
        // reason to quit. The reason is logged, a toast is shown, and after a 1.5 second pause the
        // activity finishes and the process exits, so the layout setup below does not run.
        val reason = detectFullReason(context)
        if (reason != null) {
            SecurityLogger.sendLog(context, reason)
            Toast.makeText(context, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show()
            Thread.sleep(1500)
            finish()
            System.exit(0)
        }


        // Portrait also locks requestedOrientation. Both branches attach the same actions, and
        // landscape differs only in toggling heroHeader.
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            viewCanales = findViewById(R.id.ivChannels)
            viewPeliculas = findViewById(R.id.ivMovies)
            viewSeries = findViewById(R.id.ivSeries)
            viewBuscar = findViewById(R.id.searchButton2)
            viewRefresh = findViewById(R.id.buttonrefresh)
            viewSettings = findViewById(R.id.imageSettings)
            // Mostrar TvFragment inicialmente
            showFragment(TvFragment())

            // Listeners de los botones
            viewCanales.setOnClickListener {
                // Each tap builds a new fragment instance, so the previous section's fragment is
                // not reused.
                showFragment(TvFragment())
            }

            viewPeliculas.setOnClickListener {
                showFragment(MovieFragment())
            }

            viewSeries.setOnClickListener {
                showFragment(SerieFragment())
            }

            viewBuscar.setOnClickListener {
                abrirBuscador()

            }
            viewRefresh.setOnClickListener {
                abrirActualizar()
            }
            viewSettings.setOnClickListener {
                abrirSettings()
            }
        }

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewCanales = findViewById(R.id.ivChannels)
            viewPeliculas = findViewById(R.id.ivMovies)
            viewSeries = findViewById(R.id.ivSeries)
            viewBuscar = findViewById(R.id.searchButton2)
            viewRefresh = findViewById(R.id.buttonrefresh)
            viewSettings = findViewById(R.id.imageSettings)
            heroHeader = findViewById(R.id.heroHeader)
            // Starts hidden because TvFragment is shown first. Only the movies icon shows it, and
            // the channels and series icons hide it again.
            heroHeader.visibility = View.GONE
            // Mostrar TvFragment inicialmente
            showFragment(TvFragment())

            // Listeners de los botones
            viewCanales.setOnClickListener {
                heroHeader.visibility = View.GONE
                showFragment(TvFragment())
            }

            viewPeliculas.setOnClickListener {
                heroHeader.visibility = View.VISIBLE
                showFragment(MovieFragment())
            }

            viewSeries.setOnClickListener {
                heroHeader.visibility = View.GONE
                showFragment(SerieFragment())
            }

            viewBuscar.setOnClickListener {
                abrirBuscador()

            }
            viewRefresh.setOnClickListener {
                abrirActualizar()
            }
            viewSettings.setOnClickListener {
                abrirSettings()
            }
        }

    }

    /**
     * replace drops whatever occupied fragmentContainer. The transaction is not added to the back
     * stack, so Back does not return to the previous section.
     */
    private fun showFragment(fragment : Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    private fun abrirBuscador() {
        // The search type follows the fragment now in the container, and an empty container or any
        // other fragment falls back to tv. Example: with MovieFragment shown, BuscarActivity
        // receives tipo=movies.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        val tipo = when (fragment) {
            is TvFragment -> "tv"
            is MovieFragment -> "movies"
            is SerieFragment -> "series"
            else -> "tv"
        }
        val intent = Intent(this, BuscarActivity::class.java)
        intent.putExtra("tipo", tipo)
        startActivity(intent)

    }

    private fun abrirSettings() {
        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
        startActivity(intent)
    }


    /**
     * Scans every fragment the manager holds, not just the container's, and calls refreshContent
     * on each TvFragment, MovieFragment and SerieFragment found.
     */
    fun abrirActualizar() {
        val tvFragments = supportFragmentManager.fragments.filterIsInstance<TvFragment>()
        val movieFragments = supportFragmentManager.fragments.filterIsInstance<MovieFragment>()
        val serieFragments = supportFragmentManager.fragments.filterIsInstance<SerieFragment>()

        tvFragments.forEach { it.refreshContent() }
        movieFragments.forEach { it.refreshContent() }
        serieFragments.forEach { it.refreshContent() }

    }

    private fun obtenerDatosVersion() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            currentPackageName = pInfo.packageName
            currentVersionName = pInfo.versionName
            // longVersionCode exists from API 28. toInt keeps only its low 32 bits, so a set major
            // version part is dropped.
            currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt() else pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            currentPackageName = packageName
            currentVersionName = "0.0"
            currentVersionCode = 0
        }
    }

    private fun verificarActualizacion() {
        // execute blocks, so the request runs on a plain thread, and results return to the UI
        // thread through runOnUiThread.
        Thread {
            try {
                val client = OkHttpClient()

                val formBody = FormBody.Builder()
                    .add("paquete", currentPackageName)
                    .add("versionname", currentVersionName)
                    .add("versioncode", currentVersionCode.toString())
                    .build()

                val request = Request.Builder()
                    .url("http://api.service.example/apis-protect/update.php")
                    .post(formBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""

                    // Accepts either a JSON array, whose first object is used, or a single object.
                    // If the array parse or index fails, the body is parsed as an object, and a
                    // failure there drops to the outer catch.
                    val jsonObject = try {
                        val jsonArray = JSONArray(body)
                        jsonArray.getJSONObject(0)
                    } catch (e: Exception) {
                        JSONObject(body)
                    }

                    val responseMessage = jsonObject.optString("response", "")

                    // Only the exact value desactualizado starts an update, and any other or
                    // missing response counts as current. A missing url becomes an empty string,
                    // which descargarAPK cannot open, so it is reported as a failed download.
                    if (responseMessage == "desactualizado") {
                        val updateUrl = jsonObject.optString("url", "")
                        runOnUiThread {
                            descargarEInstalar(updateUrl)
                        }
                    } else {
                        runOnUiThread {
                            Log.d("Actualizacion", "App actualizada...")
                        }
                    }
                } else {
                    runOnUiThread {
                        Log.d("Actualizacion", "No se pudo verificar la actualización...")
                    }
                }

                response.close()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Log.d("Actualizacion", "Error de conexión...")
                }
            }
        }.start()
    }

    private fun descargarEInstalar(urlApk: String) {
        // Called from the UI thread, so the download and signature check move to another thread.
        // Toasts and installation go back to the UI thread.
        Thread {
            val archivoApk = descargarAPK(urlApk)
            // Installation proceeds only when a file came back, still exists, and carries the
            // installed app's signing set.
            if (archivoApk != null && archivoApk.exists() && firmaCoincide(archivoApk)) {
                runOnUiThread {
                    Toast.makeText(this, "Descarga completa. Instalando...", Toast.LENGTH_SHORT).show()
                    instalarAPK(archivoApk)
                }
            } else {
                runOnUiThread {
                    Toast.makeText(this, "No se pudo descargar la actualización", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun descargarAPK(urlStr: String): File? {
        var file: File? = null
        try {
            val url = URL(urlStr)
            val connection = url.openConnection()
            connection.connect()

            val input = BufferedInputStream(url.openStream())
            // Saved as update.apk in the app-specific external files directory, so each download
            // overwrites the previous one.
            val apkFile = File(getExternalFilesDir(null), "update.apk")

            val output = FileOutputStream(apkFile)
            val data = ByteArray(1024)

            var count: Int
            // Copies in 1024-byte chunks. read returns -1 at end of stream, and count limits each
            // write, so a short final read writes only the bytes it got.
            while (input.read(data).also { count = it } != -1) {
                output.write(data, 0, count)
            }

            output.flush()
            output.close()
            input.close()
            // Solo se devuelve el archivo si la descarga terminó sin errores
            file = apkFile
        } catch (e: IOException) {
            // Any IOException, including a malformed URL, leaves file null, which the caller
            // treats as a failed download.
            e.printStackTrace()
        }
        return file
    }

    @Suppress("DEPRECATION")
    private fun firmaCoincide(apkFile: File): Boolean {
        return try {
            // A file that cannot be parsed as a package gives null and counts as a mismatch.
            val archivo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            // The archive must declare this app's own package name.
            if (archivo.packageName != packageName) return false
            val instalada = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            // Signatures are compared as sets of their string forms, so order is ignored. The APK
            // must carry at least one, and its set must equal the installed one exactly; any
            // exception yields false.
            val firmasApk = archivo.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val firmasApp = instalada.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            firmasApk.isNotEmpty() && firmasApk == firmasApp
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun instalarAPK(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the installer start in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // From API 24 the file is shared through a FileProvider content URI, and the installer is
        // granted read access to it. Older versions pass a plain file URI.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = packageName + ".fileprovider" // debe coincidir con manifest
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(this, authority, apkFile)
        } else {
            Uri.fromFile(apkFile)
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Devices with no activity for the package MIME type show a toast instead of crashing.
            Toast.makeText(this, "No se pudo iniciar la instalación.", Toast.LENGTH_SHORT).show()
        }
    }

}
