/*
 * On each return to the foreground, posts the stored email and the device's ANDROID_ID to an
 * account endpoint with OkHttp, then handles the JSON reply on the main thread. An active account
 * copies the listed fields into the preferenciasUser file. An expired account or a removed device
 * clears the session, shows a toast, starts Login and finishes this screen. Network failures,
 * non-success codes and unreadable replies are only logged, and stored data stays as it was.
 */
package com.solmedor.androidtv

import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Base de MainActivity: cada vez que la pantalla vuelve al frente consulta la cuenta del correo
 * logueado y este ANDROID_ID, y guarda en "preferenciasUser" las claves que lee SessionManager.
 * Una cuenta vencida o un dispositivo eliminado limpian la sesion y vuelven al Login.
 */
open class Verificaciones : AppCompatActivity() {
    private val client = OkHttpClient()

    override fun onResume() {
        super.onResume()
        verificarCuenta()
    }

    private fun verificarCuenta() {
        val correo = SessionManager.getInstance(this).obtenerEmailUsuario()
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val body = FormBody.Builder()
            .add("correo", correo)
            .add("id", androidId)
            .build()
        val request = Request.Builder()
            .url("https://api.streaming.example/apis-protect/datos_cuenta.php")
            .post(body)
            .build()

        // enqueue delivers the callback on an OkHttp worker thread, so the result must go through
        // runOnUiThread before touching preferences, toasts or activities.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("Verificaciones", "Sin conexión: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) return
                    try {
                        val cuenta = JSONObject(it.body!!.string()).getJSONObject("response")
                        runOnUiThread { procesarCuenta(cuenta) }
                    } catch (e: Exception) {
                        Log.d("Verificaciones", "Respuesta inválida: ${e.message}")
                    }
                }
            }
        })
    }

    private fun procesarCuenta(cuenta: JSONObject) {
        // Any message other than these three, or none at all, leaves everything unchanged.
        when (cuenta.optString("message", "")) {
            "cuenta_activa" -> {
                val editor = getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit()
                for (clave in CLAVES_CUENTA) {
                    // Every key in CLAVES_CUENTA is written, and missing ones are stored as empty
                    // strings. A field the reply leaves out therefore overwrites its old value.
                    editor.putString(clave, cuenta.optString(clave, ""))
                }
                editor.apply()
            }
            "usuario_vencido" -> cerrarSesion("Cuenta expirada comunicarse con su proveedor...")
            "dispositivo_eliminado" -> cerrarSesion("Tu dispositivo fue eliminado y se cerró sesión")
        }
    }

    private fun cerrarSesion(mensaje: String) {
        SessionManager.getInstance(this).limpiarSesion()
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()
        val intent = Intent(this, Login::class.java)
        // finish() also closes this screen, so the back key cannot return to it after the session
        // is cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    companion object {
        private val CLAVES_CUENTA = arrayOf(
            "lista_tv", "movies_tv", "series_tv", "encrypted_IV", "encrypted_IV2", "plan", "expiracion_cuenta"
        )
    }
}
