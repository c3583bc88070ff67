package com.solmedor.androidtv.Utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.solmedor.androidtv.SessionManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SecurityLogger {
    private static final String URL_LOG = "https://api.streaming.example/apis-protect/registrar_log.php";

    /**
     * Envia el motivo de la deteccion con el correo de la sesion, el ANDROID_ID y el modelo.
     * Corre en un hilo aparte y vuelve enseguida: quien llama espera 1.5 s y cierra la app.
     */
    public static void sendLog(Context context, String motivo) {
        Context app = context.getApplicationContext();
        String email = SessionManager.getInstance(app).obtenerEmailUsuario();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        FormBody body = new FormBody.Builder()
                .add("motivo", motivo)
                .add("email", email)
                .add("android_id", androidId == null ? "" : androidId)
                .add("modelo", Build.MANUFACTURER + " " + Build.MODEL)
                .build();
        Request request = new Request.Builder().url(URL_LOG).post(body).build();
        new Thread(() -> {
            try (Response ignored = new OkHttpClient().newCall(request).execute()) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
