/*
 * Exercises two search screens: BuscarActivity, opened from MainActivity's search button with the
 * current tab's content, and the SearchFragment dialog shown over MainActivity. Text typed into
 * the query field filters a RecyclerView of results, and each test waits with Host.await for the
 * adapter to reach the expected count before it reads rows. Depending on the item, clicking a
 * result starts PlayerActivity with encrypted extras, asks for a PIN, or shows a series' episodes
 * in a popup.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmedor.androidtv.AdapterBuscador.BuscarActivity;
import com.solmedor.androidtv.Utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Opens the search from MainActivity's button, on the TV tab or on the tab that the given button shows. */
    private static BuscarActivity openSearch(int tab, int rows) throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        MainActivityTest.awaitRows(main, 2);
        // A tab of 0 keeps the TV tab; any other value is a view id clicked to switch tabs. rows
        // is the row count awaited after that click.
        if (tab != 0) main.findViewById(tab).performClick();
        MainActivityTest.awaitRows(main, rows);
        main.findViewById(R.id.searchButton2).performClick();
        // The search button's intent is turned into a real BuscarActivity; the click alone only
        // records it.
        return Robolectric.buildActivity(BuscarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView results(BuscarActivity search, int count) throws Exception {
        RecyclerView list = search.findViewById(R.id.recycler_resultados);
        Host.await(() -> list.getAdapter().getItemCount() == count);
        View screen = search.getWindow().getDecorView();
        // A RecyclerView creates child views only during layout, so the screen is measured and
        // laid out at 1280 by 1600 before getChildAt can return rows.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 1600);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // position is a child index, which matches the adapter position only while the list is
        // unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_nombre_canal_busqueda)).getText().toString();
    }

    @Test
    public void typingFiltersTheTabsListAndAChannelOpensThePlayer() throws Exception {
        BuscarActivity search = openSearch(0, 2);
        EditText query = search.findViewById(R.id.et_busqueda);
        // With an empty query the TV tab lists six channels.
        results(search, 6);

        // The upper-case query still matches, so filtering ignores case.
        query.setText("NOW");
        RecyclerView list = results(search, 1);
        assertEquals("Now Cine", name(list, 0));
        list.getChildAt(0).performClick();
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Now Cine", player.getStringExtra("titulo"));
        // The channel's user agent travels encrypted in the check2 extra and decrypts with
        // decryptAES2.
        assertEquals("NowTV/2.0", CryptoUtils.INSTANCE.decryptAES2(search, player.getStringExtra("check2")));

        query.setText("");
        // Clearing the query brings back all six channels.
        results(search, 6);
    }

    @Test
    public void aProtectedChannelFoundOpensOnlyWithThePin() throws Exception {
        BuscarActivity search = openSearch(0, 2);
        results(search, 6);
        ((EditText) search.findViewById(R.id.et_busqueda)).setText("privado");
        View found = results(search, 1).getChildAt(0);
        ImageView noIcon = found.findViewById(R.id.img_logo_canal_busqueda);
        // A protected channel shows the no_camera image in place of its logo.
        assertEquals(R.drawable.no_camera, shadowOf(noIcon.getDrawable()).getCreatedFromResId());
        found.performClick();

        EditText pin = ShadowDialog.getLatestDialog().findViewById(R.id.idEnterCode);
        // The code is checked as the text changes, with no confirm step. A wrong code toasts and
        // starts nothing; the right one starts the player at once.
        pin.setText("1234");
        assertTrue(ShadowToast.showedToast("Codigo incorrecto..."));
        assertNull(shadowOf(search).getNextStartedActivity());
        pin.setText("6969");
        assertEquals("Canal Privado", shadowOf(search).getNextStartedActivity().getStringExtra("titulo"));
    }

    @Test
    public void aSeriesFoundOpensItsEpisodes() throws Exception {
        // Switches to the series tab, where one row is awaited and the search lists two series.
        BuscarActivity search = openSearch(R.id.ivSeries, 1);
        results(search, 2);
        ((EditText) search.findViewById(R.id.et_busqueda)).setText("uno");
        results(search, 1).getChildAt(0).performClick();

        PopupWindow popup = shadowOf(search.getApplication()).getLatestPopupWindow();
        assertEquals("Serie Uno", ((TextView) popup.getContentView().findViewById(R.id.seriesTitleTextView)).getText().toString());
        assertEquals(2, ((RecyclerView) popup.getContentView().findViewById(R.id.episodeRecyclerView)).getAdapter().getItemCount());
        // A series opens an episode popup inside the search screen rather than a new activity.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void theSearchDialogFindsSeriesAndNamesWithAccents() throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        SearchFragment dialog = new SearchFragment();
        dialog.show(main.getSupportFragmentManager(), null);
        // Idling runs the fragment transaction, so getView is no longer null.
        ShadowLooper.idleMainLooper();
        View view = dialog.getView();
        EditText query = view.findViewById(R.id.searchEditText);
        RecyclerView found = view.findViewById(R.id.searchRecyclerView);

        query.setText("uno");
        // The search button is pressed again on every await pass until two results appear, so the
        // test does not depend on when the data arrives.
        Host.await(() -> {
            view.findViewById(R.id.searchButton).performClick();
            return found.getAdapter().getItemCount() == 2; // Estrenos and Series nuevas
        });
        query.setText("Países");
        // An accented query matches on a single press, and the results list is visible.
        view.findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(1, found.getAdapter().getItemCount());
    }

    @Test
    public void withoutAUserItToastsAndGoesBack() throws Exception {
        // The intent carries only the type; with no user set up, the activity toasts and finishes
        // at once.
        BuscarActivity search = Robolectric.buildActivity(BuscarActivity.class, new Intent().putExtra("tipo", "tv")).setup().get();
        assertTrue(ShadowToast.showedToast("Usuario no valido no se puede mostrar el contenido..."));
        assertTrue(search.isFinishing());
    }
}
