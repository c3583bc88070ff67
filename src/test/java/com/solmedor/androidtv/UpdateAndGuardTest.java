/*
 * Checks the update step that MainActivity starts, together with detectFullReason and
 * SecurityLogger. The update request posts the package, version name and version code. When a
 * newer build is offered, it is saved as update.apk in the external files folder, and nothing is
 * started while the signature cannot be read or does not match. Each guard test sets up one
 * condition on Robolectric's shadows and expects detectFullReason to return null when nothing is
 * found, or a reason string naming what it found.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;

import com.solmedor.androidtv.Utils.SecurityLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndGuardTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void aNewerVersionIsDownloadedAndNotInstalledWithoutAReadableMatchingSignature() throws Exception {
        MainActivity activity = MainActivityTest.start("maria@correo.example");
        // The failure toast marks the end of the update attempt, so the saved file and any started
        // intent can be checked after it.
        Host.await(() -> ShadowToast.showedToast("No se pudo descargar la actualización"));

        assertTrue(Host.log("access.log").contains("/update.php xauthorization=null hdntl=null user-agent=okhttp/4.12.0 x-canal=null form={paquete=com.solmedor.androidtv, versionname=3.1, versioncode=9}"));
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        // The saved file must equal the file in Host.DIR byte for byte.
        assertArrayEquals(Files.readAllBytes(Host.DIR.resolve("update.apk")), Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Where the install would hand the file on: the app's provider covers the download folder.
        assertEquals("content://com.solmedor.androidtv.fileprovider/updates/update.apk",
                FileProvider.getUriForFile(activity, "com.solmedor.androidtv.fileprovider", apk).toString());
    }

    @Test
    public void anUpToDateAppDownloadsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 10;
        // Both the int and the long version code are set to 10, so whichever one the app reads,
        // the installed build matches the offered one.
        installed.setLongVersionCode(10);

        MainActivity activity = MainActivityTest.start("maria@correo.example");
        // Waits until the request carries versioncode=10, then allows half a second for any
        // download before checking that no file exists.
        Host.await(() -> Host.log("access.log").contains("versioncode=10}"));
        Thread.sleep(500);
        assertFalse(new File(activity.getExternalFilesDir(null), "update.apk").exists());
    }

    @Test
    public void theGuardNamesWhatItFinds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // null means nothing was found on a plain Robolectric device.
        assertNull(detectFullReason(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Adds a VPN transport to the capabilities of the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("Intento con VPN", detectFullReason(app));

        // A first ABI of x86_64 is reported as an emulator.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
        assertEquals("Intento con Emulador", detectFullReason(app));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        // Even with ARM ABIs, this hardware name alone is also reported as an emulator.
        ShadowBuild.setHardware("ranchu");
        assertEquals("Intento con Emulador", detectFullReason(app));

        PackageInfo sniffer = new PackageInfo();
        sniffer.packageName = "com.guoshi.httpcanary";
        sniffer.applicationInfo = new ApplicationInfo();
        sniffer.applicationInfo.packageName = sniffer.packageName;
        sniffer.applicationInfo.nonLocalizedLabel = "HttpCanary";
        // An installed package with this name is reported by its label.
        shadowOf(app.getPackageManager()).installPackage(sniffer);
        assertEquals("Intento con HttpCanary", detectFullReason(app));
    }

    @Test
    public void aProxyIsNamedToo() {
        // Setting only the http.proxyHost system property is enough. The finally block clears it,
        // so later tests in the same JVM do not see a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            assertEquals("Intento con Proxy", detectFullReason(RuntimeEnvironment.getApplication()));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void sendLogDeliversTheReasonWithTheSessionAndDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // SecurityLogger reads the email from preferenciasUser. The security log line joins the
        // reason, the email and the device ID with " | ".
        app.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().putString("Email", "luis@correo.example").commit();
        SecurityLogger.sendLog(app, "Intento con VPN");
        Host.await(() -> Host.log("security.log").contains("Intento con VPN | luis@correo.example | " + Host.ANDROID_ID + " | "));
    }

    private static String detectFullReason(Context context) {
        return IsVpnActiveKt.detectFullReason(context);
    }
}
