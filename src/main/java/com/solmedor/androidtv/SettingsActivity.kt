/*
 * Runs the account settings screen. On creation it asks detectFullReason for a reason to stop. If
 * it gets one, it logs it and ends the process. Otherwise it fills in the expiry date, plan and
 * version from SessionManager and the package info. The logout button opens a confirmation dialog
 * that posts a device-removal request, clears the session and restarts at Login. The devices
 * button runs GetUsersTask, which fetches the account's devices on a background thread and lists
 * them in a dialog; picking one posts the same removal request and, if its ANDROID_ID is this
 * device's, logs out through logoutDevice.
 */
package com.solmedor.androidtv

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.solmedor.androidtv.Utils.SecurityLogger

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

@Suppress("GetInstance")
class SettingsActivity : AppCompatActivity() {
    private var btnCerrarSesion: TextView? = null
    private var btnEliminarDispositivos: TextView? = null

    @Suppress("DEPRECATION")
    @SuppressLint("WrongViewCast", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Any non-null reason stops setup here: it goes to SecurityLogger, a toast is queued, the
        // thread waits 1500 ms, then finish and System.exit end the process, so none of the view
        // wiring below runs.
        detectFullReason(this)?.let { motivo ->
            SecurityLogger.sendLog(this, motivo)
            Toast.makeText(
                this,
                "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...",
                Toast.LENGTH_SHORT
            ).show()
            Thread.sleep(1500)
            finish()
            System.exit(0)
        }

        btnCerrarSesion = findViewById(R.id.salir)
        btnCerrarSesion?.setOnClickListener { cerrarSesion() }

        btnEliminarDispositivos = findViewById(R.id.borrardispositivos)
        btnEliminarDispositivos?.setOnClickListener {
            obtenerUsuariosEnLinea()
        }

        findViewById<ImageView>(R.id.volverAjustes).setOnClickListener {
            onBackPressed() // Simula el clic en la tecla "Atrás" para volver a la actividad anterior
        }

        val sessionManager = SessionManager.getInstance(applicationContext)
        val vencimiento = sessionManager.obtenerVencimiento()
        val fechaVencimiento = findViewById<TextView>(R.id.fechaVencimiento)
        // The stored expiry is parsed as year-first yyyy-MM-dd HH:mm:ss and shown day-first as
        // dd/MM/yyyy HH:mm:ss, with the same time part.
        val sdfEntrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val sdfSalida = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

        // Any exception here (a ParseException for a value in another format, or the !! on a null
        // date) falls to the catch, which shows the stored string unchanged.
        try {
            val fecha = sdfEntrada.parse(vencimiento)
            val fechaFormateada = sdfSalida.format(fecha!!)
            fechaVencimiento.text = fechaFormateada
        } catch (e: Exception) {
            e.printStackTrace()
            fechaVencimiento.text = vencimiento // En caso de error, mostrar el valor original
        }

        val planValue = sessionManager.obtenerSuscripcion()
        val planextraido = findViewById<TextView>(R.id.plan)
        // Matching ignores case, so "PREMIUMOPC" shows "Premium +18☆"; any other value, including
        // an empty one, shows "....".
        planextraido.text = when (planValue.lowercase()) {
            "premium" -> "Premium ☆"
            "premiumopc" -> "Premium +18☆"
            else -> "...."
        }

        // Flags 0 reads only the basic package info for this app; its versionName is shown after
        // the "VERSION " prefix.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName
        findViewById<TextView>(R.id.textInputVersion).text = "VERSION $versionName"
    }

    @SuppressLint("StringFormatInvalid")
    private fun cerrarSesion() {
        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_cerrar_sesion, null)
        builder.setView(dialogView)

        val btnsalir: Button = dialogView.findViewById(R.id.btnsalir)
        val btncancelar: Button = dialogView.findViewById(R.id.btnCancelar)

        val dialog = builder.create()
        // A transparent window background means only the inflated layout's own drawing is visible
        // around the buttons.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The email and ANDROID_ID are read before limpiarSesion clears the session. The removal
        // request is only queued, so the session is cleared and Login started without waiting for
        // the server's answer.
        btnsalir.setOnClickListener {
            dialog.dismiss()
            val sessionManager = SessionManager.getInstance(applicationContext)
            // Obtenemos los valores almacenados
            val usuario = sessionManager.obtenerEmailUsuario() // <- Este debe devolver el correo del usuario
            // The !! throws if ANDROID_ID comes back null, before any request is queued or the
            // session is cleared.
            val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            //Elimino el dispositivo al cerrar session
            val url = "https://api.service.example/apis-protect/eliminar_dispositivo.php"
            eliminar_dispositivo(url, usuario, android_id!!)

            sessionManager.limpiarSesion()

            // Redirigimos al login
            val intent = Intent(this, Login::class.java)
            // CLEAR_TOP with NEW_TASK, followed by finish, takes this screen off the back stack,
            // so Back from Login does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        btncancelar.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }


    private fun eliminar_dispositivo(
        url: String,
        usuario: String,
        id_dispositivo: String
    ) {
        // Volley sends the getParams map as the form body of the POST (usuario and
        // id_dispositivo). getHeaders supplies only a User-Agent header. Success and error are
        // both just logged, so callers never learn the outcome.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                Log.d("Usuario eliminado", response)
            },
            Response.ErrorListener { error -> Log.d("Error", error.toString()) }) {
            override fun getParams(): Map<String, String>? {
                val parametros: MutableMap<String, String> = HashMap()
                parametros["usuario"] = usuario
                parametros["id_dispositivo"] = id_dispositivo
                return parametros
            }

            override fun getHeaders(): MutableMap<String, String>? {
                val headers: MutableMap<String, String> = HashMap()
                headers["User-Agent"] = "okhttp/4.12.0"
                return headers
            }
        }

        // Each call builds a new RequestQueue from this activity and adds the single request to
        // it.
        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * The network work and the dialog are handled by GetUsersTask.
     */
    private fun obtenerUsuariosEnLinea() {
        val task = GetUsersTask(this)
        task.execute()
    }
    /**
     * Called only from the device dialog when the removed device is this one. It clears the
     * session like cerrarSesion, but tells the user through a toast instead of asking first.
     */
    private fun logoutDevice() {
        SessionManager.getInstance(applicationContext).limpiarSesion()
        Toast.makeText(this, "Tu dispositivo fue eliminado y se cerró sesión", Toast.LENGTH_SHORT ).show()

        // Redirigimos al login
        val intent = Intent(this, Login::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The value is compared as a plain string with the android_id values the server returns.
     */
    private fun getCurrentDeviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    class DeviceAdapter(context: Context, private val devices: List<String>) : ArrayAdapter<String>(context, R.layout.item_device, devices) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * A new row is inflated on every call and convertView is never reused. The row shows the
         * whole entry string (device details or an error message) in sample_title, and the icon is
         * always made visible.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View = inflater.inflate(R.layout.item_device, parent, false)

            val titleTextView: TextView = view.findViewById(R.id.sample_title)

            val iconImageView: ImageView = view.findViewById(R.id.CargaImagen)
            // Configura el contenido del TextView con el título del dispositivo
            titleTextView.text = devices[position]
            iconImageView.visibility = View.VISIBLE

            return view
        }
    }

    /**
     * The three fields are shared state: the fetch loop overwrites them for each user, then each
     * list click overwrites email and androidId again. The confirm button therefore acts on the
     * row clicked last.
     */
    private inner class GetUsersTask(private val context: Context ) {

        private var userEmailFromServer: String? = null
        private var dispositivo: String? = null
        private var androidId: String? = null

        // Método para iniciar la tarea de forma asíncrona
        fun execute() {
            // The fetch runs on a one-thread executor and its result is posted to the main looper
            // for onPostExecute. Calling shutdown right after submitting lets the queued task
            // finish but accepts no further tasks.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                val result = obtenerUsuariosEnLineaEnSegundoPlano()
                Handler(Looper.getMainLooper()).post {
                    onPostExecute(result)
                }
            }
            executor.shutdown()
        }
        // Esta función obtiene los usuarios en el servidor
        private fun obtenerUsuariosEnLineaEnSegundoPlano(): List<String> {
            val users = mutableListOf<String>()
            var userData = ""
            var urlConnection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                // The email comes from the "preferenciasUser" preferences under "Email"; a missing
                // key gives "" and is sent as an empty value.
                val sharedPreferences = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
                val usuario = sharedPreferences.getString("Email", "") ?: ""
                val url = URL("https://api.service.example/apis-protect/user_on.php")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
                urlConnection.connectTimeout = 3000
                urlConnection.setRequestProperty("User-Agent", "okhttp/4.12.0")
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // The form body is the URL-encoded email, so a value "a b" is sent as "email=a+b".
                val postData = "email=" + URLEncoder.encode(usuario, "UTF-8")
                val wr = DataOutputStream(urlConnection.outputStream)
                wr.writeBytes(postData)
                wr.flush()
                wr.close()

                reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    userData += line
                }

                // Procesar la respuesta JSON
                val jsonObject = JSONObject(userData)
                // A missing success, users, message or per-user field throws JSONException. That
                // becomes one more error row, and rows already added stay in the list.
                val success = jsonObject.getBoolean("success")
                if (success) {
                    val usersArray = jsonObject.getJSONArray("users")
                    for (i in 0 until usersArray.length()) {
                        val userObject = usersArray.getJSONObject(i)
                        userEmailFromServer = userObject.getString("email")
                        dispositivo = userObject.getString("modelo_id")
                        androidId = userObject.getString("android_id")
                        // This three-line "label: value" format is what the click handler splits
                        // on "\n" and cuts after ": ", so the two must change together.
                        users.add("Correo electrónico: $userEmailFromServer\nDispositivo: $dispositivo\nAndroid ID: $androidId")
                    }
                } else {
                    users.add("Error al obtener usuarios: " + jsonObject.getString("message"))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                users.add("Error al obtener usuarios: " + e.message)
            } catch (e: JSONException) {
                e.printStackTrace()
                users.add("Error al obtener usuarios: " + e.message)
            } finally {
                // Closed in finally so the reader and connection are released on success and on
                // each caught error.
                reader?.close()
                urlConnection?.disconnect()
            }
            return users
        }

        // Este método se ejecutará en el hilo principal
        private fun onPostExecute(users: List<String>) {
            // La pantalla ya se cerró: no hay ventana para el diálogo
            if (isFinishing || isDestroyed) return
            // The device dialog is only inflated here, on the main thread, after the fetch has
            // finished.
            val dialogView = LayoutInflater.from(context).inflate(R.layout.eliminar_dispositivo, null)
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setView(dialogView)
            val alertDialog = alertDialogBuilder.create()

            val listViewDevices: ListView = dialogView.findViewById(R.id.listViewDevices)
            val deviceAdapter = DeviceAdapter(context, users)
            listViewDevices.adapter = deviceAdapter

            val activity = this@SettingsActivity
            // Listener para manejar los clics en los items de la lista
            listViewDevices.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                // Obtener los datos del elemento clickeado
                val userInfo = users[position].split("\n")
                // Los mensajes de error no tienen datos de dispositivo
                if (userInfo.size < 3) return@OnItemClickListener
                // The value starts two characters past the first colon; for "Android ID: abc" the
                // colon is at index 10, so substring(12) yields "abc".
                userEmailFromServer = userInfo[0].substring(userInfo[0].indexOf(":") + 2)
                androidId = userInfo[2].substring(userInfo[2].indexOf(":") + 2)

                // Mostrar un cuadro de diálogo para confirmar la eliminación del usuario
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Confirmar eliminación")
                builder.setMessage("¿Estás seguro de que quieres eliminar este dispositivo?")
                builder.setPositiveButton("Eliminar") { dialog, which ->
                    val eliminarDispositivoUrl = "https://api.service.example/apis-protect/eliminar_dispositivo.php"
                    // The !! reads the shared fields set by the latest click; the request is
                    // fire-and-forget like the one on logout.
                    activity.eliminar_dispositivo(eliminarDispositivoUrl, userEmailFromServer!!, androidId!!)
                    // Verifica si el androidId seleccionado es el del dispositivo actual
                    if (androidId == activity.getCurrentDeviceId()) {
                        activity.logoutDevice() // Método que debes tener en tu Activity
                    } else {
                    Toast.makeText(context, "El dispositivo $androidId fue eliminado", Toast.LENGTH_SHORT ).show()
                    }
                    // The device list closes after each confirmed removal, so seeing the updated
                    // list means pressing the button again.
                    alertDialog.dismiss()
                }
                builder.setNegativeButton("Cancelar") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.show()
            }
            alertDialog.show()
        }
    }
}
