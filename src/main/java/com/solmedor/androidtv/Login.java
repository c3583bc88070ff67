/*
 * Shows the login screen and refuses to start when a VPN-related reason is reported. Otherwise it
 * posts the trimmed credentials with the device id and model to a validation endpoint. OkHttp
 * delivers results on a background thread, so each callback hands its work to runOnUiThread before
 * touching views, dialogs or preferences. The server's message picks the branch in
 * procesarRespuesta: a login opens MainActivity, an expired account clears the session, and a
 * device limit fetches the active sessions. The user can then delete one device, after which the
 * login repeats with the usuario, password, deviceId and model fields kept from the first attempt.
 */
package com.solmedor.androidtv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solmedor.androidtv.Utils.SecurityLogger;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity {

    EditText edtUsuario, edtPassword;
    Button btnLogin;
    /**
     * Hold the last values read by the login button; the retry after a device deletion and the
     * active-session lookup reuse them rather than reading the fields again.
     */
    String usuario, password;
    public String model;
    public String deviceId;
    private OkHttpClient client;
    private ImageView btnMostrarPassword;
    /**
     * Starts false, so the first tap on the eye button switches the field to visible text.
     */
    private boolean isMostrarSenha = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

        // A non-null reason means the check found something to block; null lets the screen load
        // normally.
        String vpnReason = IsVpnActiveKt.detectFullReason(this);

        if (vpnReason != null) {
            // Se loguea el intento antes de cerrar la app
            SecurityLogger.sendLog(this, vpnReason);

            Toast.makeText(
                    this,
                    "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...",
                    Toast.LENGTH_SHORT
            ).show();

            // Pequeña pausa antes de cerrar
            try { Thread.sleep(1500); } catch (InterruptedException e) { throw new RuntimeException(e); }

            // Cerrar la app
            finish();
            // Ends the whole process, so none of the setup below runs once a reason was found.
            System.exit(0);
        }

        // Manufacturer and model are joined with a space, e.g. "Maker" and "M1" give "Maker M1".
        // This string and the ANDROID_ID are sent with every login attempt.
        model = Build.MANUFACTURER + " " + Build.MODEL;
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // This single client is shared by the login, session-list and delete requests made from
        // this screen.
        client = new OkHttpClient();

        edtUsuario = findViewById(R.id.usuario);
        edtPassword = findViewById(R.id.pass);
        btnLogin = findViewById(R.id.button2);
        btnMostrarPassword = findViewById(R.id.btnShow);

        btnMostrarPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, then sets the input type and icon to match the new
                // state.
                isMostrarSenha = !isMostrarSenha;

                if (isMostrarSenha) {
                    // Mostrar contraseña
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnMostrarPassword.setImageResource(R.drawable.show);
                } else {
                    // Ocultar contraseña
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnMostrarPassword.setImageResource(R.drawable.hide);
                }
            }
        });

        // Runs before the click listener exists, so the user field already holds the saved email
        // when the screen appears.
        recuperarPreferencias();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so surrounding spaces never reach the server, and a
                // password made only of spaces counts as empty.
                usuario = edtUsuario.getText().toString().trim();
                password = edtPassword.getText().toString().trim();

                if (usuario.isEmpty()) {
                    edtUsuario.setError(getResources().getString(R.string.email_error));
                    edtUsuario.requestFocus();
                } else if (password.isEmpty()) {
                    edtPassword.setError(getResources().getString(R.string.password_error));
                    edtPassword.requestFocus();
                } else if (password.length() < 4) {
                    edtPassword.setError(getResources().getString(R.string.password_error_less_than));
                    edtPassword.requestFocus();
                } else {
                    ejecutarLogin(usuario, password, deviceId, model);
                }
            }
        });
    }

    /**
     * Builds a form POST with four fields and enqueues it. The method returns at once, and the
     * outcome arrives later in one of the two callbacks below.
     */
    public void ejecutarLogin(String usuario, String password, String deviceId, String model) {
        RequestBody requestBody = new FormBody.Builder()
                .add("usuario", usuario)
                .add("password", password)
                .add("id", deviceId)
                .add("modelo", model)
                .build();

        Request request = new Request.Builder()
                .url("https://api.streaming.example/apis-protect/validarusuario.php")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(Login.this, "Error de conexión: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status is reported as bad credentials without reading the body,
                // which is closed to release the connection.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(Login.this, "Usuario o contraseña inválida.", Toast.LENGTH_SHORT).show());
                    return;
                }

                try {
                    String responseBody = response.body().string();
                    // Expects a top-level object with a "response" object inside. Invalid JSON or
                    // a missing key throws and is shown as a parse error.
                    JSONObject responseObj = new JSONObject(responseBody).getJSONObject("response");
                    // A missing message becomes "", which falls through to the default branch of
                    // procesarRespuesta.
                    String status = responseObj.optString("message", "");

                    runOnUiThread(() -> procesarRespuesta(status, responseObj));

                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(Login.this, "Error al parsear la respuesta: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Runs on the UI thread. success_login and dispositivo_activo differ only in their toast: both
     * save the session, open the main screen, and then store the email for pre-filling. finish()
     * inside guardarDatosSesion does not stop this method, so guardarCorreoLogin still runs.
     */
    private void procesarRespuesta(String status, JSONObject responseObj) {
        switch (status) {
            case "success_login":
                Toast.makeText(this, "Logueado exitosamente...", Toast.LENGTH_SHORT).show();
                guardarDatosSesion(responseObj);
                guardarCorreoLogin();
                break;
            case "dispositivo_activo":
                Toast.makeText(this, "\u00a1Hola de nuevo!", Toast.LENGTH_SHORT).show();
                guardarDatosSesion(responseObj);
                guardarCorreoLogin();
                break;
            case "usuario_vencido":
                Toast.makeText(this, "Cuenta expirada comunicarse con su proveedor...", Toast.LENGTH_SHORT).show();
                // An expired account clears the stored session, so the user remains on this screen
                // logged out.
                SessionManager.getInstance(this).cerrarSesion();
                break;
            case "dispositivos_superados":
                Toast.makeText(this, "Límite de dispositivos alcanzado. Cargando sesiones activas...", Toast.LENGTH_SHORT).show();
                // Passes the usuario field from the last button click, which is the email that was
                // just rejected for too many devices.
                obtenerSesionesActivas(usuario);
                break;
            default:
                Toast.makeText(this, "Usuario o contraseña inválida.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Stores the email under preferenciasUser, marks the user as logged in through SessionManager,
     * starts MainActivity and closes this screen.
     */
    public void guardarDatosSesion(JSONObject responseObj) {
        SharedPreferences preferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("Email", usuario);
        editor.apply();

        SessionManager.getInstance(this).marcarUsuarioLogueado();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Written to a separate preferences file that recuperarPreferencias reads to pre-fill the user
     * field on the next launch.
     */
    public void guardarCorreoLogin() {
        SharedPreferences preferences = getSharedPreferences("preferenciasUserLogin", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("correo_login", usuario);
        editor.apply();
    }

    public void obtenerSesionesActivas(String correo) {
        // The email is URL-encoded before going into the query, so characters such as @ or +
        // arrive intact as %40 and %2B.
        String url = "https://api.streaming.example/apis-protect/sesiones_activas_api.php?correo=" + Uri.encode(correo);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(Login.this, "Error obteniendo sesiones activas: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(Login.this, "Error del servidor al obtener sesiones activas.", Toast.LENGTH_SHORT).show());
                    return;
                }

                try {
                    // Expects a JSON array and reads only its first object; an empty array leads
                    // to the "no sessions" toast.
                    JSONArray sesionesActivas = new JSONArray(response.body().string());
                    if (sesionesActivas.length() > 0) {
                        JSONObject sesion = sesionesActivas.getJSONObject(0);
                        ArrayList<String> dispositivos = new ArrayList<>();
                        ArrayList<String> dispositivosIds = new ArrayList<>();

                        // Checks slots 1 to 3, and a slot counts only if its id key exists and is
                        // not null. The two lists are filled in step, so a dialog row index maps
                        // straight to its id. For example, with slots 1 and 3 set there are two
                        // rows, and row 1 holds the slot 3 id.
                        for (int i = 1; i <= 3; i++) {
                            String idDispositivo = "id_dispositivo" + i;
                            String nombreDispositivo = "device_name" + i;

                            if (sesion.has(idDispositivo) && !sesion.isNull(idDispositivo)) {
                                String idDispositivoValue = sesion.getString(idDispositivo);
                                // A missing name is shown as N/A, so an id "abc" with no name
                                // appears as "abc (N/A)".
                                String nombreDispositivoValue = sesion.optString(nombreDispositivo, "N/A");
                                dispositivos.add(idDispositivoValue + " (" + nombreDispositivoValue + ")");
                                dispositivosIds.add(idDispositivoValue);
                            }
                        }

                        // The dialog opens even when no slot was filled, in which case it shows an
                        // empty list.
                        runOnUiThread(() -> mostrarDialogDispositivos(dispositivos, dispositivosIds));
                    } else {
                        runOnUiThread(() -> Toast.makeText(Login.this, "No se encontraron sesiones activas.", Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(Login.this, "Error parseando sesiones activas: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    private void mostrarDialogDispositivos(ArrayList<String> dispositivos, ArrayList<String> dispositivosIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Dispositivos activos");

        // No item is checked at first (-1). The null listener leaves the list view to track the
        // checked row, which the positive button then reads.
        builder.setSingleChoiceItems(dispositivos.toArray(new CharSequence[0]), -1, null);

        builder.setPositiveButton("Eliminar", (dialog, which) -> {
            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            // A negative position means the user pressed Eliminar without choosing a row.
            if (selectedPosition >= 0) {
                String dispositivoSeleccionadoId = dispositivosIds.get(selectedPosition);
                eliminarDevice(dispositivoSeleccionadoId);
            } else {
                Toast.makeText(this, "No se seleccionó ningún dispositivo.", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Posts the chosen device id for removal. On success it repeats the login with the stored
     * credentials, so the freed slot leads straight into a session.
     */
    private void eliminarDevice(String idDispositivo) {
        RequestBody requestBody = new FormBody.Builder()
                .add("id", idDispositivo)
                .build();

        Request request = new Request.Builder()
                .url("https://api.streaming.example/apis-protect/eliminar_device.php")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(Login.this, "Error al eliminar dispositivo: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so it is closed first; isSuccessful only checks the
                // status code and still works after closing.
                response.close();
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> Toast.makeText(Login.this, "Error del servidor al eliminar dispositivo.", Toast.LENGTH_SHORT).show());
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(Login.this, "Dispositivo eliminado con éxito.", Toast.LENGTH_SHORT).show();
                        // Runs the full login again on the UI thread using the fields from the
                        // attempt that hit the device limit.
                        ejecutarLogin(usuario, password, deviceId, model);
                    });
                }
            }
        });
    }

    /**
     * Falls back to an empty string when no email was saved. usuario is copied from the field so
     * it matches the pre-filled text.
     */
    private void recuperarPreferencias() {
        SharedPreferences preferences = getSharedPreferences("preferenciasUserLogin", MODE_PRIVATE);
        edtUsuario.setText(preferences.getString("correo_login", ""));
        usuario = edtUsuario.getText().toString();
    }
}
