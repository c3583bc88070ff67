/*
 * Robolectric tests of the Login screen, run against the server that Host.setUp starts. Each test
 * fills the email and password fields and clicks the submit button. Results are checked through
 * the next started activity, the preferenciasUser and preferenciasLogin files, the latest toast or
 * dialog, and the server's access.log. Network answers arrive asynchronously, so checks that
 * depend on them wait in Host.await, which also runs the main looper.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * setup() takes the activity through create, start and resume before the fields are filled.
     * The click then runs validation and, if the input passes, sends the request.
     */
    private static Login login(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.button2).performClick();
        return login;
    }

    private static Intent awaitStarted(Login login) throws Exception {
        ShadowActivity shadow = shadowOf(login);
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one-element array keeps the intent
        // the polling lambda found and returns it to the caller.
        Host.await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    private static String pref(String file, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void goodCredentialsLogInAndTheEmailIsRemembered() throws Exception {
        Login login = login("ana@correo.example", "clave123");

        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("ana@correo.example", pref("preferenciasUser", "Email"));
        assertEquals("1", pref("preferenciasLogin", "isLogged"));
        // A fresh Login built after a successful login must show the saved email already filled
        // in.
        Login next = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("ana@correo.example", ((EditText) next.findViewById(R.id.usuario)).getText().toString());
    }

    @Test
    public void badInputSetsTheFieldErrorAndSendsNothing() throws Exception {
        Login login = login("", "clave123");
        assertEquals(login.getString(R.string.email_error), ((EditText) login.findViewById(R.id.usuario)).getError().toString());

        // Checks three invalid inputs in turn: an empty email, an empty password, then a password
        // short enough to raise password_error_less_than.
        login = login("nadie@correo.example", "");
        assertEquals(login.getString(R.string.password_error), ((EditText) login.findViewById(R.id.pass)).getError().toString());

        login = login("nadie@correo.example", "abc");
        assertEquals(login.getString(R.string.password_error_less_than), ((EditText) login.findViewById(R.id.pass)).getError().toString());

        // Pauses so that a request, had one been sent, would have reached the server's log. In
        // that log the email would appear form-encoded, with %40 for the at sign.
        Thread.sleep(500);
        assertFalse(Host.log("access.log").contains("nadie%40correo.example"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anExpiredAccountIsToldSoAndItsSessionCleared() throws Exception {
        // Sets the flag beforehand so the test can see it switch to 0 when the expired reply
        // clears the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("isLogged", "1").commit();
        Login login = login("vencido@correo.example", "vence123");

        Host.await(() -> "Cuenta expirada comunicarse con su proveedor...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", pref("preferenciasLogin", "isLogged"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aFourthDeviceRemovesAnActiveOneAndThenLogsIn() throws Exception {
        Login login = login("luis@correo.example", "luis1234");

        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.getListView();
        // The account already has three devices, shown as a checkable list. Checking the first one
        // and confirming sends its removal, and login then goes on to MainActivity.
        assertEquals(3, devices.getCount());
        assertEquals("luis-tv-1 (Sony BRAVIA)", devices.getItemAtPosition(0));
        devices.setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        String log = Host.log("access.log");
        // The removal is confirmed in the server's log by both the endpoint and the id of the
        // checked device.
        assertTrue(log.contains("eliminar_device.php") && log.contains("id=luis-tv-1"));
    }

    @Test
    public void theEyeTogglesThePassword() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText password = login.findViewById(R.id.pass);

        // Each click of the eye button switches the field between the visible and hidden password
        // input types.
        login.findViewById(R.id.btnShow).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.btnShow).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertNotNull(password.getText());
    }
}
