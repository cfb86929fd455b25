/*
 * Runs a soundboard screen: a RecyclerView lists one playlist's tracks, and taps, transport
 * buttons and a long-press menu drive a bound audio service and a bound cache service. The
 * playlist is built at once from four parallel string-array resources or, when expandable, loaded,
 * expanded and saved by a playlist manager service that answers by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of those steps. Setting a ringtone, notification or alarm passes a two-step
 * permission chain whose state lives in the pending permission fields, and CacheSyncTask
 * reconciles cache records with files and play state.
 */
package com.evretec.splashing.sounds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio364138 extends AndromoActivity implements View.OnClickListener, SoundboardAdapter.OnTrackClickListener, SoundboardAdapter.OnTrackContextMenuListener {
    private static boolean sFirstStart = true;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 if the class is not listed. The share actions pass it to ActivityTitles.get for their
     * fallback text.
     */
    int activityIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting
     * on a permission dialog or the system settings screen, paired with pendingPermissionPosition,
     * the playlist row. Both are -1 when nothing is pending, and every decline, cancel and result
     * path resets the two together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int unusedColor1 = 0xDF000000 | 0x1FFFFFFF;
    private int unusedColor2 = 0xDF000000 | 0x1FFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceStarted is
     * set as soon as a bind is requested, so onStart and playTrack do not both bind before the
     * connection arrives. onStop resets both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the long-press menu: each decides whether its entry is added in
     * onCreateTrackContextMenu and is checked again in onContextItemSelected before the action
     * runs. Sharing is off by default, and shareInActionBar only affects the options menu share
     * item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    private boolean cacheBound;
    /**
     * Flipped by the blinker each time it runs, so the current-time label alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the background
     * lookup callbacks go through it before touching dialogs or the fields shown in them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both the list and the service are ready, taken from the launching intent's
     * AutoPlayTrack extra. Whichever of onServiceConnected and refreshList consumes it resets it
     * to -1, so it is tried at most once per creation.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When true, row 0 is played once the playlist and the service are both available;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change; onDestroy and onUserLeaveHint skip stopping playback while it is set.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records that the refresh spinner should run although the menu item did not
     * exist yet, and onCreateOptionsMenu starts it then. needRefreshAction decides whether the
     * refresh item stays in the menu at all; both survive rotation through the saved instance
     * state.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track info dialog state. These fields are written by fillTrackInfo or a lookup callback,
     * read by onPrepareDialog for dialog 2, and saved and restored with the instance state so the
     * dialog text can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item and background task of a track info lookup still in progress; both are cleared when
     * the result is shown, when the progress dialog is cancelled and in onDestroy. A non-null
     * pendingTrackItem is saved with the instance state.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Compared by isNewBad7Html and saved with the instance state; volatile, so a value written on
     * any thread is visible to the others.
     */
    volatile String lastBad7Html;
    /**
     * Both service references are taken from the LocalBinder in the connection callbacks and are
     * null before a connection, so callers check them first; audioService is set to null in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The three receivers are registered with this LocalBroadcastManager in onStart, so they only
     * see broadcasts sent through it inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list, replaced whole by onCreate, the playlist receiver or
     * onServiceConnected; when onServiceConnected adopts the service's own instance, index changes
     * made by either side are seen by both.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Primary toolbar color from the last palette swatch, set by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is active.
     */
    private static AndromoActivity.ThemeHelper sHelper = new AndromoActivity.ThemeHelper();

    /**
     * Connection to the audio service. On connect the playlists are reconciled: if the service
     * already holds the same non-empty playlist, the activity adopts that instance so both share
     * one current index; if the service holds none, it is given the activity's playlist; a
     * different playlist in the service is left as it is. Then a pending auto-play row, or else a
     * pending refresh, starts playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's LocalBinder, so the service object comes from its
            // serviceRef; this cast works only for a service running in the same process.
            Audio364138.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio364138.this.serviceBound = true;
            Audio364138.updateProgressViews();
            // Nothing is reconciled until the playlist exists; when it arrives later, the playlist
            // receiver and refreshList do this work instead.
            if (Audio364138.this.playlist != null && Audio364138.this.audioService != null) {
                Playlist servicePlaylist = Audio364138.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio364138.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio364138.this.playlist = servicePlaylist;
                        Audio364138.this.audioService.playlistUpdateMode = 1;
                        // updateCacheStatus returns false, so auto-play on the service is switched
                        // off here and again in the branch below.
                        Audio364138.this.audioService.setAutoPlay(Audio364138.updateCacheStatus());
                        Audio364138.updateCacheStatus();
                        SoundboardAdapter adapter = (SoundboardAdapter) Audio364138.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet: it takes the activity's playlist, with
                    // auto-play off.
                    Audio364138.this.audioService.setPlaylist(Audio364138.this.playlist);
                    Audio364138.this.audioService.playlistUpdateMode = 1;
                    Audio364138.this.audioService.setAutoPlay(Audio364138.updateCacheStatus());
                }
                Audio364138.updateCacheStatus();
                // An auto-play row takes precedence over a pending refresh, and both are cleared,
                // so a refresh still pending does not also start row 0. Example: AutoPlayTrack 4
                // plays row 4 and the refresh flag is dropped.
                if (Audio364138.this.autoPlayTrack >= 0) {
                    Audio364138.this.playTrack(Audio364138.this.autoPlayTrack);
                    Audio364138.this.autoPlayTrack = -1;
                    Audio364138.this.refreshPending = false;
                    return;
                }
                // A refresh that was waiting for the service starts row 0 now.
                if (Audio364138.this.refreshPending) {
                    Audio364138.this.playTrack(0);
                    Audio364138.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio364138.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes audio_cache.dat the active cache file,
     * asks the cache loader to merge this screen's own cache file, then starts CacheSyncTask to
     * bring the list's cache state up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio364138.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio364138.this.cacheBound = true;
            AudioCacheService sharedCache = Audio364138.this.cacheService;
            if ("audio_cache.dat".length() > 0) {
                // Three cases: a cache loaded under another non-empty name is saved and closed
                // before switching, so its records are written out first; a cache loaded with no
                // name is switched with the second argument true; a cache already on the shared
                // file is left as it is.
                if (sharedCache.cache != null) {
                    if (!"audio_cache.dat".equals(sharedCache.currentFilename)) {
                        if (sharedCache.currentFilename == null || sharedCache.currentFilename.length() <= 0) {
                            sharedCache.switchCache("audio_cache.dat", true);
                        } else {
                            sharedCache.saveCache(sharedCache.currentFilename);
                            sharedCache.closeCache(sharedCache.currentFilename);
                            sharedCache.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    // No cache loaded yet: the shared file is opened directly.
                    sharedCache.switchCache("audio_cache.dat", false);
                }
            }
            AudioCacheService activityCache = Audio364138.this.cacheService;
            // Merge this activity's own cache file into the shared cache once.
            if ("Audio364138_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(activityCache, "Audio364138_cache.dat")
                    && !"Audio364138_cache.dat".equals(activityCache.currentFilename)) {
                // MERGE_AND_DELETE is set, and isMarkedNotFound is checked above, so this activity's own
                // cache file is folded into the shared one once and not merged again on later
                // binds.
                Intent intent = new Intent(activityCache, AudioCacheLoader.class);
                intent.putExtra("com.evretec.splashing.sounds.extra.FILENAME", "Audio364138_cache.dat");
                intent.putExtra("com.evretec.splashing.sounds.extra.MERGE_AND_DELETE", true);
                activityCache.startService(intent);
            }
            // The task keeps a direct reference to this activity and is stored so onStop can
            // cancel it; the activity must be set before execute, since doInBackground reads it at
            // once.
            Audio364138.this.cacheSyncTask = Audio364138.this.new CacheSyncTask();
            Audio364138.this.cacheSyncTask.activity = Audio364138.this;
            Audio364138.this.cacheSyncTask.execute();
            Audio364138.updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio364138.this.cacheBound = false;
            Audio364138.this.cacheObserver = null;
            Audio364138.updateCacheStatus();
        }
    };

    /**
     * Runnable handed to BlinkTimer; it does nothing until the current-time view has been looked
     * up by setCurrentTimeText.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio364138.this.currentTimeView != null) {
                if (Audio364138.this.blinkVisible) {
                    Audio364138.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio364138.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio364138.this.blinkVisible = !Audio364138.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only when isPlaying is
     * true, so the loop ends by itself on pause or stop and has to be posted again to resume.
     * Without a seek bar it calls the progress hook once and stops.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio364138.this.audioService != null) {
                if (Audio364138.this.seekBar != null) {
                    int position = Audio364138.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio364138.this.seekBar.setProgress(position);
                        Audio364138.this.setCurrentTimeText(Audio364138.formatTime(position));
                    } else {
                        Audio364138.this.seekBar.setProgress(position);
                        Audio364138.this.setCurrentTimeText("0:00");
                    }
                    if (Audio364138.this.audioService.isPlaying()) {
                        Audio364138.this.seekBar.postDelayed(Audio364138.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                Audio364138.updateProgressViews();
            }
        }
    };

    /**
     * Builds the share text for one row as the listening_to string with a track description as its
     * argument. With a title, non-empty album, artist and year follow in parentheses,
     * comma-separated in that order: for example title Rain, album Storms and artist Anon with no
     * year give "Rain (Storms, Anon)". URL items get a space and the URI appended. Without a title
     * the bare URI is used, and with neither, or a null item, an empty argument goes into the
     * format.
     */
    private String buildListeningToText(AudioItem trackItem) {
        String postedText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean albumFilled = album != null && album.length() > 0;
                boolean artistFilled = artist != null && artist.length() > 0;
                boolean yearFilled = year != null && year.length() > 0;
                // Each part is added only when non-empty, with commas only between parts present,
                // so artist alone gives "Rain (Anon)" and no parts at all add no parentheses.
                if (albumFilled || artistFilled || yearFilled) {
                    title += " (";
                    if (albumFilled) {
                        title += album;
                        if (artistFilled) {
                            title += ", " + artist;
                        }

                        if (yearFilled) {
                            title += ", " + year;
                        }
                    } else if (artistFilled) {
                        title += artist;
                        if (yearFilled) {
                            title += ", " + year;
                        }
                    } else if (yearFilled) {
                        title += year;
                    }

                    title += ")";
                }

                // For URL items the address is appended even when a title was found, so the shared
                // text carries a link to the stream.
                if (trackItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title = title + trackItem.uri;
                }

                postedText = title;
            } else {
                // Falls back to the URI when the title is empty; postedText stays empty when the
                // URI is empty too.
                title = trackItem.uri;
                if (title != null && title.length() > 0) {
                    postedText = trackItem.uri;
                }
            }
        }

        // The text goes in as the format argument of the listening_to resource.
        return getString(R.string.listening_to, postedText);
    }

    /**
     * Second step of "set as ringtone/notification/alarm", after WRITE_SETTINGS. menuGroup is
     * the menu group (1, 2 or 3). It is also used as the permission request code, and
     * onRequestPermissionsResult maps it back.
     */
    private void ensureStoragePermission(int menuGroup, int position) {
        // Stored first so that both the dialog callbacks and onRequestPermissionsResult can find
        // the request; menuGroup also serves as the request code.
        this.pendingPermissionType = menuGroup;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation is due, which
            // follows an earlier denial; only its OK button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener (){
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            default:
                                Audio364138.this.pendingPermissionType = -1;
                                Audio364138.this.pendingPermissionPosition = -1;
                                return;
                            // Ask the system for the permission. The pending pair stays set
                            // until onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364138.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio364138.this.pendingPermissionType);
                                return;
                            // The user declined, so the pending request is dropped, as it is for
                            // any other button.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio364138.this.pendingPermissionType = -1;
                                Audio364138.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364138.this.pendingPermissionType = -1;
                        Audio364138.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                // No explanation needed: the system request is made directly, with the menu group
                // as request code so onRequestPermissionsResult can tell ringtone, notification
                // and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            }
        } else {
            // Permission already held: the sound is set now and the pending pair cleared at once,
            // since no result callback will follow.
            switch(menuGroup) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionPosition = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * through as the maximum age in milliseconds. The answer arrives later as PLAYLIST_LOADED,
     * handled by adopting the loaded playlist, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.splashing.sounds.Audio364138.PlaylistManager.action.LOAD", null, this, Audio364138_PlaylistManager.class);
        intent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.FILENAME", "Audio364138_playlist.json");
        intent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the song title goes a blank line
     * below the track title and lines for status, current and unique listeners, peak, maximum and
     * bitrate fill the stream section; without it only title and description are set. Artist,
     * album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
        String listenerInfo;
        // Compared by identity: an object identical to StreamMetadata.empty() is treated like null
        // and leaves the stream section empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: track title Radio and song title Tune give Radio, an empty line, then
                // Tune.
                trackInfoTitle = trackItem.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // A non-zero status selects the online text. Each line comes from a format resource
            // with the listener counts or the bitrate as arguments, joined with the platform line
            // separator.
            listenerInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            listenerInfo = "";
        }

        trackInfoShoutcast = listenerInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Final step of a lookup that ends without tag data. The pending fields are cleared at once,
     * so a rotation from here on neither saves nor keeps the lookup, and the dialog work is posted
     * to the handler so it runs on the main thread whichever thread calls this: progress dialog 3
     * is removed, the fields filled, the scroll reset and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than only dismissed, so a later lookup gets a
                    // freshly created progress dialog.
                    removeDialog(3);
                    fillTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7Html(trackItem.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the current playlist and the
     * REPEAT_MODE preference, stored by enum name so loadSavedRepeatMode can read it back with
     * valueOf. A non-empty announcement is shown in one reused Toast, so quick taps replace its
     * text instead of queuing several toasts; the options menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // The preference file is opened private under the SoundBoardActivity name;
        // loadSavedRepeatMode reads the same file and key.
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.splashing.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the announcement
                // appears and before getRepeatMode is next called.
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(announcement);
                this.toast.show();
            }
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog without a button goes to the
     * cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // No-op hooks; each always reports false.
    private static boolean updateProgressViews() {
        return false;
    }

    private static boolean updateNowPlaying() {
        return false;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    /**
     * True only with a cache service, a non-empty name and an existing file at the path the
     * service gives for that name. CacheSyncTask calls this from its background thread for tracked
     * rows.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBad7Html; a null URI gives false. For
     * example, with lastBad7Html null every non-null URI counts as new, while the URI already
     * stored does not.
     */
    private boolean isNewBad7Html(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Turns a service position into the text of the current-time label, used both by the polling
     * runnable and by POSITION_CHANGED broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of the set-as-sound chain when the app may not yet write system settings. After
     * the explanation dialog, OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up to continue with the storage step; Cancel,
     * another button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int position) {
        this.pendingPermissionType = menuGroup;
        this.pendingPermissionPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    default:
                        Audio364138.this.pendingPermissionType = -1;
                        Audio364138.this.pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evretec.splashing.sounds"));
                        Audio364138.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio364138.this.pendingPermissionType = -1;
                        Audio364138.this.pendingPermissionPosition = -1;
                        return;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio364138.this.pendingPermissionType = -1;
                Audio364138.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping its place.
     * When the service holds a playlist that neither equals the current one field by field nor is
     * the same playlist as the new one, the method returns without handing anything over.
     * Otherwise the service's current track is located in the new list, by its index, by item
     * equality or by URI, the playback position is copied, and the new playlist is set on the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initDefaults();
                Playlist current = this.playlist;
                boolean unchanged;
                // The same instance, or every listed field equal, counts as unchanged; then the
                // new playlist's own current index is kept and only the position is copied.
                if (current != servicePlaylist) {
                    unchanged = current != null
                            && EqualityHelper.equal(servicePlaylist.type, current.type)
                            && EqualityHelper.equal(servicePlaylist.id, current.id)
                            && EqualityHelper.equal(servicePlaylist.source, current.source)
                            && EqualityHelper.equal(servicePlaylist.folder, current.folder)
                            && EqualityHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualityHelper.equal(servicePlaylist.sortKey, current.sortKey)
                            && EqualityHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualityHelper.equal(servicePlaylist.flags, current.flags)
                            && EqualityHelper.equal(servicePlaylist.items, current.items)
                            && EqualityHelper.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                } else {
                    unchanged = true;
                }

                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it is valid and still points at the
                    // item the service is playing. Otherwise a search runs: for example, if the
                    // playing track is at row 5 of the new list, the equality scan returns 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Locate the service's current track in the new playlist, first by item, then by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Second pass for items that are not equal but share an address,
                            // compared ignoring case, so an item whose other fields changed on
                            // reload is still found.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Set whenever the service has a playlist, on the unchanged path too, so the new
                // playlist carries the service's current playback position.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            // Also reached when the service had no playlist at all; then the new one is set
            // without any index or position change.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistUpdateMode = 1;
        }
    }

    /**
     * Sets the title line of the player, looking the view up lazily and keeping the text in
     * statusText so onCreate can restore it after rotation. If the view cannot be found yet, only
     * statusText is updated.
     */
    private void setTrackTitle(String msg) {
        this.statusText = msg;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(msg);
        }

    }

    /**
     * Plays one row. The playlist's current index moves first, so the playlist records the
     * selection even when nothing can play; then, if the adapter has an item there and the service
     * is connected, the playlist is handed to the service with auto-play off and a play intent
     * carrying TRACK_INDEX goes through startService, so the service keeps running apart from the
     * binding.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        SoundboardAdapter listAdapter = (SoundboardAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter, not the playlist, so recyclerView must already hold
        // an adapter for the row to play.
        AudioItem trackItem = listAdapter != null ? listAdapter.getItem(position) : null;
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistUpdateMode = 1;
            this.audioService.setAutoPlay(false);
            // The action and class come from the connected service object, so the intent goes to
            // whichever service class is bound.
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.evretec.splashing.sounds.extra.TRACK_INDEX", position);
            this.startService(i);
            // Forces setTrackTitle to look the view up again on its next call.
            this.trackTitleView = null;
            // Binds with BIND_AUTO_CREATE if not yet bound. serviceStarted keeps onStart
            // from binding a second time.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(i, this.audioConnection, BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Sends one row to SetRingtoneService as the given sound type. Checks run in order, each with
     * its own toast: storage mounted, playlist present, row valid, not a live stream, and for
     * ringtones a phone radio. Example: a notification request on a device without telephony
     * passes, while a ringtone request there shows unable_to_set_ringtone_on_wifi. The service
     * answers with RINGTONE_SET or ERROR to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams are refused for every sound type, with the type's display name
                    // in the message.
                    if (audioItem.type.isLiveStream()) {
                        String typeStr = this.getSoundTypeName(ringtoneType);
                        String cannotSetMsg = this.getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, cannotSetMsg, Toast.LENGTH_LONG).show();
                    } else if (this.isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.evretec.splashing.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.evretec.splashing.sounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.evretec.splashing.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = this.getSoundTypeName(ringtoneType);
            String cannotSetMsg = this.getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, cannotSetMsg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name. Only the three types used by the menu are
     * handled; any other value, TYPE_ALL included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeResId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(soundTypeResId);
    }

    /**
     * Lowercases the constant, giving soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources. A MANUAL playlist with the
     * name used in onCreate and the current shuffle and repeat modes is published as the manager's
     * current playlist, and the four parallel resource arrays for files, titles, descriptions and
     * types are passed by id, with a request to save the result to the playlist file. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.evretec.splashing.sounds.Audio364138.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio364138_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio364138/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlistToExpand = builder.build();
        // Published through a static before the service starts, because the intent carries only
        // resource ids and names, not the playlist itself.
        Audio364138_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364138_track_files);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364138_track_titles);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364138_track_descriptions);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364138_track_types);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.FILENAME", "Audio364138_playlist.json");
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshSpin();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, then scrolls back to the
     * saved row. With the service connected it then consumes a pending auto-play row or refresh,
     * but starts playback only when the service is stopped, or paused on a different playlist, so
     * music already playing or paused on this list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new SoundboardAdapter(this, this, this, this.playlist);
                this.recyclerView.setAdapter(adapter);
            } else {
                SoundboardAdapter listAdapter = (SoundboardAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            // Restored on every call, including when an expanded playlist arrives, so a refresh
            // returns to the row saved before it started.
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isStopped = this.audioService.isStopped();
                    // && binds tighter than ||, so this reads: stopped, or paused and not on this
                    // playlist. Example: paused on this playlist, nothing is started; paused on
                    // another playlist, the row plays.
                    if (isStopped || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // Cleared whether or not playback started, so the row is tried only once.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.refreshPending) {
                        return;
                    }

                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isStopped = this.audioService.isStopped();
                    if (isStopped || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(0);
                    }
                }

                // Cleared only on this path; without a playlist or service the pending flags wait
                // for onServiceConnected.
                this.refreshPending = false;
            }
        }

    }

    /**
     * The saved preference comes first; the playlist, the service and OFF are fallbacks, used only
     * when loadSavedRepeatMode returns null, which happens only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF's name as the default, so nothing saved yields OFF. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.splashing.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same lazy lookup as setTrackTitle; this view reference is also the one the blinker toggles.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Uses this activity's own preferences from getPreferences, so the listIndex key is kept apart
     * from the repeat-mode file. Row 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null && this.layoutManager != null) {
            int index = prefs.getInt("listIndex", 0);
            this.layoutManager.scrollToPosition(index);
        }

    }

    /**
     * Stores the first fully visible row under listIndex. When no row is fully visible
     * (NO_POSITION), 0 is stored, so restoreListPosition goes back to the top.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, the activity has a playlist and the service holds
     * the same playlist. Service broadcasts are ignored otherwise, and prev, next and the per-row
     * pause, stop and reset actions use it to decide whether to drive the service.
     */
    private boolean isPlaylistInService() {
        boolean inService = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            inService = true;
        }

        return inService;
    }

    /**
     * The runtime write-settings check exists from API 23 (M); on older versions true is returned,
     * so the chain goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has allowed this app to change
            // system settings.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager counts
     * as a phone. The ringtone entry and the ringtone check in setAsSound depend on it.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        boolean isCellularPhone;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isCellularPhone = false;
        } else {
            isCellularPhone = true;
        }

        return isCellularPhone;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only media ("mounted_ro") does not
     * count here, unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            isMounted = true;
        } else {
            isMounted = false;
        }

        return isMounted;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. When the options
     * menu has not been created yet, refreshSpinning is set instead so onCreateOptionsMenu starts
     * it later; once started, the flag is false.
     */
    private void startRefreshSpin() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        this.refreshSpinning = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred start, so a later menu
     * creation does not start it again.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Publishes the current playlist through the manager's static, then asks the manager service
     * to write it to the playlist file; the PLAYLIST_SAVED reply needs no action. The static must
     * be set before startService, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.evretec.splashing.sounds.Audio364138.PlaylistManager.action.SAVE", null, this, Audio364138_PlaylistManager.class);
        serviceIntent.putExtra("com.evretec.splashing.sounds.PlaylistManager.extra.FILENAME", "Audio364138_playlist.json");
        Audio364138_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * A tap on a row plays it; negative positions, such as RecyclerView's NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
        } else {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Long-press menu for one row. Each entry uses the action as its group id and the row as its
     * item id, which onContextItemSelected reads back: for example, choosing the alarm entry on
     * row 7 arrives as group 3, item 7. Rows outside the playlist get neither entries nor a
     * header, and the ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem curItem = this.playlist.getItem(position);
            if (curItem != null) {
                menu.setHeaderTitle(curItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isCellularPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio364138_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the activity_000_classes array, the same one onCreate searches to find
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen, request code 50. If the permission is now granted and
     * a request is still pending, the storage step runs; if the user came back without granting
     * it, the pending request is dropped. Every result is also passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionPosition != -1) {
                    this.ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and indicator buttons. Play hands the playlist to the service and starts its
     * current row, or row 0 without a playlist; pause and stop send the service's own actions.
     * Prev and next move the service when it holds this playlist, otherwise only the local current
     * index moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, announcing each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play, pause and stop need a connected service; without one the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistUpdateMode = 1;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.evretec.splashing.sounds.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.evretec.splashing.sounds.extra.PLAYER_TYPE", 1);
                    this.startService(i);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else {
                if (viewId == R.id.prev) {
                    // Falls back to the local playlist when the service is not on it, so the
                    // selection moves without starting playback; with no playlist an error toast
                    // is shown.
                    if (this.isPlaylistInService()) {
                        Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (this.isPlaylistInService()) {
                        Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Example: from OFF one tap gives ONE_TRACK with repeating_current_song, a
                    // second ALL_TRACKS with repeating_all_songs, a third OFF again with
                    // repeat_is_off.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Runs long-press menu actions. The item id carries the row, so -1 goes straight to the
     * superclass; the group id picks the action. Group 6 starts a track info lookup, 1 to 3 start
     * the set-as-sound chain, 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 and 17 pause or stop the current row, 18 resets its progress
     * and 19 deletes its cached file. Unknown groups go to the superclass; handled ones return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch(groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // With write-settings already allowed the chain goes straight to the
                            // storage check; otherwise the settings step runs first and
                            // onActivityResult resumes the chain.
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(1, pos);
                            } else {
                                this.requestWriteSettingsPermission(1, pos);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(2, pos);
                            } else {
                                this.requestWriteSettingsPermission(2, pos);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(3, pos);
                            } else {
                                this.requestWriteSettingsPermission(3, pos);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            // Share sends plain text through ACTION_SEND; a missing playlist or
                            // row shows a toast and no activity is started.
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem curItem = this.playlist.getItem(pos);
                                if (curItem != null) {
                                    String messageStr = this.buildListeningToText(curItem);
                                    if (messageStr.length() == 0) {
                                        messageStr = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", messageStr);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem curItem = this.playlist.getItem(pos);
                            if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                                // Download then play, only for downloadable, non-live rows. The
                                // play intent for AudioService carries the row, player type 1, the
                                // playlist id, the manager prefix, the title when non-empty, and a
                                // PendingIntent that would reload Audio364138_playlist.json
                                // through the playlist manager. The play PendingIntent goes to the
                                // cache service with the download, directly when bound or as the
                                // AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
                                int requestCode = RequestCodes.next();
                                Playlist pl = this.playlist;
                                String trackTitle = curItem.title;
                                Intent playIntent = new Intent("com.evretec.splashing.sounds.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.evretec.splashing.sounds.extra.TRACK_INDEX", pos);
                                playIntent.putExtra("com.evretec.splashing.sounds.extra.PLAYER_TYPE", 1);
                                if (pl != null) {
                                    playIntent.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_ID", pl.id);
                                }

                                playIntent.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio364138_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.evretec.splashing.sounds.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Audio364138_PlaylistManager.createLoadIntent(this, "Audio364138_playlist.json");
                                // With flags 0, getService hands back an existing PendingIntent
                                // whose request code and intent match, keeping its old extras; a
                                // fresh request code from RequestCodes.next() for each one keeps
                                // them separate.
                                playIntent.putExtra("com.evretec.splashing.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(curItem.uri, false, true, pendingPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.evretec.splashing.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evretec.splashing.sounds.extra.FROM_URI", curItem.uri);
                                        intent.putExtra("com.evretec.splashing.sounds.extra.AUTOPLAY", true);
                                        intent.putExtra("com.evretec.splashing.sounds.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        this.startService(intent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    // Download only, for downloadable non-live rows: through the bound service
                    // when connected, otherwise as a DOWNLOAD intent with AUTOPLAY false that
                    // starts the cache service.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem curItem = this.playlist.getItem(pos);
                            if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadDefault(curItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.splashing.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.splashing.sounds.extra.FROM_URI", curItem.uri);
                                    downloadIntent.putExtra("com.evretec.splashing.sounds.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Needs a bound cache service to read the row's status. The cancel goes to
                        // FileDownloader with the URI, the current time and the active cache file
                        // name.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem curItem = this.playlist.getItem(pos);
                            if (curItem != null) {
                                AudioCacheService service = this.cacheService;
                                String uri = curItem.uri;
                                if (service.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheStatus status = service.cache.getStatus(uri);
                                    // Only queued or running downloads can be cancelled.
                                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.evretec.splashing.sounds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.evretec.splashing.sounds.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.evretec.splashing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.evretec.splashing.sounds.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                        service.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(pos);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    // Pause here, and stop in the next group, act only when the row is the
                    // service's current track of this playlist; for any other row the choice does
                    // nothing. Auto-play is switched off before the action is sent.
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.isPlaylistInService() && this.playlist.isCurrentIndex(pos);
                            if (isCurrentTrack) {
                                this.audioService.playlistUpdateMode = 1;
                                this.audioService.setAutoPlay(false);
                                Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(i);
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.isPlaylistInService() && this.playlist.isCurrentIndex(pos);
                            if (isCurrentTrack) {
                                this.audioService.playlistUpdateMode = 1;
                                this.audioService.setAutoPlay(false);
                                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(i);
                            }
                        }
                        break;
                    // Reset progress: for the current track the service position is reset too; for
                    // any row the progress kept by the cache service is set to 0 when it is bound.
                    // The list is redrawn only if something was reset, so a non-current row with
                    // no cache service changes nothing.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.isPlaylistInService() && this.playlist.isCurrentIndex(pos);
                            boolean progressReset = false;
                            if (isCurrentTrack) {
                                this.audioService.playlistUpdateMode = 1;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPosition();
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemId(pos), 0);
                                }
                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemId(pos), 0);
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the row's cached file through the bound service or, when
                        // unbound, with a DELETE intent that starts AudioCacheService.
                        if (this.playlist != null) {
                            AudioItem curItem = this.playlist.getItem(pos);
                            if (curItem != null) {
                                if (this.cacheService == null) {
                                    Intent deleteIntent = new Intent("com.evretec.splashing.sounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evretec.splashing.sounds.extra.FROM_URI", curItem.uri);
                                    this.startService(deleteIntent);
                                } else {
                                    this.cacheService.delete(curItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem curItem = this.playlist.getItem(pos);
                if (curItem != null) {
                    this.pendingTrackItem = curItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, finds activityIndex, restores saved state, reads the auto-play row from
     * the intent, then obtains the playlist. An expandable playlist is loaded through the manager
     * unless the manager is already loading, in which case only the flags and the spinner are set
     * up; a non-expandable playlist is built right here from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364138_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        int index = activityIndex;
        if (index == -1) {
            // Entries are compared after prefixing the package name: for example, package
            // com.evretec.splashing.sounds and entry Audio364138 give
            // com.evretec.splashing.sounds.Audio364138, which matches this class.
            String prefix = getPackageName() + ".";
            String className = getClass().getName();
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            int count = classNames.length;

            for(int i = 0; i < count; ++i) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A saved pending item also counts as showing track info for the maximum age chosen
            // below.
            wasShowingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so nothing pending in an earlier instance carries over.
        this.refreshPending = false;
        // While the manager reports loading, no new request is sent; only the flags and the
        // spinner are set up.
        if (!Audio364138_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides between the manager route and building the list here.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean needExpansionCheck = !this.showingTrackInfo && !wasShowingTrackInfo;
                // Normally a maximum age of one day is passed. 0 is passed when
                // track info is showing or being restored.
                long maxAge = needExpansionCheck ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlist: built synchronously as a local MANUAL playlist from the
                // four parallel arrays, with the saved shuffle and repeat modes, and shown without
                // any service round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio364138/playlist_0";
                builder.location = Playlist.Builder.Location.LOCAL;
                Resources res = this.getResources();
                builder.addTracks(res.getStringArray(R.array.Audio364138_track_files), res.getStringArray(R.array.Audio364138_track_titles), res.getStringArray(R.array.Audio364138_track_descriptions), res.getStringArray(R.array.Audio364138_track_types));
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // With saved state the flags were restored above; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio364138_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        BannerAds.show(this, this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") is the WindowManager; the rotation kept here is what onPause
        // compares against.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress dialog shown
     * during a lookup. Closing dialog 2 with OK or by cancelling clears showingTrackInfo, so it is
     * no longer saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio364138.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364138.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one. With no task running,
                // cancelling only dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio364138.this.pendingTrackTask != null) {
                            Audio364138.this.pendingTrackTask.cancel(true);
                            Audio364138.this.pendingTrackTask = null;
                            Audio364138.this.pendingTrackItem = null;
                            Audio364138.this.removeDialog(3);
                        }

                    }
                });
                return progDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action only when shareInActionBar is set and is removed
     * otherwise. The refresh item stays only when needRefreshAction is set, and a spinner start
     * deferred by startRefreshSpin is carried out now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        BannerAds.show(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running info lookup, and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(i);
        }

        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        switch(itemId) {
            // This item only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text: while the service is active, its now-playing text, unless that is the
            // no_track text, plus the URI for URL items; otherwise the current playlist row
            // through buildListeningToText; and if that gives nothing, the activity title. For
            // example, an active service on a URL item with no now-playing text shares just the
            // URI.
            case R.id.share:
                String listeningText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningToText(this.playlist.getCurrentItem());
                }

                String shareText = listeningText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }

                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                // The intent is started as is, without a chooser around it.
                this.startActivity(intent);
                handled = true;
                break;
            // Shuffle items are left unhandled and go on to the superclass.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(i);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        // Items left with handled false, such as repeat items with no playlist, go on to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving, unless the screen is only being rotated.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
            }
        }

        // Saved on every pause, so restoreListPosition after recreation or a refresh returns to
        // this row.
        this.saveListPosition();
        // onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
        // so clearing the flag here means only the change now under way suppresses the stop in
        // onDestroy.
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or, for dialog 3, starts the lookup for the
     * pending row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Title is always shown, with track_has_no_title when empty. Each of the five
                // other sections shows heading, divider and text only when its field is non-empty
                // and hides all three with GONE otherwise. Example: after a stream lookup artist,
                // album and year are empty, so only title, stream info and description appear.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted to the view's queue so it runs after the new
                            // text is laid out, restoring the offset saved in onSaveInstanceState,
                            // or 0 for a fresh lookup.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio364138.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for the pending row. Live streams fetch stream metadata with
                // MetadataTask when isNewBad7Html reports the URI as new, and otherwise show at
                // once with empty metadata. Other rows read tags with AssetInfoTask for bundled
                // assets or CacheFetchTask by URI. Each task is kept in pendingTrackTask so
                // cancelling the progress dialog or destroying the activity can stop it.
                if (this.pendingTrackItem != null) {
                    final AudioItem trackItem = this.pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBad7Html(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            // Its callback goes through showTrackInfo, which posts the dialog work
                            // to the handler.
                            MetadataTask bad7Task = new MetadataTask(new MetadataTask.Callback() {
                                @Override
                                public final void onComplete(StreamMetadata result) {
                                    showTrackInfo(trackItem, result);
                                }
                            });
                            this.pendingTrackTask = bad7Task;
                            bad7Task.execute(new String[]{trackItem.uri});
                        } else {
                            this.showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onComplete(final TrackInfo result) {
                                // A lookup without a result still shows the dialog with the row's
                                // own title and description, through the same path used for
                                // streams without metadata.
                                if (result == null) {
                                    showTrackInfo(trackItem, StreamMetadata.empty());
                                    return;
                                }

                                // Cleared before posting, so a rotation from here on neither saves
                                // nor keeps this lookup.
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable (){
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = result.title;
                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoYear = result.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = result.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }

                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.pendingTrackTask = task;

                            try {
                                // Asset tracks are opened relative to the playlist folder when one
                                // is set. For example, folder "sfx" and uri "a.mp3" open
                                // "sfx/a.mp3"; with no folder the uri is used as is. A lookup
                                // restored after a rotation may run before the playlist is loaded
                                // again: then the assets folder of the app's playlists is used.
                                String filename = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                                if (filename != null && !"".equals(filename)) {
                                    filename = filename + "/" + trackItem.uri;
                                } else {
                                    filename = trackItem.uri;
                                }

                                // openFd works only for assets stored uncompressed in the package;
                                // one that cannot be opened this way ends in the IOException
                                // branch below.
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // The asset could not be opened: the lookup is abandoned, and the
                                // dialog removal and error toast are posted to the handler rather
                                // than done inside onPrepareDialog.
                                e.printStackTrace();
                                this.pendingTrackTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio364138.this.removeDialog(3);
                                            Toast.makeText(Audio364138.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheFetchTask task = new CacheFetchTask(callback);
                            this.pendingTrackTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // No pending row to look up, so the progress dialog is closed and an error is
                    // shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio364138.this.removeDialog(3);
                                Toast.makeText(Audio364138.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry matching the current mode; any mode other than ONE_TRACK and
     * ALL_TRACKS checks the Off entry. Runs each time the menu is prepared, so changes made with
     * the repeat button show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the menu group passed to requestPermissions (1 ringtone, 2 notification, 3
     * alarm), again mapped to sound types 1, 2 and 4.
     * An empty result array means the request was interrupted and is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, and also for request codes handled by the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Coming back from the stopped state with an expandable playlist, the manager's stored status
     * decides the next step: EXPANDED expands again, SAVED reloads the file with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            BannerAds.onRestart();
            PlaylistStatus ps = Audio364138_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change so onDestroy does not stop playback; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog, spinner and title state under the keys onCreate reads. The scroll
     * offset is read from the live view only while the info dialog is showing; otherwise no offset
     * is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the soundboard service with a START intent and player type 1 unless a bind is already
     * done or requested, binds the cache service unless bound, and registers the three local
     * receivers, each only if not already registered. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent i = new Intent("com.evretec.splashing.sounds.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.evretec.splashing.sounds.extra.PLAYER_TYPE", 1);
            this.bindService(i, this.audioConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.splashing.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.splashing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.splashing.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.splashing.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.splashing.sounds.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.splashing.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.splashing.sounds.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers and drops view references. serviceStarted
     * is reset together with serviceBound so the next onStart binds again, and stopping the
     * spinner also clears a deferred start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio364138_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling ends the background loop at its next per-row check, and a cancelled AsyncTask
        // gets onCancelled instead of onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view is looked up again when next needed; with the seek bar reference gone,
        // the polling runnable and POSITION_CHANGED fall back to the progress hook.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * -1 marks no swatch color, in which case the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int alternateColor) {
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
        }

    }

    /**
     * Called when the user leaves by choice, for example with the Home button; playback is stopped
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(i);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!"com.evretec.splashing.sounds.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.evretec.splashing.sounds.SetRingtoneService.ERROR".equals(actionName);
            }

        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the activity's repeat and shuffle modes, sync it into the service and redisplay it,
     * and LOADED also saves it back. NOT_LOADED starts an expansion, SAVED needs nothing, and an
     * ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            String statusName;
            boolean serviceFollowsPlaylist = false;
            if ("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Decided before playlist is replaced: the service follows when it has no playlist
                // or is on the old one, so a service on a different playlist is not switched.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceFollowsPlaylist = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio364138_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The activity's modes, read from preferences first, override whatever the
                    // manager's playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistUpdateMode = 1;
                    }

                    updatePlaylistInfo();
                    updateProgressViews();
                    updateCacheStatus();
                }
            } else if ("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // On NOT_LOADED the playlist is rebuilt from resources through expandPlaylist,
                // which also starts the spinner.
                expandPlaylist();
            } else if ("com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceFollowsPlaylist = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio364138_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistUpdateMode = 1;
                    }

                    updateCacheStatus();
                }

                // Stopped even when the manager had no playlist to hand over.
                stopRefreshSpin();
            } else if (!"com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                    && "com.evretec.splashing.sounds.Audio364138.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                statusName = intent.getStringExtra("com.evretec.splashing.sounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Service broadcasts about playback, all ignored unless the service is on this activity's
     * playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time
     * label, NOW_PLAYING_TEXT_CHANGED calls its hook, TRACK_CHANGED takes no action and ERROR
     * shows its message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!Audio364138.this.isPlaylistInService()) {
                return;
            }

            if ("com.evretec.splashing.sounds.broadcast.STATE_CHANGED".equals(actionName)) {
                intent.getStringExtra("com.evretec.splashing.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.splashing.sounds.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio364138.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.splashing.sounds.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (Audio364138.this.seekBar != null) {
                    // SEEK_POSITION goes straight to the bar and the label, 0 when the extra is
                    // missing.
                    int pos = intent.getIntExtra("com.evretec.splashing.sounds.extra.SEEK_POSITION", 0);
                    Audio364138.this.seekBar.setProgress(pos);
                    Audio364138.this.setCurrentTimeText(Audio364138.formatTime(pos));
                    return;
                }

                Audio364138.updateProgressViews();
            } else if ("com.evretec.splashing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                Audio364138.updateNowPlaying();
            } else if (!"com.evretec.splashing.sounds.broadcast.TRACK_CHANGED".equals(actionName)
                    && "com.evretec.splashing.sounds.broadcast.ERROR".equals(actionName)) {
                String errorStr = intent.getStringExtra("com.evretec.splashing.sounds.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    Audio364138.this.setTrackTitle(errorStr);
                }
            }
        }
    }

    /**
     * Background pass that makes each row's cache record agree with storage and playback. It runs
     * on a worker thread but reads the activity's playlist and services directly, so activity must
     * be set before execute. It returns whether any record changed, so onPostExecute redraws only
     * then, and cancellation is checked once per row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364138 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable;
                // Read-only storage still counts as available, since only the presence of cached
                // files is checked here.
                if (!"mounted".equals(state) && !"mounted_ro".equals(state)) {
                    externalStorageAvailable = false;
                } else {
                    externalStorageAvailable = true;
                }

                boolean hasInternet = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    // Off this playlist currentTrack is AudioItem.empty(), and isSameTrack only
                    // matters together with isCurrentPlaylist.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = false;
                            // URIs are compared after AudioItem.normalize and ignoring case.
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                                isSameTrack = AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentTrack.uri));
                            }

                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Flag set but storage unavailable or file gone: the flag is
                                // cleared. Status DOWNLOADED without the flag: the flag is set
                                // when the file exists, and the status drops to NONE when it does
                                // not.
                                if (cacheItem.cached) {
                                    if (!(externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued row is started only with a connection, and only for
                                // downloadable non-live tracks; a row marked PLAYING or STREAMING
                                // that is not the service's current track of this playlist becomes
                                // STOPPED.
                                if (hasInternet && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when neither, its status is left
                            // as stored.
                            if (isCurrentPlaylist && isSameTrack) {
                                CacheItem.CacheStatus status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only storage is reconciled, and play states stay
                    // as stored.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // Reached only after a flag or status was written; the continue
                                // statements above skip rows that needed no change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled; doInBackground
         * always returns a Boolean, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
