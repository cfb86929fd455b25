/*
 * Plays a playlist with one MediaPlayer at a time and reports what happens through local
 * broadcasts. onStartCommand routes each action. play releases any old player, builds a new one
 * and prepares it asynchronously, and its prepared, completion and error listeners act only while
 * that player is still the current one. For an unheld playlist, waitForPlaylist records the wanted
 * id and index and fires the load intent. playlistLoaded or playlistExpanded then hops to the main
 * thread and offers the playlist to every running instance, and an instance plays it only if it
 * was waiting for that id.
 */
package com.evretec.splashing.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of one playlist with a MediaPlayer: assets under the playlist's folder, files by
 * path, URLs and live streams by address. Driven by start intents (play, pause, stop, previous,
 * next), it tells bound screens what happens through local broadcasts. A PLAY naming a playlist it
 * does not hold asks the playlist manager to load it and plays once playlistLoaded reports it.
 */
public class AudioService extends Service {
    private static final String EXTRA_PREFIX = "com.evretec.splashing.sounds.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * The status extra of the manager's ERROR broadcasts; a value ending in "_LOADING" marks a
     * failed load.
     */
    private static final String MANAGER_EXTRA_STATUS = "com.evretec.splashing.sounds.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX = "com.evretec.splashing.sounds.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * PREPARING means the player was asked to prepare and starts once it is ready; isPlaying
     * counts it as playing.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** Running services, touched on the main thread only. */
    private static final List<AudioService> sInstances = new ArrayList<>();

    /** Set by the screen after each setPlaylist; the service does not read it. */
    public int playlistUpdateMode;

    private Playlist playlist;
    /**
     * Fallback used when no playlist is held or the playlist has no repeat mode; setRepeatMode
     * writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only from the current player's onPrepared until releasePlayer. It guards the pause,
     * start, seek and position calls, which a MediaPlayer does not accept before it is prepared.
     */
    private boolean prepared;
    private State state = State.STOPPED;
    /**
     * The item play last started. It is compared with each new item to decide on TRACK_CHANGED,
     * and it outlives stop, which is why isStreaming also checks isActive.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Taken from any start intent that carries the extra, and echoed in every STATE_CHANGED.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a playlist this service does not hold waits here until the manager loads it.
    private boolean autoPlay;
    private String waitingPlaylistId;
    /**
     * stopWaiting leaves it untouched. takeWaitingPlaylist reads it only when autoPlay is set and
     * waitingPlaylistId matches, and waitForPlaylist sets all three together.
     */
    private int waitingIndex;
    private String waitingTitle;
    private BroadcastReceiver loadFailedReceiver;

    /** Actions are this prefix + PLAY, PAUSE, STOP, PREVIOUS, NEXT. */
    protected String getActionPrefix() {
        return "com.evretec.splashing.sounds.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    /** Called by the playlist manager on its worker thread once it has loaded a playlist. */
    public static void playlistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** Called by the playlist manager on its worker thread once it has expanded a playlist. */
    public static void playlistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * A null playlist or a null id is dropped. The hop to the main looper keeps sInstances and
     * each service's state on the main thread, and the loop walks a copy, so a service added or
     * removed meanwhile does not disturb it.
     */
    private static void deliverPlaylist(final Playlist delivered) {
        if (delivered == null || delivered.id == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<>(sInstances)) {
                    service.takeWaitingPlaylist(delivered);
                }
            }
        });
    }

    private void takeWaitingPlaylist(Playlist delivered) {
        // An empty delivered playlist leaves the wait in place. A waitingIndex that is out of
        // range, such as -1 from a PLAY without TRACK_INDEX, plays item 0. stopWaiting runs first
        // so that a later manager error no longer ends playback.
        if (autoPlay && delivered.id.equals(waitingPlaylistId) && delivered.size() > 0) {
            int index = waitingIndex;
            stopWaiting();
            setPlaylist(delivered);
            play(delivered.isValidIndex(index) ? index : 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set directly, without a broadcast.
        nowPlayingText = getString(R.string.no_track);
        // Registration lets deliverPlaylist reach this service; onDestroy removes it before
        // clearing the wait and the player.
        sInstances.add(this);
    }

    @Override
    public void onDestroy() {
        sInstances.remove(this);
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Updated before dispatch, so the state broadcasts of this command already carry the
            // new type.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            if (action.equals(getPlayAction())) {
                onPlay(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                // The service ends after the cleanup; onDestroy then finds nothing left to
                // release.
                stopWaiting();
                stop();
                stopSelf();
            } else if (action.equals(getPreviousAction())) {
                // Something plays only when the playlist reports a move; the new current index is
                // played from its start.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 when the extra is absent.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A differing id, or any id while no playlist is held, always goes through loading, even
        // when the index would be valid.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        // Without an id, PLAY uses the held playlist, and does nothing when there is none or it is
        // empty.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Play after pause resumes the paused item where it stopped.
        if (state == State.PAUSED && (index < 0 || playlist.isCurrentIndex(index))
                && AudioItem.same(currentItem, playlist.getCurrentItem())) {
            resume();
            return;
        }
        // For example, index 7 on a 5-item playlist plays the current index if it is valid,
        // otherwise 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        play(index);
    }

    /**
     * Fires the playlist's load intent and waits for playlistLoaded; gives up with an ERROR when
     * the manager (by its prefix) reports that the playlist could not be loaded.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // An earlier wait and any playback end first, so at most one failure receiver is
        // registered and the old track stops.
        stopWaiting();
        stop();
        autoPlay = true;
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingTitle = intent.getStringExtra(EXTRA_TITLE);
        if (waitingTitle != null) {
            // The title shows as the now-playing text while the playlist loads.
            setNowPlayingText(waitingTitle);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Of the manager's errors only a failed or cancelled load ends the wait.
                    String status = broadcast.getStringExtra(MANAGER_EXTRA_STATUS);
                    // PLAYLIST_NOT_LOADED always ends the wait. An ERROR ends it only with a
                    // status such as "X_LOADING"; an ERROR without a status is ignored.
                    if (broadcast.getAction().endsWith("ERROR") && (status == null || !status.endsWith("_LOADING"))) {
                        return;
                    }
                    // Captured before stopWaiting clears waitingTitle; falls back to the playlist
                    // id.
                    String title = waitingTitle != null ? waitingTitle : waitingPlaylistId;
                    stopWaiting();
                    sendError(getString(R.string.audio_error_playlist_not_loaded, title));
                    stopSelf();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // With DEFAULT in the filter, manager broadcasts that carry CATEGORY_DEFAULT, as this
            // service's own do, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        // Without a load intent, the wait lasts until a delivery, a manager failure broadcast,
        // STOP or setAutoPlay(false).
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopWaiting();
                sendError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Can be called repeatedly: the receiver is unregistered only while one is held.
     */
    private void stopWaiting() {
        autoPlay = false;
        waitingPlaylistId = null;
        waitingTitle = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /** Starts the playlist's item at index from its beginning. */
    private void play(int index) {
        // The old player goes first, so its listeners, which compare against player, ignore its
        // late callbacks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Replaying the same item, as a repeat does, sends no TRACK_CHANGED.
        if (!AudioItem.same(item, currentItem)) {
            currentItem = item;
            sendBroadcastLocal(new Intent(BROADCAST_TRACK_CHANGED));
        }
        final MediaPlayer mp = new MediaPlayer();
        // Assigned before setDataSource, so the stop inside failPlayback also releases this
        // player.
        player = mp;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3"; an empty
                // or null folder uses the uri as it is.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                // FILE paths and http(s) addresses go to the player as a plain string.
                mp.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            failPlayback();
            return;
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p != player) {
                    return;
                }
                // If a pause came while preparing, the player stays unstarted but prepared, and a
                // later resume starts it.
                prepared = true;
                if (state == State.PREPARING) {
                    p.start();
                    setState(State.PLAYING);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == player) {
                    onTrackEnd();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) {
                    failPlayback();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // PREPARING is set before prepareAsync, so onPrepared finds it and starts the track.
        setState(State.PREPARING);
        mp.prepareAsync();
    }

    /** Follows the repeat mode: the same track again, the next one, or stop after the last. */
    private void onTrackEnd() {
        // Playlist.next with TRACK_END decides whether there is a track to play; false ends
        // playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void failPlayback() {
        // Captured before stop. An empty string stands for no item, and the uri stands in for a
        // null title.
        String title = currentItem == null ? "" : currentItem.title != null ? currentItem.title : currentItem.uri;
        stop();
        sendError(getString(R.string.audio_error_cannot_play, title));
    }

    private void pause() {
        if (state == State.PLAYING || state == State.PREPARING) {
            // While PREPARING there is no started player to pause; the saved position is then 0.
            if (prepared) {
                player.pause();
            }
            if (playlist != null) {
                playlist.playbackPosition = getPlaybackPosition();
            }
            setState(State.PAUSED);
            sendPosition(getPlaybackPosition());
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.PLAYING);
        } else {
            setState(State.PREPARING);
        }
    }

    private void stop() {
        releasePlayer();
        // STOPPED and position 0 go out only on a real change, but the now-playing text is always
        // reset.
        if (state != State.STOPPED) {
            setState(State.STOPPED);
            sendPosition(0);
        }
        setNowPlayingText(getString(R.string.no_track));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so a stale flag never outlives its player.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcastLocal(intent);
    }

    private void setNowPlayingText(String text) {
        if (!EqualityHelper.equal(text, nowPlayingText)) {
            nowPlayingText = text;
            // The broadcast carries no text; receivers read it through getNowPlayingText.
            sendBroadcastLocal(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcastLocal(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcastLocal(intent);
    }

    private void sendBroadcastLocal(Intent intent) {
        // Every broadcast of the service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a play that waits for a playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        // true on its own starts no wait, because no playlist id gets recorded.
        if (!autoPlay) {
            stopWaiting();
        }
        this.autoPlay = autoPlay;
    }

    /** The player's position in ms, -1 when no track is ready. */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        // Clamps the -1 of getCurrentPosition to 0.
        return Math.max(getCurrentPosition(), 0);
    }

    /** Back to the start of the current track. */
    public void resetPosition() {
        // The playlist's saved position and the broadcast are reset even with no prepared player.
        if (player != null && prepared) {
            player.seekTo(0);
        }
        if (playlist != null) {
            playlist.playbackPosition = 0;
        }
        sendPosition(0);
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /** Playing or paused on a track that comes from the network. */
    public boolean isStreaming() {
        return isActive() && currentItem != null && currentItem.isUrl();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service's field serves only as a fallback.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it has no shuffle mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
