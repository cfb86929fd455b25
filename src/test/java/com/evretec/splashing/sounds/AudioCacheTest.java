/*
 * Exercises the audio cache under Robolectric against a local HttpServer that serves a fixed byte
 * pattern, a slow stream, a 404 and an HTML page. The screen's context-menu actions and direct
 * service commands start downloads, cancels, deletes, loads and saves. Each test gets a fresh Host
 * from setUp, and the broadcasts it records into seen are counted to check which FileDownloader
 * and AudioCacheService events fired and how often. Tests call host.run after a step before
 * asserting, and use waitFor or startAll where work must finish on server or worker threads.
 */
package com.evretec.splashing.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache: the screen's download, cancel, delete and progress actions, the cache service
 * and its workers, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the FileDownloader broadcast actions that newHost records.
     */
    private static final String DL = "com.evretec.splashing.sounds.FileDownloader.broadcast.";
    /**
     * The cache file the screen's downloads are saved to, as the first test's savedText check
     * shows.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * The screen's own cache file, which the first bind merges into the cache and then deletes.
     */
    private static final String OWN = "Audio364138_cache.dat";

    /**
     * Filled in setUp with (byte) (i * 7), so a truncated, shifted or zero-filled copy fails
     * assertArrayEquals.
     */
    private final byte[] tone = new byte[40000];
    private HttpServer server;
    private ExecutorService executor;
    private Host host;
    private List<Intent> seen;
    /**
     * The Accept header of each request that answer serves, appended from server threads, hence
     * the lock in answer.
     */
    private final List<String> acceptHeaders = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) (i * 7);
        }
        // Port 0 takes any free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> answer(ex, 200, "audio/mpeg", tone));
        server.createContext("/tone2.mp3", ex -> answer(ex, 200, "audio/mpeg", tone));
        // An empty body makes answer pass length -1, so the 404 carries no body.
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "text/plain", new byte[0]));
        // A 200 response whose type is not audio, which serverErrorsEndInError expects to fail
        // like the 404.
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            // 1 KB every 50 ms, for at most 10 s.
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 200 KB up front, so the client sees a fixed length while the body
            // trickles in.
            ex.sendResponseHeaders(200, 200 * 1024);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException cancelledOrStopped) {
                // the download was cancelled, or the test is over
            }
        });
        // A cached pool creates threads as needed, so the slow response never holds up other
        // requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        newHost();
    }

    /** A host as in a new process: Host empties the registered caches and the broadcast manager. */
    private void newHost() {
        host = new Host();
        // seen is a fresh list for each host, so every count starts again at zero after newHost.
        seen = host.record(DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED", DL + "CANCELLED", DL + "ERROR",
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_DOWNLOADED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts a slow handler that is still sleeping, which then ends quietly in
        // its catch.
        executor.shutdownNow();
    }

    private void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        synchronized (acceptHeaders) {
            acceptHeaders.add(ex.getRequestHeaders().getFirst("Accept"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads -1 as no body and 0 as a chunked body of unknown length, so an empty
        // body must pass -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The screen opened, bound, and given a playlist of rows served by the test's server. */
    private Audio364138 openScreen() {
        Audio364138 screen = Robolectric.buildActivity(Audio364138.class).setup().get();
        // Lets the screen's start-up work run before the playlist is set.
        host.run();
        // Row 0 is /tone.mp3 and row 1 is /slow.mp3, both of type URL, and the tests' row numbers
        // rely on this order.
        Playlist web = new Playlist.Expander("Audio364138/playlist_0", "Web sounds").addTracks(
                new String[]{url("/tone.mp3"), url("/slow.mp3")}, new String[]{"Tone", "Slow"},
                new String[]{"", ""}, new String[]{"URL", "URL"}).build();
        Audio364138_PlaylistManager.setCurrentPlaylist(web);
        // Announces the new current playlist on the manager's PLAYLIST_LOADED action, and the
        // host.run that follows delivers it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        return screen;
    }

    private static void select(Audio364138 screen, int group, int row) {
        // The item id carries the row and the group id carries the action, and both are read by
        // onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : seen) {
            // Matches on the action only and ignores extras.
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails after 10 s. Between checks it sleeps 5 ms and calls Host.idle, so main-thread work
        // posted meanwhile can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.sleep(5);
            Host.idle();
        }
    }

    private static Intent command(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    /**
     * Reads the named file from the app's files folder as text, so tests can search it for URIs
     * and status names.
     */
    private String savedText(String filename) throws IOException {
        // JSON may write '/' as "\/".
        return new String(Files.readAllBytes(host.app.getFileStreamPath(filename).toPath())).replace("\\/", "/");
    }

    @Test
    public void downloadFromTheTrackMenuCachesTheFileAndSavesTheMap() throws IOException {
        Audio364138 screen = openScreen();
        String uri = url("/tone.mp3");
        // Row 0 is the 40000-byte tone, and host.run lets the download finish before the checks.
        select(screen, 12, 0);
        host.run();

        AudioCacheService service = cacheService();
        String path = service.getFilePath(uri);
        // The file must lie under the service's cache folder and hold the served bytes unchanged.
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.cache.getStatus(uri));
        // Exactly one DOWNLOADING and one DOWNLOADED, with at least one PROGRESS between them.
        assertTrue(count(DL + "DOWNLOADING") == 1 && count(DL + "PROGRESS") > 0 && count(DL + "DOWNLOADED") == 1);
        // The downloader's first request asks for audio of any subtype.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(savedText(SHARED).contains(uri));
    }

    @Test
    public void downloadAndPlayStartsTheRowOnceDownloaded() {
        Audio364138 screen = openScreen();
        // The player must be playing row 0's URI once the file is cached.
        select(screen, 11, 0);
        host.run();

        assertTrue(cacheService().isCached(url("/tone.mp3")));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url("/tone.mp3"), player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsASlowDownloadAndRemovesThePartialFile() {
        Audio364138 screen = openScreen();
        String uri = url("/slow.mp3");
        select(screen, 12, 1);
        // startAll instead of run keeps the slow transfer going while the test polls.
        host.startAll();
        AudioCacheService service = cacheService();
        File partial = new File(service.getFilePath(uri));
        // Waits until bytes have reached the partial file, so the cancel arrives mid-transfer
        // rather than before the transfer starts.
        waitFor(() -> service.cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING && partial.length() > 0);

        // Cancels row 1 from its menu, and host.run then delivers CANCELLED.
        select(screen, 13, 1);
        host.run();

        assertEquals(1, count(DL + "CANCELLED"));
        // Cancelling must remove the partial file and leave the record CANCELLED and not cached.
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.cache.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteFromTheTrackMenuRemovesTheCachedFile() {
        Audio364138 screen = openScreen();
        String uri = url("/tone.mp3");
        select(screen, 12, 0);
        host.run();
        File file = new File(cacheService().getFilePath(uri));
        assertTrue(file.exists());

        select(screen, 19, 0);
        // The delete is awaited by polling for its DELETED broadcast rather than by a single
        // host.run.
        waitFor(() -> count(AudioCacheService.ACTION_DELETED) == 1);

        assertFalse(file.exists());
        assertFalse(cacheService().isCached(uri));
        // The last recorded intent is that DELETED broadcast, and its EXTRA_FROM_URI names the
        // track.
        assertEquals(uri, seen.get(seen.size() - 1).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void restartFromTheTrackMenuResetsTheStoredProgress() {
        Audio364138 screen = openScreen();
        String uri = url("/slow.mp3");
        // A stored progress of 700 makes the reset visible.
        cacheService().setItemProgress(uri, 700);

        select(screen, 18, 1);

        // With no host.run in between, the reset must already hold when onContextItemSelected
        // returns.
        assertEquals(0, cacheService().getCacheItem(uri).progress);
    }

    @Test
    public void savedCacheLoadsBackAndTheScreensOwnFileIsMergedOnce() throws Exception {
        // Capacity 8 and no eviction listener, and its one STOPPED record is written as the
        // screen's own file.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setItemStatus("http://old/one.mp3", CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.write(host.app, OWN, own);
        Robolectric.buildActivity(Audio364138.class).setup();
        host.run();
        // The merge deletes the own file, so its absence marks the merge as done.
        waitFor(() -> !host.app.getFileStreamPath(OWN).exists());
        AudioCacheService service = cacheService();
        assertEquals(CacheItem.CacheStatus.STOPPED, service.cache.getStatus("http://old/one.mp3"));

        service.setItemFlag("http://a/b.mp3", true);
        service.setItemProgressAndStatus("http://a/b.mp3", 1500, CacheItem.CacheStatus.PAUSED);
        // Saves to SHARED through a command, as startService would deliver it, with startId 1.
        service.onStartCommand(command(AudioCacheService.ACTION_SAVE, AudioCacheService.EXTRA_FILENAME, SHARED), 0, 1);
        host.run();
        assertEquals(1, count(AudioCacheService.ACTION_SAVED));

        // A new process: nothing registered, a new service loads the file.
        newHost();
        // A second record goes into a new own file, to show later that it is not merged again.
        own.setItemStatus("http://old/two.mp3", CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.write(host.app, OWN, own);
        host.service(AudioCacheService.class).onStartCommand(
                command(AudioCacheService.ACTION_LOAD, AudioCacheService.EXTRA_FILENAME, SHARED), 0, 1);
        host.run();
        // The loaded map holds both the record saved above and the one merged in from the first
        // own file.
        AudioCacheMap loaded = AudioCacheService.getCache(SHARED);
        CacheItem item = loaded.getItem("http://a/b.mp3");
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.PAUSED, item.status);
        assertEquals(1500, item.progress);
        assertEquals(CacheItem.CacheStatus.STOPPED, loaded.getStatus("http://old/one.mp3"));

        // A second bind uses the loaded map and leaves the screen's own file alone.
        Robolectric.buildActivity(Audio364138.class).setup();
        host.run();
        // The bind reuses the very map the load registered, compared by reference.
        assertTrue(cacheService().cache == loaded && cacheService().isTracked("http://a/b.mp3"));
        assertFalse(loaded.isTracked("http://old/two.mp3"));
        // The new own file is neither merged nor deleted.
        assertTrue(host.app.getFileStreamPath(OWN).exists());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedInThatFile() throws IOException {
        AudioCacheService service = cacheService();
        // Starting the download while SHARED is current ties it to that map.
        service.switchCache(SHARED, false);
        String uri = url("/tone.mp3");
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        // The switch comes before host.run, so the download completes while another map is
        // current.
        service.switchCache("other.dat", false);
        host.run();

        assertTrue(AudioCacheService.getCache(SHARED).isCached(uri));
        // The finished download is recorded and saved in SHARED, and the current map never gains
        // it.
        assertFalse(service.isTracked(uri));
        assertTrue(savedText(SHARED).contains(uri));
        assertEquals(1, count(AudioCacheService.ACTION_DOWNLOADED));
    }

    @Test
    public void serverErrorsEndInError() {
        AudioCacheService service = cacheService();
        service.switchCache(SHARED, false);
        List<Intent> errors = host.record(AudioCacheService.ACTION_ERROR);
        // A 404 and a 200 HTML page must each end in ERROR with no file left behind.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
            host.run();
            assertEquals(CacheItem.CacheStatus.ERROR, service.cache.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            Intent error = errors.get(errors.size() - 1);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            // Each error names the URI in EXTRA_FILE and carries a non-empty message.
            assertFalse(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
        }
        assertEquals(2, count(DL + "ERROR"));
        assertEquals(0, count(DL + "DOWNLOADED"));
    }

    @Test
    public void withoutConnectivityNoDownloadStarts() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves the device with no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = cacheService();

        // downloadDefault returns false at once, with no service started and no foreground
        // notification shown.
        assertFalse(service.downloadDefault(url("/tone.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aRepeatedDownloadIsNotCountedAndTheMapIsSavedOnceAllAreDone() {
        AudioCacheService service = cacheService();
        service.switchCache(SHARED, false);
        host.run();
        assertTrue(service.downloadDefault(url("/tone.mp3")));
        // A repeated request for the same URI is still accepted, yet only two DOWNLOADED follow
        // for the two distinct URIs.
        assertTrue(service.downloadDefault(url("/tone.mp3")));
        assertTrue(service.downloadDefault(url("/tone2.mp3")));
        host.run();

        assertEquals(2, count(DL + "DOWNLOADED"));
        // One save covers all three requests and comes after the last download.
        assertEquals(1, count(AudioCacheService.ACTION_SAVED));
        assertEquals(AudioCacheService.ACTION_SAVED, seen.get(seen.size() - 1).getAction());
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws IOException {
        AudioCacheService service = cacheService();
        service.switchCache(SHARED, false);
        service.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.STOPPED);
        // EXTRA_ONLY_IF_CHANGED asks for a save only when the map changed since the last one.
        Intent onlyIfChanged = command(AudioCacheService.ACTION_SAVE, AudioCacheService.EXTRA_FILENAME, SHARED)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        host.run();
        assertEquals(1, count(AudioCacheService.ACTION_SAVED));

        // Nothing changed since the first save, so no SAVED follows.
        service.onStartCommand(onlyIfChanged, 0, 2);
        host.run();
        assertEquals(1, count(AudioCacheService.ACTION_SAVED));

        // Each 2 ms pause puts the next change in a later millisecond than the save before it.
        Host.sleep(2);
        service.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.PAUSED);
        service.onStartCommand(onlyIfChanged, 0, 3);
        host.run();
        assertEquals(2, count(AudioCacheService.ACTION_SAVED));
        assertTrue(savedText(SHARED).contains("PAUSED"));

        // A change made once the running save has written the file is still saved next time.
        Host.sleep(2);
        service.setItemStatus("http://a/2.mp3", CacheItem.CacheStatus.STOPPED);
        service.onStartCommand(onlyIfChanged, 0, 4);
        // startAll lets the save write the file while the main looper stays still.
        host.startAll();
        // The main looper stays still, so the saver's SAVED waits until host.run.
        for (long end = System.currentTimeMillis() + 10000; !savedText(SHARED).contains("http://a/2.mp3"); Host.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        Host.sleep(2);
        // This change comes after the file was written but before SAVED is delivered.
        service.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.STOPPED);
        host.run();
        // The third SAVED is the pending save's, and the change just made is not in the file yet.
        assertEquals(3, count(AudioCacheService.ACTION_SAVED));
        service.onStartCommand(onlyIfChanged, 0, 5);
        host.run();
        // The next only-if-changed save therefore writes again, and a/1 is no longer PAUSED in the
        // file.
        assertEquals(4, count(AudioCacheService.ACTION_SAVED));
        assertFalse(savedText(SHARED).contains("PAUSED"));
    }

    @Test
    public void pastItsCapacityTheMapDropsItsOldestRecordAndFile() throws IOException {
        List<String> told = new ArrayList<>();
        // Capacity 2, and the listener records each evicted name and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (itemName, filePath, deleted) -> told.add(itemName + " " + deleted));
        String oldestPath = map.createFilePath("http://a/1.mp3");
        new File(oldestPath).getParentFile().mkdirs();
        Files.write(new File(oldestPath).toPath(), tone);
        map.setFilePath("http://a/1.mp3", oldestPath);
        map.setItemFlag("http://a/1.mp3", true);
        map.setItemStatus("http://a/2.mp3", CacheItem.CacheStatus.STOPPED);
        assertTrue(told.isEmpty());

        map.setItemStatus("http://a/3.mp3", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.isTracked("http://a/1.mp3"));
        assertFalse(new File(oldestPath).exists());
        assertEquals(List.of("http://a/1.mp3 true"), told);
        assertTrue(map.isTracked("http://a/2.mp3") && map.isTracked("http://a/3.mp3"));
    }

    @Test
    public void mergeAddsOnlyTheRecordsTheMapLacks() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.ERROR);
        other.setItemStatus("http://a/2.mp3", CacheItem.CacheStatus.PAUSED);

        // Records already present win: a/1 stays DOWNLOADED while a/2 is added.
        map.merge(other);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.PAUSED, map.getStatus("http://a/2.mp3"));
    }
}
