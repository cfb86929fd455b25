/*
 * Checks the track info lookup the screen runs for menu group 6, filled from the row's own text,
 * from media tags, or from a live stream's status page. Tags are registered per data source with
 * Robolectric's metadata retriever shadow. A local HTTP server answers status pages with the
 * statusPage field. await idles the main looper until the info dialog shows, and close dismisses
 * it and removes dialog 2 so the next lookup builds it afresh. Other tests cover rotation, a
 * lookup restored before the playlist loads, bad status pages and cancelling.
 */
package com.evretec.splashing.sounds;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Track info, looked up behind the progress dialog (3) and shown in the info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Joins the lines of the expected title and listener texts.
     */
    private static final String NL = System.lineSeparator();
    /** Heading, line and text of each section: artist, album, year, shoutcast, description. */
    private static final int[][] SECTIONS = {
        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text},
    };

    private Host host;
    private Audio364138 screen;
    /**
     * Local server on a free port that answers the live streams' status page.
     */
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread; null makes the server
     * answer 404.
     */
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        screen = RingtoneTest.open(host);
        // Port 0 picks a free port; the tests build stream uris from the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served: the current statusPage with status 200, or "Not found" with 404
        // when it is null.
        server.createContext("/7.html", exchange -> {
            String page = statusPage;
            byte[] body = (page != null ? page : "Not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the port.
        server.stop(0);
    }

    @Test
    public void assetRowShowsItsTagsAndUntaggedRowItsOwnText() throws Exception {
        // The tag reader keys an asset's data source by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor drip = host.app.getAssets().openFd("sounds/drip.wav");
        // This is the same key the transform makes for drip.wav's offset, so tags registered here
        // reach the lookup for row 1.
        DataSource source = DataSource.toDataSource("asset@" + drip.getStartOffset());
        drip.close();
        // Title, artist, album and year, in the order of keys.
        String[] tags = {"Drip tagged", "An artist", "An album", "1999"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }

        // Row 1's tags replace its title and fill artist, album and year; shoutcast and
        // description stay hidden.
        RingtoneTest.select(screen, 6, 1);
        Dialog info = awaitInfo();
        assertEquals("Drip tagged", text(info, R.id.title_text));
        assertShown(info, "An artist", "An album", "1999", null, null);

        // Row 0 has no tags: its own title and description, no tag sections.
        close(info);
        RingtoneTest.select(screen, 6, 0);
        info = awaitInfo();
        assertEquals("Splash", text(info, R.id.title_text));
        assertShown(info, null, null, null, null, "A short low splash");
    }

    @Test
    public void uriRowReadsTheCachedCopyElseTheUri() throws Exception {
        String cachedUri = "http://127.0.0.1:9/cached.mp3";
        // The cache file for the uri is created, empty, at the path the cache map gives. Its tags
        // are registered under that path, so the lookup reads them instead of the uri's.
        File cached = new File(AudioCacheMap.EMPTY.createFilePath(cachedUri));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached artist");
        String remoteUri = "http://127.0.0.1:9/remote.mp3";
        // The remote uri has no cached copy, so its tags are registered under the uri itself.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remoteUri, null),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote title");

        RingtoneTest.select(screen, 6, RingtoneTest.addRow(host, new AudioItem(cachedUri, "Cached", "c", AudioItem.Type.URL)));
        Dialog info = awaitInfo();
        // The cached tags have no title, so the dialog shows the no-title text instead of the
        // row's own title, and the row's description stays hidden.
        assertEquals(screen.getString(R.string.track_has_no_title), text(info, R.id.title_text));
        assertShown(info, "Cached artist", null, null, null, null);

        close(info);
        RingtoneTest.select(screen, 6, RingtoneTest.addRow(host, new AudioItem(remoteUri, "Remote", "r", AudioItem.Type.URL)));
        info = awaitInfo();
        assertEquals("Remote title", text(info, R.id.title_text));
        assertShown(info, null, null, null, null, null);
    }

    @Test
    public void liveStreamShowsItsStatusPageOrOnlyItsOwnText() {
        // The stream uri points at the local server.
        String streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        int row = RingtoneTest.addRow(host, new AudioItem(streamUri, "Live", "A live stream", AudioItem.Type.LIVE_STREAM));
        // Fields: current listeners 5, status 1 (online), peak 9, max 100, the 4 shown beside
        // current listeners, and bitrate 128. The song is the rest of the line, so it keeps its
        // comma.
        statusPage = "<html><head></head><BODY>5,1,9,100,4,128,Song, with a comma</BODY></html>";

        RingtoneTest.select(screen, 6, row);
        Dialog info = awaitInfo();
        // The song follows the row's own title after a blank line.
        assertEquals("Live" + NL + NL + "Song, with a comma", text(info, R.id.title_text));
        String listeners = screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, 5, 4) + NL
                + screen.getString(R.string.metadata_peak_listeners, 9) + NL
                + screen.getString(R.string.metadata_max_listeners, 100) + NL
                + screen.getString(R.string.metadata_bitrate, 128);
        assertShown(info, null, null, null, listeners, "A live stream");

        // With no page the server answers 404, and the dialog shows only the row's own title and
        // description.
        statusPage = null;
        close(info);
        RingtoneTest.select(screen, 6, row);
        info = awaitInfo();
        assertEquals("Live", text(info, R.id.title_text));
        assertShown(info, null, null, null, null, "A live stream");
    }

    @Test
    public void infoDialogSurvivesARotation() {
        // A separate controller, so recreate can rebuild the screen; the info dialog must come
        // back with the same content.
        ActivityController<Audio364138> controller = Robolectric.buildActivity(Audio364138.class).setup();
        host.run();
        RingtoneTest.select(controller.get(), 6, 0);
        awaitInfo();

        controller.recreate();
        Dialog info = awaitInfo();
        assertEquals("Splash", text(info, R.id.title_text));
        assertShown(info, null, null, null, null, "A short low splash");
    }

    @Test
    public void lookupRestoredBeforeThePlaylistLoadsShowsTheInfo() {
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to AsyncTask are kept in held instead of running, so the test decides when
        // each one runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Audio364138> controller = Robolectric.buildActivity(Audio364138.class).setup();
        host.run();
        RingtoneTest.select(controller.get(), 6, 0);

        // The new screen's playlist load has not run yet when the progress dialog (3) comes back.
        // Robolectric restores no managed dialog: the test does it as Activity does.
        controller.recreate();
        Audio364138 restored = controller.get();
        restored.onPrepareDialog(3, restored.onCreateDialog(3));
        // Runs only the newest held task; the info must then show with row 0's title.
        held.get(held.size() - 1).run();
        Dialog info = awaitInfo();
        assertEquals("Splash", text(info, R.id.title_text));
    }

    @Test
    public void badStatusPagesGiveTheEmptyMetadata() {
        String streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // Each page breaks the expected format: no HTML body, six fields and no song, a field that
        // is not a number, or an empty body.
        String[] pages = {
            "5,1,9,100,4,128,Song",
            "<html><body>5,1,9,100,4,128</body></html>",
            "<html><body>5,1,nine,100,4,128,Song</body></html>",
            "<html><body></body></html>",
        };
        for (String page : pages) {
            statusPage = page;
            // Each must return the very StreamMetadata.empty() instance, with the page itself as
            // the failure message.
            assertSame(page, StreamMetadata.empty(), fetch(streamUri));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // The held executor keeps the lookup from running until after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RingtoneTest.select(screen, 6, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        Host.idle();
        // Exactly one task, the lookup, was queued.
        assertEquals(1, held.size());
        // Running the cancelled lookup afterwards shows no info dialog: the progress dialog stays
        // the latest dialog and stays closed.
        held.get(0).run();
        Host.idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private StreamMetadata fetch(String streamUri) {
        // Runs a MetadataTask for the uri and waits for its callback; the one-slot array lets the
        // lambda store the result.
        StreamMetadata[] result = new StreamMetadata[1];
        new MetadataTask(metadata -> result[0] = metadata).execute(streamUri);
        return await(() -> result[0]);
    }

    private static Dialog awaitInfo() {
        // Only a showing dialog with a title_text view counts, which keeps the progress dialog
        // from matching.
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
        });
    }

    /** Idles the main looper until found gives a value, for at most 10 s. */
    private static <T> T await(Supplier<T> found) {
        // Tries again every 5 ms after idling; the first non-null value is returned, and an
        // AssertionError follows after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Host.sleep(5)) {
            Host.idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    private void close(Dialog info) {
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(info.isShowing());
        // Android prepares a managed dialog on every showDialog; Robolectric only when creating it.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        // Reads the text of the TextView with that id in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Each section shows its text, or is hidden (heading, line and text) when null. */
    private static void assertShown(Dialog dialog, String... texts) {
        // texts needs five entries in SECTIONS order. Visibility is checked on all three views of
        // each section, and the text only on the third.
        for (int i = 0; i < SECTIONS.length; i++) {
            for (int id : SECTIONS[i]) {
                assertEquals(texts[i] != null ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
            }
            if (texts[i] != null) {
                assertEquals(texts[i], text(dialog, SECTIONS[i][2]));
            }
        }
    }
}
