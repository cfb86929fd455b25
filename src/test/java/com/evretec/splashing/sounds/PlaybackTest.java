/*
 * Drives the soundboard screen Audio364138 through Robolectric the way a user would, with row
 * taps, player buttons and context and options menu picks, and checks the state of
 * SoundboardService and of the newest ShadowMediaPlayer. One Host is built by the first open call
 * and reused by later ones, so the service, its playlist and its repeat mode outlast a recreated
 * or reopened screen within a test. Each interaction helper ends with host.run, so started intents
 * and IntentService work finish before any assertion. Time moves only through idleFor on the main
 * looper, and every source reports Host.DURATION_MS as its length, which makes track ends
 * predictable.
 */
package com.evretec.splashing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Playback as a user drives it from the soundboard screen, with SoundboardService behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Id the service's playlist must carry once the screen's playlist is loaded;
     * groupElevenPlayIntent puts the same id into its play intent.
     */
    private static final String PLAYLIST_ID = "Audio364138/playlist_0";

    /**
     * Set by the first open call only, so reopening the screen in the same test reuses the same
     * service instances.
     */
    private Host host;
    private ActivityController<Audio364138> controller;
    private Audio364138 screen;
    private SoundboardService service;
    /**
     * Updated by the create listener registered in open; assertions read it as the player of the
     * track that was started last.
     */
    private ShadowMediaPlayer lastPlayer;

    /** Opens the screen; with load, the playlist manager's work is run too. */
    private void open(boolean load) {
        if (host == null) {
            // Creating a second Host would reset the static playlist, cache and broadcast-manager
            // instance that the open screen already uses.
            host = new Host();
            service = host.service(SoundboardService.class);
            ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        }
        controller = Robolectric.buildActivity(Audio364138.class).setup();
        screen = controller.get();
        // Without load, only the main looper is idled, so the playlist manager's started intent
        // stays queued and the service has no playlist yet.
        if (load) {
            host.run();
        } else {
            Host.idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates no view holders until it is measured and laid out; the tests reach
        // row 3, so this 480 by 1600 box must hold all four rows or
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        // Delivers the service intent started by the click, plus any IntentService work it
        // triggers, before the caller asserts.
        host.run();
    }

    private void press(int viewId) {
        screen.findViewById(viewId).performClick();
        host.run();
    }

    private void select(int group, int position) {
        // The item carries only a group id and an item id; the tests read the group as the command
        // and the id as the row, e.g. select(15, 2) ends with index 2 playing.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.run();
    }

    private static void idleFor(long millis) {
        // Advancing the looper clock is what moves the shadow players' positions forward and fires
        // their completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        // Checks the shadow player itself, so a service flag set without the player actually
        // starting fails here.
        assertTrue(lastPlayer.isReallyPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getCurrentItem().title);
    }

    private Menu preparedOptionsMenu() {
        // Built on a PopupMenu's menu anchored to row 0 and then prepared, so check states set in
        // onPrepareOptionsMenu can be read.
        Menu menu = new PopupMenu(screen, row(0)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tappingTheSecondRowPlaysItAndMarksTheRow() {
        open(true);
        tap(1);
        assertPlaying(1, "Drip");
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
        // Only STATE_CHANGED redraws the list: the row is marked once the screen has received it.
        assertEquals(0xFFBBDEFB, ((ColorDrawable) row(1).getBackground()).getColor());
    }

    @Test
    public void playerButtonsPauseResumeStopAndStepWithWrap() {
        open(true);
        tap(0);
        // 300 ms of playback before pausing, so the paused position must be at least 300.
        idleFor(300);
        press(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 300);
        // Twice the track length passes while paused; the position must not move and the service
        // must stay paused.
        idleFor(2 * Host.DURATION_MS);
        assertTrue(service.isPaused());
        assertEquals(pausedAt, service.getCurrentPosition());

        press(R.id.play);
        assertPlaying(0, "Splash");
        int resumedAt = service.getCurrentPosition();
        // Resuming continues from the paused spot, allowing less than 100 ms of drift.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);

        // From index 0, prev wraps to the last of the four tracks and restarts it near 0; next
        // then wraps back to 0.
        press(R.id.prev);
        assertPlaying(3, "Bubbles");
        assertTrue(service.getCurrentPosition() < 100);
        press(R.id.next);
        assertPlaying(0, "Splash");
        press(R.id.next);
        assertPlaying(1, "Drip");

        press(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(lastPlayer.isReallyPlaying());
    }

    @Test
    public void contextGroupsAndStopAndGotoOptions() {
        open(true);
        // The test expects group 15 to start the row, 18 to return near position 0, 16 to leave
        // playback running on row 1 but pause it on the current row 2, 14 to play the row and 17
        // to stop.
        select(15, 2);
        assertPlaying(2, "Wave");
        idleFor(400);
        assertTrue(service.getCurrentPosition() >= 400);
        select(18, 2);
        assertTrue(service.getCurrentPosition() < 100);
        select(16, 1);
        assertTrue(service.isPlaying());
        select(16, 2);
        assertTrue(service.isPaused());
        select(14, 2);
        assertPlaying(2, "Wave");
        select(17, 2);
        assertTrue(service.isStopped());

        select(14, 0);
        assertPlaying(0, "Splash");
        // Options-menu clicks bypass the helpers, so host.run is called here to deliver the stop.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After the stop, the go-to-current-track option answers with the no-current-track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesWithToastsAndTheChoiceIsKept() {
        open(true);
        // Toasts and modes are paired by index: from the starting mode, each press moves on to
        // ONE_TRACK, ALL_TRACKS and then OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            press(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // The options item sets the mode directly instead of cycling.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is fully torn down and reopened with the same Host, so the same service keeps
        // the mode, and the new screen's prepared menu must check only the single-repeat item.
        controller.pause().stop().destroy();
        host.run();
        open(true);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = preparedOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void rotationKeepsPlayingAndLeavingStops() {
        open(true);
        tap(0);
        // Recreating after the rotation makes a new activity instance, so screen is fetched again;
        // playback must carry on, while leaving the screen stops the service.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = controller.get();
        host.run();
        assertPlaying(0, "Splash");

        controller.pause().stop().destroy();
        host.run();
        assertTrue(service.isStopped());
    }

    /** Built the way the screen's group 11 builds its autoplay intent. */
    private static Intent groupElevenPlayIntent(Context context) {
        // Aimed at AudioService; the extras name the track index, the playlist id, the manager
        // prefix and the title.
        Intent play = new Intent("com.evretec.splashing.sounds.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.evretec.splashing.sounds.extra.TRACK_INDEX", 2);
        play.putExtra("com.evretec.splashing.sounds.extra.PLAYER_TYPE", 1);
        play.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_ID", PLAYLIST_ID);
        play.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio364138_PlaylistManager.getPrefix());
        play.putExtra("com.evretec.splashing.sounds.extra.TITLE", "Wave");
        Intent load = Audio364138_PlaylistManager.createLoadIntent(context, "Audio364138_playlist.json");
        // The load intent is wrapped in a service PendingIntent with request code 7; the next test
        // sees it fired as the next started service.
        play.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        return play;
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlaysTheAskedTrack() {
        open(true);
        AudioService audio = host.service(AudioService.class);
        // Started directly rather than through the host, so the service stays inactive until the
        // load it fired has run; peeking leaves that load queued for host.run.
        audio.onStartCommand(groupElevenPlayIntent(screen), 0, 1);
        assertFalse(audio.isActive());
        Intent fired = shadowOf(host.app).peekNextStartedService();
        assertEquals(Audio364138_PlaylistManager.ACTION_LOAD, fired.getAction());

        // Runs the load and what follows it, after which AudioService must be playing index 2,
        // Wave, from that playlist.
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(PLAYLIST_ID, audio.getPlaylist().id);
        assertEquals("Wave", audio.getCurrentItem().title);
        assertTrue(lastPlayer.isReallyPlaying());
    }

    @Test
    public void playIntentForAPlaylistThatCannotBeLoadedSendsError() {
        // No screen is opened, so the load cannot provide the playlist, and exactly one ERROR
        // broadcast naming the track is expected.
        host = new Host();
        AudioService audio = host.service(AudioService.class);
        List<Intent> errors = host.record("com.evretec.splashing.sounds.broadcast.ERROR");
        audio.onStartCommand(groupElevenPlayIntent(host.app), 0, 1);
        host.run();
        assertFalse(audio.isActive());
        assertEquals(1, errors.size());
        assertEquals(host.app.getString(R.string.audio_error_playlist_not_loaded, "Wave"),
                errors.get(0).getStringExtra("com.evretec.splashing.sounds.extra.ERROR_MESSAGE"));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        open(true);
        tap(1);
        // Each wait of DURATION_MS plus 10 ms carries the current track past its end; with repeat
        // off, the end of track 1 moves on to 2, but the end of the last track stops and keeps
        // index 3.
        idleFor(Host.DURATION_MS + 10);
        assertPlaying(2, "Wave");
        tap(3);
        idleFor(Host.DURATION_MS + 10);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // One press sets ONE_TRACK, so the end of track 3 replays it.
        press(R.id.indicator_repeat);
        tap(3);
        idleFor(Host.DURATION_MS + 10);
        assertPlaying(3, "Bubbles");

        // A second press sets ALL_TRACKS; the replayed track 3 ends within the next DURATION_MS
        // and wraps to index 0.
        press(R.id.indicator_repeat);
        idleFor(Host.DURATION_MS);
        assertPlaying(0, "Splash");
    }

    @Test
    public void stepWithoutPlaylistToastsAndUnopenableTrackShowsTheError() {
        open(false);
        // No host.run has happened yet, so prev and next both toast that there is no playlist; the
        // reset makes the second check see only the second toast.
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        host.run();
        // After loading, row 1's uri becomes a name the player cannot open, so tapping it leaves
        // the service stopped and puts the cannot-play message, with the title, into the title
        // view.
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tap(1);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.audio_error_cannot_play, "Drip"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
