/*
 * Checks whether the Frida instrumentation toolkit shows up in this process's memory map or in the
 * process list, and returns true on the first match. Each of its three checks swallows its own
 * exceptions, so a failure moves on to the next check, and false comes back only when none match.
 */
package com.solmedor.androidtv.Utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Locale;

public class AntiFrida {
    public static boolean detectaFrida() {
        try {
            String maps = null;
            // The memory map is read only on API 26 and up, where java.nio.file.Files exists;
            // older devices get a null map and rely on the ps check alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                maps = new String(Files.readAllBytes(new File("/proc/self/maps").toPath()));
            }
            if (maps != null && (maps.toLowerCase(Locale.ROOT).contains("frida") || maps.toLowerCase(Locale.ROOT).contains("gum-js-loop"))) {
                return true;
            }
        } catch (Exception e) {
        }
        try {
            // ps output is read line by line and matched case-sensitively. Any line containing the
            // letters "gum" counts as a hit.
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("frida") || line.contains("gum")) {
                    return true;
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
        }
        try {
            String maps = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                maps = new String(Files.readAllBytes(new File("/proc/self/maps").toPath()));
            }
            if (maps != null && (maps.contains("libfrida") || maps.contains("libgum"))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
