/*
 * Drives PlayerActivity under Robolectric the way a user reaches it, either from a MainActivity
 * row or from a hand-built intent, and checks what the player prepares and which requests show up
 * in the text that Host.log returns. Before asserting, each test waits through play or prepared,
 * which pump the main looper until the ExoPlayer reaches the wanted state, so assertions see a
 * settled player. Request lines are matched as plain text, so the field order in access.log
 * (method, host and path, then xauthorization, hdntl, user-agent and sometimes x-canal) matters to
 * every check that reads it.
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import com.solmedor.androidtv.Utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Opens the player as a tap on the channel at that place of the first TV row does. */
    private static PlayerActivity openChannel(int position) throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        // The row list must be present before an item of it can be clicked; 2 is the row count
        // handed to awaitRows.
        RecyclerView rows = MainActivityTest.awaitRows(main, 2);
        MainActivityTest.item(rows, 0, R.id.TVRecyclerView, position).performClick();
        // The click only records the intent, and the test builds the activity from it;
        // Robolectric's getNextStartedActivity consumes that intent, so it is read once, right
        // after the click.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lets the player's clock run (the playback thread waits on it) until the condition holds. */
    private static void play(BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, so a player that never reaches the condition fails the
        // test after 20 seconds instead of hanging it.
        long limit = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("condition not met in time");
            // Each pass advances the main looper by 100 ms and runs what is due, and the 20 ms
            // sleep gives the playback thread real time between passes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static String title(PlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_in_player)).getText().toString();
    }

    /** Waits until the player has prepared the title's media (ready, or already at its end), and returns its URI. */
    private static String prepared(PlayerActivity activity, String title) throws Exception {
        play(() -> {
            ExoPlayer player = activity.getMPlayer();
            // STATE_READY is 3 and STATE_ENDED is 4, so the >= test also accepts a short media
            // that has already played to its end. The title check makes sure the switch to this
            // channel has happened, rather than the previous channel still being ready.
            return player != null && title.equals(title(activity)) && player.getPlaybackState() >= Player.STATE_READY;
        });
        assertNull(activity.getMPlayer().getPlayerError());
        // This is the URI the player was handed, which the tests compare with the channel address
        // as rewritten by any cookie, token or link step.
        return activity.getMPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String trackType(PlayerActivity activity) {
        // Only the first format of the first track group is read, so the result tells which kind
        // of stream came first, such as audio/mp4a-latm or video/avc.
        Tracks.Group group = activity.getMPlayer().getCurrentTracks().getGroups().get(0);
        return group.getMediaTrackGroup().getFormat(0).sampleMimeType;
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so n occurrences always give n+1 pieces. For
        // example, "a token.php b token.php" splits into "a ", " b " and "", so the method returns
        // 2; without -1 it would return 1.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aPlainChannelPlaysWithTheAccountsKeyAndItsHeaders() throws Exception {
        PlayerActivity activity = openChannel(0);

        assertEquals("https://media-auth.example/media/noticias.m3u8", prepared(activity, "Noticias 24"));
        assertEquals("audio/mp4a-latm", trackType(activity));
        // The expected xauthorization is the account email and the device ID, each encrypted with
        // encryptAES2 and joined by "|". It is rebuilt the same way here so the log line can be
        // matched exactly.
        String xauth = CryptoUtils.INSTANCE.encryptAES2(activity, "maria@correo.example") + "|" + CryptoUtils.INSTANCE.encryptAES2(activity, Host.ANDROID_ID);
        // The segment request carries that value, no hdntl cookie, the default OkHttp user agent
        // and an x-canal header naming the channel.
        assertTrue(Host.log("access.log").contains("GET media-auth.example/media/noticias.aac xauthorization=" + xauth + " hdntl=null user-agent=okhttp/4.12.0 x-canal=noticias"));
        // Playing on to STATE_ENDED checks that the media plays through, not just that it
        // prepared.
        play(() -> activity.getMPlayer().getPlaybackState() == Player.STATE_ENDED);
    }

    @Test
    public void xauthorizationGoesOnlyToTheMediaHost() throws Exception {
        PlayerActivity activity = openChannel(0);
        // The activity builds a client with a known xauthorization value, so the header handling
        // can be checked apart from playback.
        OkHttpClient client = activity.getOkHttpClientWithInterceptor("cuenta|equipo");
        // This request already carries an xauthorization header, yet it reaches the log without
        // one. The client therefore removes the header for other hosts rather than merely not
        // adding it.
        client.newCall(new Request.Builder().url("https://lists.example/media/otra.png").header("xauthorization", "previa").build()).execute().close();
        client.newCall(new Request.Builder().url("https://media-auth.example/media/otra.m3u8").build()).execute().close();

        String log = Host.log("access.log");
        assertTrue(log.contains("GET lists.example/media/otra.png xauthorization=null"));
        assertTrue(log.contains("GET media-auth.example/media/otra.m3u8 xauthorization=cuenta|equipo"));
    }

    @Test
    public void nextTakesEachChannelThroughItsOwnPathAndWraps() throws Exception {
        PlayerActivity activity = openChannel(0);
        prepared(activity, "Noticias 24");

        // Each click moves one channel forward in the first TV row. Each of the five channels
        // takes a different route to its playable address, and the log lines below tell the routes
        // apart.
        activity.findViewById(R.id.cambiar_canal_button).performClick();
        String uri = prepared(activity, "Deportes DGO");
        String log = Host.log("access.log");
        // The second channel first asks cookie.php with its own user agent and no hdntl. The hdntl
        // cookie that comes back, with its exp and hmac parts, is then sent on the playlist
        // request.
        assertTrue(log.contains("GET api.streaming.example/apis-protect/cookie.php xauthorization=null hdntl=null user-agent=DGO/1.0"));
        // (?s) lets .* cross line breaks so the whole log is matched at once; \d+ and \S+ accept
        // any expiry and hmac values.
        assertTrue(log.matches("(?s).*GET api.streaming.example/media/dgo.m3u8\\?hdntl=1 xauthorization=null hdntl=hdntl=exp=\\d+~hmac=\\S+ .*"));
        assertEquals("https://api.streaming.example/media/dgo.m3u8?hdntl=1", uri);

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        uri = prepared(activity, "Flow Sports");
        // The third channel's URI gains a cdn parameter and a token made of three dot-separated
        // parts, which comes from token.php.
        assertTrue(uri.matches("https://lists.example/media/flow.m3u8\\?cdn=cdn1&token=[\\w-]+\\.[\\w-]+\\.[\\w-]+"));
        assertTrue(Host.log("access.log").contains("GET api.streaming.example/apis-protect/token.php?canal=flow"));

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        assertEquals("https://lists.example/media/now.mpd", prepared(activity, "Now Cine"));
        // The fourth takes its address from link.php, asked with its own user agent, and plays a
        // video track first.
        assertTrue(Host.log("access.log").contains("GET api.streaming.example/apis-protect/link.php?file=now.mpd xauthorization=null hdntl=null user-agent=NowTV/2.0"));
        assertEquals("video/avc", trackType(activity));

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        assertEquals("https://lists.example/media/turbo.mp4", prepared(activity, "Turbo Web"));
        // The fifth gets its address from pagina.php on the lists host.
        assertTrue(Host.log("access.log").contains("GET lists.example/apis-protect/pagina.php?file=turbo.mp4"));
        assertEquals("audio/mp4a-latm", trackType(activity));

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        // Next from the fifth channel wraps back to the first.
        assertEquals("https://media-auth.example/media/noticias.m3u8", prepared(activity, "Noticias 24"));
    }

    @Test
    public void comingBackToThePlayerPlaysTheChannelLastChosen() throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        MainActivityTest.item(MainActivityTest.awaitRows(main, 2), 0, R.id.TVRecyclerView, 0).performClick();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PlayerActivity activity = player.get();
        prepared(activity, "Noticias 24");
        activity.findViewById(R.id.cambiar_canal_button).performClick();
        prepared(activity, "Deportes DGO");

        // Runs the leave-and-return lifecycle. Afterwards the title and URI must still belong to
        // the second channel, not to the channel named in the starting intent.
        player.pause().stop().start().resume();
        assertEquals("Deportes DGO", title(activity));
        assertEquals("https://api.streaming.example/media/dgo.m3u8?hdntl=1", prepared(activity, "Deportes DGO"));
    }

    @Test
    public void anEmptyCookieAnswerPlaysWithoutTheCookie() throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        MainActivityTest.awaitRows(main, 2);
        // The extras are encrypted with encryptAES2 as the app's own extras are. The cookie
        // address points at a list that holds no cookie.
        Intent channel = new Intent(main, PlayerActivity.class).putExtra("titulo", "Deportes DGO")
                .putExtra("url", CryptoUtils.INSTANCE.encryptAES2(main, "https://api.streaming.example/media/dgo.m3u8?hdntl=1"))
                .putExtra("agente", CryptoUtils.INSTANCE.encryptAES2(main, "DGO/1.0"))
                .putExtra("cookie", CryptoUtils.INSTANCE.encryptAES2(main, "https://lists.example/lista/ninguna.json?correo=maria@correo.example"));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, channel).setup().get();

        // Waits only on the title, because with no cookie the readiness of the playlist is not
        // what this test checks.
        play(() -> "Deportes DGO".equals(title(activity))); // the cookie's answer is [ ]
        assertTrue(Host.log("access.log").contains("GET lists.example/lista/ninguna.json?correo=maria@correo.example xauthorization=null hdntl=null user-agent=DGO/1.0"));
        // The playlist URI stays as given, so an empty cookie answer still leads to a media item
        // being set.
        assertEquals("https://api.streaming.example/media/dgo.m3u8?hdntl=1", activity.getMPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void previousAndTheChannelKeysWrapAroundTheRow() throws Exception {
        PlayerActivity activity = openChannel(0);
        prepared(activity, "Noticias 24");

        // Previous from the first channel wraps to the last, the fifth.
        activity.findViewById(R.id.anterior_canal_button).performClick();
        prepared(activity, "Turbo Web");
        // onKeyDown returns true for CHANNEL_UP, which moves forward like next and wraps from the
        // last channel to the first.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)));
        prepared(activity, "Noticias 24");
        // CHANNEL_DOWN steps back again, wrapping from the first channel to the last.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        prepared(activity, "Turbo Web");
    }

    @Test
    public void theTokenIsFetchedOnceAndAgainOnlyWhenItNearlyExpires() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the cache with a token that expires 10 seconds from now. The test expects such a
        // token to count as nearly expired, so opening the channel must fetch a new one.
        app.getSharedPreferences("jwt_cache", Context.MODE_PRIVATE).edit().putString("jwt", "vencido").putLong("exp", now + 10).commit();
        // Counts the token.php requests already logged, so the checks below measure only the
        // fetches made by this test.
        int before = count(Host.log("access.log"), "token.php");

        PlayerActivity activity = openChannel(2);
        String uri = prepared(activity, "Flow Sports");
        // Opening the channel makes exactly one new fetch.
        assertEquals(before + 1, count(Host.log("access.log"), "token.php"));
        String jwt = app.getSharedPreferences("jwt_cache", Context.MODE_PRIVATE).getString("jwt", null);
        assertTrue(uri.endsWith("&token=" + jwt));
        // The cached token is the one appended to the URI, and its stored expiry now lies more
        // than 500 seconds ahead.
        assertTrue(app.getSharedPreferences("jwt_cache", Context.MODE_PRIVATE).getLong("exp", 0) > now + 500);

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        prepared(activity, "Now Cine");
        activity.findViewById(R.id.anterior_canal_button).performClick();
        assertEquals(uri, prepared(activity, "Flow Sports"));
        // Returning to the channel while the token is still fresh reuses it: the URI is identical
        // and no further token.php request is made.
        assertEquals(before + 1, count(Host.log("access.log"), "token.php"));
    }

    @Test
    public void theChannelListZoomAndTrackDialogsWork() throws Exception {
        PlayerActivity activity = openChannel(0);
        prepared(activity, "Noticias 24");

        activity.findViewById(R.id.list_canales_button_layout).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView channels = list.findViewById(R.id.listViewChannels);
        // The list dialog shows all five channels of the row; clicking position 3 plays the
        // fourth.
        assertEquals(5, channels.getAdapter().getCount());
        shadowOf(channels).performItemClick(3);
        prepared(activity, "Now Cine");

        StyledPlayerView view = activity.findViewById(R.id.player_view);
        activity.findViewById(R.id.boton_zoom_layout).performClick();
        // The zoom button switches between FILL and FIT on each click.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        activity.findViewById(R.id.boton_zoom_layout).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

        activity.findViewById(R.id.boton_ajustes_layout).performClick();
        // The track dialog is a fragment, so the looper is idled to commit it before the fragment
        // manager is read.
        ShadowLooper.idleMainLooper();
        TrackSelectionDialog tracks = (TrackSelectionDialog) activity.getSupportFragmentManager().getFragments().get(0);
        ViewGroup tabs = tracks.getView().findViewById(R.id.track_selection_dialog_tab_layout);
        // The fourth channel offers only video tracks here, so the dialog has a single tab.
        assertEquals(1, tabs.getChildCount());
        assertEquals(activity.getString(R.string.exo_track_selection_title_video), ((TextView) tabs.getChildAt(0)).getText().toString());
        tracks.getView().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        // OK dismisses the dialog fragment; pressing the settings button again opens a new one.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        activity.findViewById(R.id.boton_ajustes_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anEpisodeEndsWithTheNextOneOfferedAndTheSeasonStopsAtItsEnd() throws Exception {
        MainActivity main = MainActivityTest.start("maria@correo.example");
        // Opens the first episode of the first series in the episode list.
        MoviesSeriesTest.openEpisodes(main).getChildAt(0).performClick();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        prepared(activity, "Serie Uno - Capitulo 1");

        play(() -> activity.getMPlayer().getPlaybackState() == Player.STATE_ENDED);
        Dialog next = ShadowDialog.getLatestDialog();
        // The dialog shown when the episode ends offers the next one; its positive button plays
        // episode 2.
        next.findViewById(R.id.positiveButton).performClick();
        assertEquals("https://media-auth.example/media/serie1e2.m3u8", prepared(activity, "Serie Uno - Capitulo 2"));

        activity.findViewById(R.id.cambiar_canal_button).performClick();
        // For an episode, the next-channel button leaves the title unchanged.
        assertEquals("Serie Uno - Capitulo 2", title(activity));
        int offers = ShadowDialog.getShownDialogs().size();
        play(() -> activity.getMPlayer().getPlaybackState() == Player.STATE_ENDED);
        // Counting the shown dialogs before and after the end checks that one ended episode
        // produces exactly one offer.
        assertEquals("one offer for one ended episode", offers + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Episode 2 is the last one in the season, so accepting the offer shows a toast instead of
        // playing anything.
        assertTrue(ShadowToast.showedToast("Has terminado la serie"));
    }
}
