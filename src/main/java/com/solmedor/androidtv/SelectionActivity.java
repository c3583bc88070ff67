/*
 * Screens the device at creation with IsVpnActiveKt.detectFullReason; if that returns a reason,
 * the reason is logged, a warning is shown and the process ends. Otherwise the user taps the TV or
 * phone option, and that choice is saved under "device_type" in "user_preferences". The app then
 * opens MainActivity if "isLogged" in "preferenciasLogin" is 1, or Login if not.
 */
package com.solmedor.androidtv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solmedor.androidtv.Utils.SecurityLogger;

public class SelectionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);

        String vpnReason = IsVpnActiveKt.detectFullReason(SelectionActivity.this);

        if (vpnReason != null) {

            // Registrar el log de seguridad
            SecurityLogger.sendLog(SelectionActivity.this,vpnReason);

            Toast.makeText(SelectionActivity.this, "Estas intentando hacer algo no permitido, tu cuenta se bloqueara si sigues intentando...", Toast.LENGTH_SHORT).show();
            try {
                // This runs on the main thread, so the UI is frozen for these 1500 ms before the
                // activity finishes.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            finish();

            // This ends the whole process, so the click listeners below are never set when a
            // reason was found.
            System.exit(0);
        }

        LinearLayout llTv = findViewById(R.id.ll_tv);
        LinearLayout llPhone = findViewById(R.id.ll_phone);

        llTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection("tv");
                navigateToLogin();
            }
        });

        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection("phone");
                navigateToLogin();
            }
        });
    }

    private void saveSelection(String selection) {
        // apply() writes to disk in the background, so the click handler is not blocked, and the
        // new value can be read at once.
        SharedPreferences.Editor editor = getSharedPreferences("user_preferences", MODE_PRIVATE).edit();
        editor.putString("device_type", selection);
        editor.apply();
    }

    private void navigateToLogin() {
        // Validación con  preferenciasLogin
        SharedPreferences sharedPreferences = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);

        // "isLogged" is stored as a string. A missing key gives "0", which leads to Login, and
        // non-numeric text makes parseInt throw NumberFormatException.
        int islogged = Integer.parseInt(sharedPreferences.getString("isLogged", "0"));
        if (islogged == 1) {
            Intent intent = new Intent(SelectionActivity.this, MainActivity.class);
            startActivity(intent);
            // Both branches use the same fade pair and call finish(), so pressing back does not
            // return to this screen.
            overridePendingTransition(R.anim.faid_1, R.anim.faid_2);
            finish();

        } else {
            startActivity(new Intent(SelectionActivity.this, Login.class));
            overridePendingTransition(R.anim.faid_1, R.anim.faid_2);
            finish();
        }
    }
}
