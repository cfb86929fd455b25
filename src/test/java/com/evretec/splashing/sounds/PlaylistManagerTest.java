/*
 * Checks how Audio364138_PlaylistManager, run as a started service through Host, provides the
 * soundboard's playlist: on a first start it expands resource arrays and saves them to a JSON
 * file, later starts load that file, and each outcome is reported as a local broadcast and as a
 * stored PlaylistStatus. setUp builds a fresh Host, which clears the manager's static current
 * playlist, and records the manager's five broadcast actions; broadcasts() turns them into
 * name:status strings for exact list comparisons. The last tests use Playlist, its Builder,
 * Expander and Serializer directly, without the service, to check saving, expansion and track
 * stepping.
 */
package com.evretec.splashing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Opening the soundboard, and the playlist manager's load, expand and save. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Saved playlist file in app storage; the screen's load intent names the same file.
     */
    private static final String FILE = "Audio364138_playlist.json";
    /**
     * Titles of the four tracks in the resource arrays, in order; the list and saved-file checks
     * compare against these.
     */
    private static final String[] TITLES = {"Splash", "Drip", "Wave", "Bubbles"};

    private Host host;
    private List<Intent> received;

    @Before
    public void setUp() {
        host = new Host();
        // Registered before any screen opens, so every broadcast of a first start is captured.
        received = host.record(Audio364138_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio364138_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio364138_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio364138_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio364138_PlaylistManager.BROADCAST_ERROR);
    }

    /** The broadcasts so far, each as its name and status, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Stripping BROADCAST_PREFIX leaves the short action name; a broadcast without a
            // status extra reads as name:null.
            names.add(intent.getAction().substring(Audio364138_PlaylistManager.BROADCAST_PREFIX.length())
                    + ":" + intent.getStringExtra(Audio364138_PlaylistManager.EXTRA_STATUS));
        }
        return names;
    }

    private ActivityController<Audio364138> open() {
        // setup only queues the manager's intent; host.run lets its IntentService finish and the
        // screen receive the broadcasts before this returns.
        ActivityController<Audio364138> controller = Robolectric.buildActivity(Audio364138.class).setup();
        host.run();
        return controller;
    }

    private static void assertListShowsArrays(Audio364138 screen) {
        // Every row must be an ASSET item with the expected title, whether the list came from
        // expansion or from the saved file.
        SoundboardAdapter adapter = (SoundboardAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(TITLES.length, adapter.getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], adapter.getItem(i).title);
            assertEquals(AudioItem.Type.ASSET, adapter.getItem(i).type);
        }
    }

    private PlaylistStatus status() {
        // Host.run has already destroyed the finished manager when this is called, so the status
        // outlives the service.
        return Audio364138_PlaylistManager.readStatus(host.app);
    }

    private MenuItem refreshItem(Audio364138 screen) {
        // Read from the menu Robolectric holds for the activity, so the action-view state is what
        // the screen itself set.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        Audio364138 screen = open().get();

        assertEquals("Splashing Sounds", screen.getTitle().toString());
        assertListShowsArrays(screen);
        // With no file yet, load reports NOT_FOUND, then the arrays are expanded and saved; the
        // expand and save broadcasts carry no status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, status());
        // Once the save is done, the refresh item's action view must be collapsed.
        assertFalse(refreshItem(screen).isActionViewExpanded());
        String json = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        for (String title : TITLES) {
            assertTrue(json.contains(title));
        }
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        // A first full lifecycle leaves the saved file behind; clearing the recording keeps only
        // the second start's broadcasts.
        open().pause().stop().destroy();
        host.run();
        received.clear();

        Audio364138 screen = open().get();

        // Only the first broadcast is checked: it shows the saved file was loaded rather than the
        // arrays expanded again.
        assertEquals("PLAYLIST_LOADED:null", broadcasts().get(0));
        assertListShowsArrays(screen);
    }

    @Test
    public void refreshSpinsUntilExpandedAndRestartFollowsTheLastStatus() {
        ActivityController<Audio364138> controller = open();
        Audio364138 screen = controller.get();
        MenuItem refresh = refreshItem(screen);

        // The click expands the action view at once, before any service work; it collapses only
        // after host.run lets the expansion finish.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertListShowsArrays(screen);

        // With SAVED as the last status, restarting the same activity, not recreating it, must
        // begin with a plain load.
        controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio364138_PlaylistManager.readStatus(screen));
        received.clear();
        controller.restart();
        host.run();
        assertEquals("PLAYLIST_LOADED:null", broadcasts().get(0));
    }

    private void startManager(String action, String filename, Long maxAge) {
        Intent intent = new Intent(action, null, host.app, Audio364138_PlaylistManager.class);
        intent.putExtra(Audio364138_PlaylistManager.EXTRA_FILENAME, filename);
        // The age extra is sent only when given; without it, a file 25 hours old is judged STALE
        // in the next test.
        if (maxAge != null) {
            intent.putExtra(Audio364138_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        }
        host.app.startService(intent);
    }

    @Test
    public void loadChecksTheAgeOfTheSavedFile() throws Exception {
        open().pause().stop().destroy();
        host.run();
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours, 25 × 3600 × 1000 ms, while leaving the items
        // unchanged.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        received.clear();

        startManager(Audio364138_PlaylistManager.ACTION_LOAD, FILE, null);
        host.run();
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), broadcasts());

        // The screen's own load intent accepts the same 25-hour-old file as FRESH and fills the
        // static current playlist with all four tracks.
        host.app.startService(Audio364138_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(TITLES.length, Audio364138_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void errorsAndCancelGiveTheirStatus() throws Exception {
        // Three failures in turn, an empty load filename, a file that is not JSON and an empty
        // save filename; the broadcasts for all three are checked together afterwards.
        startManager(Audio364138_PlaylistManager.ACTION_LOAD, "", null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        startManager(Audio364138_PlaylistManager.ACTION_LOAD, FILE, 0L);
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        startManager(Audio364138_PlaylistManager.ACTION_SAVE, "", null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(List.of("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_SAVING"), broadcasts());

        // Both intents reach the same IntentService instance in this order, so the load that
        // follows the cancel must end as CANCELLED_LOADING.
        startManager(Audio364138_PlaylistManager.ACTION_CANCEL, null, null);
        startManager(Audio364138_PlaylistManager.ACTION_LOAD, FILE, 0L);
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void savedPlaylistReadsBackEveryField() throws Exception {
        // A local file and an http stream, so both the ASSET and LIVE_STREAM types go through
        // saving.
        String[] files = {"a.wav", "http://127.0.0.1/b.mp3"};
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "list";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.ownerClassName = "Owner";
        Playlist playlist = builder.addTracks(files, new String[]{"A", "B"}, new String[]{"d1", "d2"},
                new String[]{"ASSET", "LIVE_STREAM"}).build();
        // Each optional field gets a non-default value, so a field dropped by save or load would
        // show up in the comparison below.
        playlist.items.get(1).album = "Al";
        playlist.items.get(1).artist = "Ar";
        playlist.items.get(1).year = "1999";
        playlist.sortKey = "k";
        playlist.flags = 5;
        playlist.description = "desc";
        playlist.category = "cat";
        playlist.author = "au";
        playlist.language = "fi";
        playlist.playbackPosition = 1234;
        playlist.setCurrentIndex(1);

        // Separate Serializer instances save and load, so only what was written to x.json can
        // reach the loaded Playlist.
        new Playlist.Serializer(playlist).save(host.app, "x.json");
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(host.app, "x.json");
        Playlist loaded = new Playlist(loader, host.app);

        // The loaded timestamp must be the save time, within one minute.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals(playlist.items, loaded.items);
        // Public fields are read by reflection; the field name is the assertion message, so a
        // failure says which field differs.
        for (String field : new String[]{"id", "name", "type", "source", "folder", "shuffleMode", "sortKey", "repeatMode",
                "flags", "ownerClassName", "description", "category", "author", "language", "playbackPosition"}) {
            assertEquals(field, Playlist.class.getField(field).get(playlist), Playlist.class.getField(field).get(loaded));
        }
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void directBuildAndExpansionGiveTheSamePlaylist() {
        // Builder and Expander are fed the same resource arrays and must give the same playlist,
        // items and folder.
        String[] files = host.app.getResources().getStringArray(R.array.Audio364138_track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio364138_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio364138_track_descriptions);
        String[] types = host.app.getResources().getStringArray(R.array.Audio364138_track_types);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio364138/playlist_0";
        Playlist built = builder.addTracks(files, titles, descriptions, types).build();
        Playlist expanded = new Playlist.Expander(built.id, built.name).addTracks(files, titles, descriptions, types).build();

        assertTrue(built.isSamePlaylist(expanded));
        assertEquals(built.items, expanded.items);
        assertEquals(built.folder, expanded.folder);

        // After cancel, addTracks still chains but build returns null.
        Playlist.Expander cancelled = new Playlist.Expander("id", "name");
        cancelled.cancel();
        assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "p";
        // Only files are given; the empty title, description and type arrays still yield two
        // tracks.
        Playlist playlist = builder.addTracks(new String[]{"a", "b"}, new String[0], new String[0], new String[0]).build();
        playlist.setCurrentIndex(1);

        // At index 1 of 2 with the builder's default repeat mode, a track end returns false and
        // keeps the index, while a manual next wraps to 0 and previous wraps back to 1.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        // ONE_TRACK keeps the index on a track end; ALL_TRACKS then wraps from the last track to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertNotNull(playlist.getCurrentItem());
    }
}
