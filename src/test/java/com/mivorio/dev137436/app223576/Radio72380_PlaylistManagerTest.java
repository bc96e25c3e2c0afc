/*
 * Exercises the Radio72380_PlaylistManager service: saving the current playlist to a file, loading
 * it back, expanding it with tracks from resource arrays, and cancelling. The current playlist is
 * static state on the service class, so setUp clears it and tests set it through
 * setCurrentPlaylist before starting requests. Requests are started as the host would start them,
 * then the main looper is idled until the expected broadcast or an ERROR arrives. Results are read
 * from those broadcasts, from readStatus and the busy flags, and from files in app storage.
 */
package com.mivorio.dev137436.app223576;

import static com.mivorio.dev137436.app223576.TestSupport.find;
import static com.mivorio.dev137436.app223576.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio72380_PlaylistManagerTest {
    /**
     * Request actions are this prefix plus action., broadcasts are it plus broadcast., and extras
     * use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app223576.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Radio72380_PlaylistManager> controller;
    private List<Intent> broadcasts;
    private int startId;

    @Before
    public void setUp() {
        // Cleared so a playlist left by an earlier test cannot satisfy a save or expand here.
        Radio72380_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = TestSupport.record(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        controller = Robolectric.buildService(Radio72380_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Playlist station() {
        // Builds a one-track playlist with id station-7; its description is left unset, which the
        // load test expects back as null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station-7", "http://radio.test/7");
        expander.title = "Station 7";
        expander.subtitle = "Jazz";
        expander.trackType = "stream";
        return expander.addTracks(new String[] {"live.mp3"}, new String[] {"Live"}, new String[] {"On air"},
                new String[] {"audio/mpeg"}).build();
    }

    private Intent request(String action, String filename) {
        // The class is set explicitly and the action names the operation, with no data URI.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio72380_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Starts the request as the host does and waits for the end action's broadcast, or an error. */
    private Intent send(Intent request, String endAction) throws InterruptedException {
        broadcasts.clear();
        controller.withIntent(request).startCommand(0, ++startId);
        // Waiting for ERROR as well lets a failed request return instead of timing out.
        waitFor(() -> find(broadcasts, endAction) != null || find(broadcasts, PREFIX + "broadcast.ERROR") != null);
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Starts the request and waits for the first broadcast it makes. */
    private Intent send(Intent request) throws InterruptedException {
        broadcasts.clear();
        controller.withIntent(request).startCommand(0, ++startId);
        waitFor(() -> !broadcasts.isEmpty());
        // Index 0 is the first broadcast, which for a single-step request is its result.
        return broadcasts.get(0);
    }

    private void assertEnds(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        // A null status skips the status check, for broadcasts that carry none.
        if (status != null)
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Radio72380_PlaylistManager.setCurrentPlaylist(station());

        assertEnds(send(request("SAVE", "station.pls")), "PLAYLIST_SAVED", null);
        // Save writes into the app's private files dir, so getFileStreamPath finds the file and a
        // nonzero length shows content was written.
        assertTrue(app.getFileStreamPath("station.pls").length() > 0);
        assertEquals(PlaylistStatus.SAVED, Radio72380_PlaylistManager.readStatus(app));
        assertFalse(Radio72380_PlaylistManager.isBusy(app));

        // An empty filename must fail with ERROR_SAVING.
        assertEnds(send(request("SAVE", "")), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void loadReadsBackWhatWasSavedUnlessMissingOrStale() throws Exception {
        Radio72380_PlaylistManager.setCurrentPlaylist(station());
        send(request("SAVE", "station.pls"), PREFIX + "broadcast.PLAYLIST_SAVED");
        // Clearing the in-memory playlist means the checks after loading can only pass on what was
        // read from the file.
        Radio72380_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = send(Radio72380_PlaylistManager.createLoadIntent(app, "station.pls"));
        assertEnds(loaded, "PLAYLIST_LOADED", null);
        assertEquals("station-7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Radio72380_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://radio.test/7", playlist.source);
        assertEquals("Station 7", playlist.title);
        assertEquals("Jazz", playlist.subtitle);
        assertEquals(null, playlist.description);
        assertEquals(1, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(0);
        assertEquals("live.mp3 Live On air audio/mpeg", track.file + " " + track.title + " " + track.description + " " + track.type);
        // A successful load reports FRESH and clears the loading flag.
        assertEquals(PlaylistStatus.FRESH, Radio72380_PlaylistManager.readStatus(app));
        assertFalse(Radio72380_PlaylistManager.isLoading(app));

        // A file that was never saved ends in PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEnds(send(Radio72380_PlaylistManager.createLoadIntent(app, "missing.pls")), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.NOT_FOUND);

        Intent stale = Radio72380_PlaylistManager.createLoadIntent(app, "station.pls");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        // Sleeping 20 ms puts the file well past the 1 ms max age, so the load ends STALE instead
        // of loading.
        Thread.sleep(20);
        assertEnds(send(stale), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void expandPutsTheStationTracksUnderTheCurrentHeader() throws Exception {
        Intent expand = request("EXPAND", "expanded.pls");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Without a current playlist there is nothing to expand, so this first request must end in
        // ERROR_EXPANDING.
        assertEnds(send(expand), "ERROR", PlaylistStatus.ERROR_EXPANDING);

        Radio72380_PlaylistManager.setCurrentPlaylist(station());
        // Waiting for PLAYLIST_SAVED covers SAVE_AFTER_EXPANDING; the EXPANDED broadcast is then
        // looked up in the same uncleared list.
        send(expand, PREFIX + "broadcast.PLAYLIST_SAVED");

        assertEquals("station-7", find(broadcasts, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(find(broadcasts, PREFIX + "broadcast.PLAYLIST_SAVED"));
        assertTrue(app.getFileStreamPath("expanded.pls").exists());
        Playlist expanded = Radio72380_PlaylistManager.getCurrentPlaylist();
        assertEquals("Station 7", expanded.title);
        assertEquals("http://radio.test/7", expanded.source);
        // The header keeps the station's title and source while the tracks number two, the second
        // being track02.mp3 titled Track 2.
        assertEquals(2, expanded.tracks.size());
        assertEquals("track02.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        // The expanded playlist must also be the very instance handed to AudioService.
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Radio72380_PlaylistManager.readStatus(app));
        assertFalse(Radio72380_PlaylistManager.isExpanding(app));
    }

    @Test
    public void cancelMarksLoadsAndExpansionsCancelled() throws Exception {
        Radio72380_PlaylistManager.setCurrentPlaylist(station());
        // The CANCEL is started without waiting; the load after it must report CANCELLED_LOADING.
        controller.withIntent(request("CANCEL", null)).startCommand(0, ++startId);

        assertEnds(send(Radio72380_PlaylistManager.createLoadIntent(app, "station.pls")), "ERROR",
                PlaylistStatus.CANCELLED_LOADING);
        broadcasts.clear();
        // The second EXPAND is handled only once the first has sent all it sends.
        for (int i = 0; i < 2; i++)
            controller.withIntent(request("EXPAND", null)).startCommand(0, ++startId);
        // Both EXPANDs are queued before waiting, and each must end in CANCELLED_EXPANDING, so the
        // cancel still applies after the load it stopped.
        waitFor(() -> broadcasts.size() >= 2);
        for (Intent error : broadcasts)
            assertEnds(error, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio72380_PlaylistManager.readStatus(app));
    }
}
