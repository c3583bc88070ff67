/*
 * Robolectric tests of MainActivity's movie and series tabs, each started for a set-up user
 * through MainActivityTest's helpers. Each test waits for the TV list first, switches tabs with
 * the tab's button and waits for that tab's single row. The tests then check titles, badge texts
 * and colours, the player intent built from a click, and the episode popup of a series. In
 * landscape they check the hero header that follows focus.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviesSeriesTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static RecyclerView openTab(MainActivity activity, int tab) throws Exception {
        // Waits for the TV tab's two rows before the click, so the switch happens after the first
        // load. It then waits for the new tab's single row.
        MainActivityTest.awaitRows(activity, 2);
        activity.findViewById(tab).performClick();
        return MainActivityTest.awaitRows(activity, 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int badgeColor(View view, int id) {
        // The badge background is a GradientDrawable whose color is a ColorStateList; its default
        // color is the value compared.
        return ((GradientDrawable) view.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void moviesShowTheirRowAndOpenThePlayerWithTheRow() throws Exception {
        MainActivity activity = MainActivityTest.start("maria@correo.example");
        RecyclerView rows = openTab(activity, R.id.ivMovies);

        // In portrait the hero band stays hidden; the landscape test below checks that it is
        // shown.
        assertEquals("no empty hero band in portrait", View.GONE, activity.findViewById(R.id.heroHeader).getVisibility());
        assertEquals("Estrenos", text(rows.getChildAt(0), R.id.MovieTitle));
        assertEquals("2 peliculas", text(rows.getChildAt(0), R.id.MovieSubtitle));
        View second = MainActivityTest.item(rows, 0, R.id.MovieRecyclerView, 1);
        second.performClick();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("Pelicula Dos", player.getStringExtra("titulo"));
        // The clicked item's index in its row travels as position. The whole row is kept in
        // DataHolder as the current list, with the type movie.
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals("movie", DataHolder.INSTANCE.getCurrentListType());
        assertEquals(2, DataHolder.INSTANCE.getMovieList().size());
    }

    @Test
    public void qualityAndSeriesBadgesFollowTheirType() throws Exception {
        MainActivity activity = MainActivityTest.start("maria@correo.example");
        RecyclerView rows = openTab(activity, R.id.ivMovies);
        View uhd = MainActivityTest.item(rows, 0, R.id.MovieRecyclerView, 0);
        View cam = MainActivityTest.item(rows, 0, R.id.MovieRecyclerView, 1);
        assertEquals("4K", text(uhd, R.id.text_quality));
        // Each quality badge has its own background colour: #FFBF00 for 4K and #616161 for HD CAM.
        assertEquals(Color.parseColor("#FFBF00"), badgeColor(uhd, R.id.text_quality));
        assertEquals("HD CAM", text(cam, R.id.text_quality));
        assertEquals(Color.parseColor("#616161"), badgeColor(cam, R.id.text_quality));

        activity.findViewById(R.id.ivSeries).performClick();
        Host.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SerieFragment);
        rows = MainActivityTest.awaitRows(activity, 1);
        View nueva = MainActivityTest.item(rows, 0, R.id.channelRecyclerView3, 0);
        View plain = MainActivityTest.item(rows, 0, R.id.channelRecyclerView3, 1);
        // Only the first series shows the NUEVA SERIE badge. The second series' badge is GONE, not
        // merely empty.
        assertEquals(View.VISIBLE, nueva.findViewById(R.id.text_badge).getVisibility());
        assertEquals("NUEVA SERIE", text(nueva, R.id.text_badge));
        assertEquals(Color.parseColor("#FA3025"), badgeColor(nueva, R.id.text_badge));
        assertEquals(View.GONE, plain.findViewById(R.id.text_badge).getVisibility());
    }

    /** Opens the first series' episode popup and lays it out. */
    static RecyclerView openEpisodes(MainActivity activity) throws Exception {
        RecyclerView rows = openTab(activity, R.id.ivSeries);
        MainActivityTest.item(rows, 0, R.id.channelRecyclerView3, 0).performClick();
        // The episodes open in a PopupWindow rather than a dialog, so the test finds it through
        // the application's shadow.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals("Serie Uno", text(content, R.id.seriesTitleTextView));
        // The popup content is measured at exactly 640 wide and at most 800 high, then laid out at
        // its measured height, so the episode list creates child views.
        content.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 640, content.getMeasuredHeight());
        return content.findViewById(R.id.episodeRecyclerView);
    }

    @Test
    public void aSeriesOpensItsEpisodesAndAnEpisodePlaysWithItsSeason() throws Exception {
        MainActivity activity = MainActivityTest.start("maria@correo.example");
        RecyclerView episodes = openEpisodes(activity);
        assertEquals("Serie Uno - Capitulo 2", text(episodes.getChildAt(1), R.id.episodeTitle));
        episodes.getChildAt(1).performClick();

        Intent player = shadowOf(activity).getNextStartedActivity();
        // An episode click sets esSerie, passes the episode's index as position, and sends the
        // list of two episodes as the serializable channel_list.
        assertTrue(player.getBooleanExtra("esSerie", false));
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) player.getSerializableExtra("channel_list")).size());
        assertEquals("Serie Uno - Capitulo 2", player.getStringExtra("titulo"));
    }

    /**
     * The land qualifier runs this test in a landscape configuration, where the hero header is
     * visible.
     */
    @Test
    @Config(qualifiers = "land")
    public void inLandscapeAFocusedMovieFillsTheHeroHeader() throws Exception {
        MainActivity activity = MainActivityTest.start("maria@correo.example");
        RecyclerView rows = openTab(activity, R.id.ivMovies);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heroHeader).getVisibility());

        // Focusing an item refills the header's info and synopsis. The icon view is visible for
        // the first movie and GONE for the second.
        MainActivityTest.item(rows, 0, R.id.MovieRecyclerView, 0).requestFocus();
        assertEquals("2024 - 1h 40m", text(activity.getWindow().getDecorView(), R.id.textHeroInfo));
        assertEquals("Una aventura en la montaña.", text(activity.getWindow().getDecorView(), R.id.textHeroSinopsis));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageHeroIconPng).getVisibility());

        MainActivityTest.item(rows, 0, R.id.MovieRecyclerView, 1).requestFocus();
        assertEquals("2023 - 2h", text(activity.getWindow().getDecorView(), R.id.textHeroInfo));
        assertEquals(View.GONE, activity.findViewById(R.id.imageHeroIconPng).getVisibility());
    }
}
