/*
 * Process-wide accessor for two private SharedPreferences files: one holds account data such as
 * email, plan, expiry and encrypted list addresses, the other only an isLogged flag stored as the
 * string "1" or "0". getInstance builds a single instance over the application context, so callers
 * may pass any Context. Signing out clears the account file and sets the flag to "0", while
 * marcarUsuarioLogueado sets it to "1". Every getter returns an empty string for an absent key.
 */
package com.solmedor.androidtv

import android.content.Context
import android.content.SharedPreferences

class SessionManager private constructor(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
    private val preferencesLogin: SharedPreferences = context.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE)

    companion object {
        // Volatile makes a published instance visible to other threads before they reach the
        // synchronized block.
        @Volatile
        private var instancia: SessionManager? = null

        @JvmStatic
        fun getInstance(context: Context): SessionManager {
            return instancia ?: synchronized(this) {
                // The second check inside the lock keeps two racing threads from building two
                // instances; applicationContext keeps the singleton from holding on to an
                // Activity.
                instancia ?: SessionManager(context.applicationContext).also { instancia = it }
            }
        }
    }

    fun limpiarSesion() {
        preferences.edit().clear().apply()
        preferencesLogin.edit().putString("isLogged","0").apply()
    }

    fun cerrarSesion(){
        preferencesLogin.edit().putString("isLogged","0").apply()
        preferences.edit().clear().apply()
    }

    fun marcarUsuarioLogueado(){
        preferencesLogin.edit().putString("isLogged","1").apply()
    }
    fun obtenerEmailUsuario(): String {
        return preferences.getString("Email", "") ?: ""
    }

    fun obtenerVencimiento(): String {
        return preferences.getString("expiracion_cuenta", "") ?: ""
    }

    fun obtenerSuscripcion(): String {
        return preferences.getString("plan", "") ?: ""
    }

    fun listusuario(): String {
        return preferences.getString("lista_tv", "") ?: ""
    }

    fun moviesusuario(): String {
        return preferences.getString("movies_tv", "") ?: ""
    }

    fun seriesusuario(): String {
        return preferences.getString("series_tv", "") ?: ""
    }

    fun getEncryptedKey(): String {
        return preferences.getString("encrypted_IV", "") ?: ""
    }

     fun getEncryptedIV(): String {
        return preferences.getString("encrypted_IV2", "") ?: ""
    }

}
