package com.solmedor.androidtv.Utils

import android.content.Context
import android.util.Base64

import com.solmedor.androidtv.SessionManager

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Both methods use the same Base64 key and IV from SessionManager, so encryptAES2 output decrypts
 * with decryptAES2 only while those stored values stay unchanged.
 */
object CryptoUtils {
    @JvmStatic
    fun decryptAES2(context: Context, encryptedText: String): String {
        try {
            val sessionManager = SessionManager.getInstance(context)
            // Recuperar la clave AES y el IV encriptados
            val encryptedKey = sessionManager.getEncryptedKey()
            val encryptedIV = sessionManager.getEncryptedIV()

            // Decodificar la clave y el IV desde Base64
            val key = Base64.decode(encryptedKey, Base64.DEFAULT)
            val iv = Base64.decode(encryptedIV, Base64.DEFAULT)

            // The key must decode to 16, 24 or 32 bytes and the IV to 16, or init throws and an
            // empty string is returned.
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)

            // Usamos CBC y PKCS7Padding
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            // Desencriptar el texto recibido desde Base64
            val decryptedBytes = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
            return String(decryptedBytes, Charsets.UTF_8)

        } catch (e: Exception) {
            // Any failure, including a wrong key or bad padding, returns an empty string instead
            // of throwing.
            e.printStackTrace()
            return ""
        }
    }

    fun encryptAES2(context: Context, plainText: String): String {
        try {
            val sessionManager = SessionManager.getInstance(context)

            // Recuperar la clave AES y el IV desde tu SessionManager
            val encryptedKey = sessionManager.getEncryptedKey()
            val encryptedIV = sessionManager.getEncryptedIV()

            // Decodificar la clave y el IV desde Base64
            val key = Base64.decode(encryptedKey, Base64.DEFAULT)
            val iv = Base64.decode(encryptedIV, Base64.DEFAULT)

            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)

            // Usamos CBC y PKCS7Padding
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

            // El texto debe ser convertido a bytes correctamente
            val plainBytes = plainText.toByteArray(Charsets.UTF_8)
            val encryptedBytes = cipher.doFinal(plainBytes)

            // Convertir a Base64 sin saltos de línea
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }
}
