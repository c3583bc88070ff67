/*
 * Robolectric tests of MainActivity for a logged-in user, who is set up by writing Email and
 * isLogged into preferences before the activity is built. The tests wait for the list rows to load
 * from the server Host runs, then lay out the window so the RecyclerViews have child views. After
 * that they click items and check the started intents, toasts and stored account fields.
 * MoviesSeriesTest reuses start, awaitRows and item.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.solmedor.androidtv.Utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    static MainActivity start(String email) {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both values are in place before the activity reads
        // them during creation.
        app.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("isLogged", "1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the rows of the shown list, then lays the screen out so that they have views. */
    static RecyclerView awaitRows(MainActivity activity, int rows) throws Exception {
        // Polls until the adapter holds exactly the expected number of rows. These tests expect 2
        // on the TV tab and 1 on the movie or series tab.
        Host.await(() -> {
            RecyclerView list = activity.findViewById(R.id.MainRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
        });
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1280 by 2400 so that the
        // RecyclerViews create child views for getChildAt to return.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 2400);
        return activity.findViewById(R.id.MainRecyclerView);
    }

    private static long volleyThreads() {
        // Counts live Volley network dispatcher threads in the JVM. Each new request queue starts
        // its own, so an unchanged count shows that no new queue was created.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    static View item(RecyclerView rows, int row, int recyclerId, int position) {
        // row and position index child views that are currently laid out, not adapter positions,
        // so they only reach items that awaitRows laid out.
        RecyclerView items = rows.getChildAt(row).findViewById(recyclerId);
        return items.getChildAt(position);
    }

    @Test
    public void theAccountIsStoredAndTheTvListShowsItsChannels() throws Exception {
        MainActivity activity = start("maria@correo.example");

        RecyclerView rows = awaitRows(activity, 2);
        SharedPreferences user = activity.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        assertEquals("premiumopc", user.getString("plan", null));
        assertEquals("2099-01-15 08:30:00", user.getString("expiracion_cuenta", null));
        assertEquals("gI8/9yg5BuyywnyKxvpn6w==", user.getString("encrypted_IV", null));
        assertEquals("VpeeUhshHdGB7K8JYonILA==", user.getString("encrypted_IV2", null));
        assertTrue(user.getString("movies_tv", "").length() > 0 && user.getString("series_tv", "").length() > 0);
        assertEquals("Noticias", ((TextView) rows.getChildAt(0).findViewById(R.id.TVTitle)).getText().toString());
        View channel = item(rows, 0, R.id.TVRecyclerView, 0);
        assertEquals("Noticias 24", ((TextView) channel.findViewById(R.id.textViewRecycler)).getText().toString());
        assertEquals("EN VIVO", ((TextView) channel.findViewById(R.id.channelBadge)).getText().toString());

        channel.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Noticias 24", player.getStringExtra("titulo"));
        // The intent carries the stream address in encrypted form, and decryptAES2 with the
        // activity as context turns it back into the plain URL.
        assertEquals("https://media-auth.example/media/noticias.m3u8", CryptoUtils.decryptAES2(activity, player.getStringExtra("url")));
    }

    @Test
    public void aProtectedChannelAsksThePinFirst() throws Exception {
        MainActivity activity = start("maria@correo.example");
        RecyclerView rows = awaitRows(activity, 2);
        ImageView noIcon = item(rows, 1, R.id.TVRecyclerView, 0).findViewById(R.id.poster_image);
        assertEquals("a channel without an icon shows the placeholder", R.drawable.no_camera, shadowOf(noIcon.getDrawable()).getCreatedFromResId());

        item(rows, 1, R.id.TVRecyclerView, 0).performClick();
        EditText pin = ShadowDialog.getLatestDialog().findViewById(R.id.idEnterCode);
        // Setting the text alone triggers the PIN check, with no button press. A wrong code shows
        // a toast, empties the field and starts nothing.
        pin.setText("1234");
        assertTrue(ShadowToast.showedToast("Codigo incorrecto..."));
        assertEquals("", pin.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        pin.setText("6969");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("Canal Privado", player.getStringExtra("titulo"));
    }

    @Test
    public void refreshReloadsTheListAndTheButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = start("maria@correo.example");
        awaitRows(activity, 2);
        // split with limit -1 keeps trailing empty pieces, so the piece count is one more than the
        // number of times the path occurs. Any larger count later means the list was loaded again.
        int loads = Host.log("access.log").split("/lista/tv.json", -1).length;
        long threads = volleyThreads();

        activity.findViewById(R.id.buttonrefresh).performClick();
        assertTrue(ShadowToast.showedToast("Lista actualizada"));
        Host.await(() -> Host.log("access.log").split("/lista/tv.json", -1).length > loads);
        // The refresh must reuse the existing request queue, so the number of dispatcher threads
        // stays the same.
        assertEquals("the tab's request queue serves the refresh", threads, volleyThreads());

        activity.findViewById(R.id.ivMovies).performClick();
        Host.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MovieFragment);
        activity.findViewById(R.id.searchButton2).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("movies", search.getStringExtra("tipo"));
        activity.findViewById(R.id.imageSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aListThatFailsAfterItsTabWasLeftIsDropped() throws Exception {
        MainActivity activity = start("maria@correo.example");
        awaitRows(activity, 2);
        SharedPreferences user = activity.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        // Builds an encrypted list address for an email the server refuses. The loop writes it
        // over each stored list key in turn, so the next refresh of that tab fails.
        String refused = CryptoUtils.INSTANCE.encryptAES2(activity, "https://lists.example/lista/tv.json?correo=nadie@correo.example");
        String[] keys = {"lista_tv", "movies_tv", "series_tv"};
        int[] nextTab = {R.id.ivMovies, R.id.ivSeries, R.id.ivChannels};
        // Rows expected after each switch: 1 on movies, 1 on series, then 2 back on TV.
        int[] nextRows = {1, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            String stored = user.getString(keys[i], "");
            // Counts the refused requests before this round, so the loop below can wait for a new
            // one.
            int refusals = Host.log("access.log").split("nadie@", -1).length;
            user.edit().putString(keys[i], refused).commit();
            activity.findViewById(R.id.buttonrefresh).performClick();
            // The main looper stays still, so the refusal waits there until the tab has been left.
            long limit = System.currentTimeMillis() + 20_000;
            while (Host.log("access.log").split("nadie@", -1).length == refusals && System.currentTimeMillis() < limit) Thread.sleep(20);
            // The loop above only sees the request reach the server's log. This pause gives the
            // failed reply time to come back before the tab changes.
            Thread.sleep(300);
            activity.findViewById(nextTab[i]).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            // Restores the real list before the new tab loads. awaitRows then checks that the
            // failure queued for the tab just left did not disturb the new tab's rows.
            user.edit().putString(keys[i], stored).commit();
            awaitRows(activity, nextRows[i]);
        }
    }

    @Test
    public void anExpiredAccountGoesBackToLoginWithTheSessionCleared() throws Exception {
        MainActivity activity = start("vencido@correo.example");

        // peek leaves the intent in place, so the next line can still take it with
        // getNextStartedActivity.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", activity.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", null));
        // Once the session is cleared, the stored email reads back as an empty string.
        assertEquals("", SessionManager.getInstance(activity).obtenerEmailUsuario());
        assertTrue(activity.isFinishing());
    }
}
