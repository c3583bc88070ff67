/*
 * Drives SettingsActivity after it is opened from MainActivity. The screen shows the stored
 * account's expiry, plan and app version, offers logout, and lists the account's devices for
 * removal. Removals are confirmed by scanning access.log for eliminar_dispositivo.php lines that
 * carry the user and the device. Host.await is used because those requests finish later than the
 * click that causes them.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Opens Settings from MainActivity's button, once the account has been stored. */
    private static SettingsActivity openSettings(String email) throws Exception {
        MainActivity main = MainActivityTest.start(email);
        MainActivityTest.awaitRows(main, 2);
        main.findViewById(R.id.imageSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static ListView openDevices(SettingsActivity settings, int count) throws Exception {
        // Remembers the latest dialog so the wait can tell when the device list dialog appears,
        // which happens only after the device request has answered.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.borrardispositivos).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() != before);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listViewDevices);
        assertEquals(count, devices.getAdapter().getCount());
        return devices;
    }

    /** Taps the device whose text names that ANDROID_ID and confirms with "Eliminar". */
    private static void remove(ListView devices, String androidId) {
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Rows are matched on how their text ends, so the ANDROID_ID must be the last part of
            // each row's string.
            if (((String) devices.getAdapter().getItem(i)).endsWith("Android ID: " + androidId)) {
                shadowOf(devices).performItemClick(i);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper(); // the dialog hands the click on through the main looper
                return;
            }
        }
        throw new AssertionError(androidId + " not listed");
    }

    /** Whether the server was asked to remove that user's device. */
    private static boolean removed(String email, String androidId) {
        // The space after the path requires the path to end there, so the user and the device are
        // matched in the logged fields that follow it.
        return Host.log("access.log").lines().anyMatch(line -> line.contains("/eliminar_dispositivo.php ")
                && line.contains("usuario=" + email) && line.contains("id_dispositivo=" + androidId));
    }

    @Test
    public void theScreenShowsTheAccountAndLogoutRemovesThisDevice() throws Exception {
        SettingsActivity settings = openSettings("pedro@correo.example");
        // The stored expiry is shown as formatted text, and the premium plan is shown with a star.
        assertEquals("01/03/2099 10:00:00", text(settings, R.id.fechaVencimiento));
        assertEquals("Premium ☆", text(settings, R.id.plan));
        assertEquals("VERSION 3.1", text(settings, R.id.textInputVersion));

        settings.findViewById(R.id.salir).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnsalir).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Logout empties the stored email and sets isLogged to "0", then sends the removal of this
        // device.
        assertEquals("", SessionManager.getInstance(settings).obtenerEmailUsuario());
        assertEquals("0", settings.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", null));
        Host.await(() -> removed("pedro@correo.example", Host.ANDROID_ID));
    }

    @Test
    public void aListedDeviceIsRemovedAndRemovingThisOneLogsOut() throws Exception {
        SettingsActivity settings = openSettings("sofia@correo.example");

        // Two devices are listed. Removing the other one toasts its ID and keeps the session.
        remove(openDevices(settings, 2), "sofia-tv-2");
        assertTrue(ShadowToast.showedToast("El dispositivo sofia-tv-2 fue eliminado"));
        Host.await(() -> removed("sofia@correo.example", "sofia-tv-2"));
        // Removing this device's own ID logs out and opens Login.
        remove(openDevices(settings, 1), Host.ANDROID_ID);
        assertTrue(ShadowToast.showedToast("Tu dispositivo fue eliminado y se cerró sesión"));
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SessionManager.getInstance(settings).obtenerEmailUsuario());
    }

    @Test
    public void leavingBeforeTheDevicesArriveOpensNoDialog() throws Exception {
        SettingsActivity settings = openSettings("maria@correo.example");
        Dialog before = ShadowDialog.getLatestDialog();
        // A log holding n matches splits into n+1 pieces, so a larger piece count later shows that
        // the devices request went out.
        int asked = Host.log("access.log").split("/user_on.php", -1).length;

        settings.findViewById(R.id.borrardispositivos).performClick();
        // Leaving right away means the device answer arrives after the activity has finished.
        settings.findViewById(R.id.volverAjustes).performClick();
        assertTrue(settings.isFinishing());
        Host.await(() -> Host.log("access.log").split("/user_on.php", -1).length > asked);
        Thread.sleep(300);
        // The sleep and idle give the late answer time to be posted. The latest dialog must still
        // be the earlier one, so a finished activity opens no dialog.
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnreadableExpiryIsShownAsItIsAndOtherPlansGetDots() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The values are written straight to preferenciasUser, so the activity can be built
        // without going through MainActivity.
        app.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit()
                .putString("expiracion_cuenta", "sin fecha").putString("plan", "basico").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("sin fecha", text(settings, R.id.fechaVencimiento));
        // A plan other than the premium one is shown as four dots.
        assertEquals("....", text(settings, R.id.plan));
    }
}
