package com.evretec.splashing.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper service that provides persistent storage of downloaded audio files on the device.
 * The service has its own AudioCacheMap object that holds the information of the files,
 * and can store it in a persistent file, when directed by the controlling activity.
 * When the service' own map object is switched to use another storage file, it looks if there is already
 * some cache map object attached to that storage file during this running session, and if so,
 * uses that map object, optionally merging the current contents into it.
 *
 * The getCache method of this class is provided to return a specific registered map object.
 *
 * With startService(), clients can direct the service to save or load a cache map, and to download
 * or delete files.
 */

public class AudioCacheService extends Service implements AudioCacheController {
    /** Starts the service */
    public static final String ACTION_START = "com.evretec.splashing.sounds.AudioCache.action.START";
    /** Saves the current cache to the given storage filename */
    public static final String ACTION_SAVE =  "com.evretec.splashing.sounds.AudioCache.action.SAVE_CACHE";
    /** Loads the cache from the given storage filename */
    public static final String ACTION_LOAD = "com.evretec.splashing.sounds.AudioCache.action.LOAD_CACHE";
    /** Broadcasted when cache saving was completed */
    public static final String ACTION_SAVED =  "com.evretec.splashing.sounds.AudioCache.broadcast.SAVED";
    /** Broadcasted when cache loading was completed */
    public static final String ACTION_LOADED =  "com.evretec.splashing.sounds.AudioCache.broadcast.LOADED";
    /** Broadcasted when cache loading or saving was cancelled */
    public static final String ACTION_CANCELLED =  "com.evretec.splashing.sounds.AudioCache.broadcast.CANCELLED";
    /** Broadcasted when an error has occurred */
    public static final String ACTION_ERROR =  "com.evretec.splashing.sounds.AudioCache.broadcast.ERROR";
    /** Broadcasted when the file is already in cache */
    public static final String ACTION_ALREADY =  "com.evretec.splashing.sounds.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Broadcasted when downloading a file to cache has begun */
    public static final String ACTION_DOWNLOADING =  "com.evretec.splashing.sounds.AudioCache.broadcast.DOWNLOADING";
    /** Broadcasted when a file has been downloaded to cache */
    public static final String ACTION_DOWNLOADED =  "com.evretec.splashing.sounds.AudioCache.broadcast.DOWNLOADED";
    /** Broadcasted when a cached file has been deleted */
    public static final String ACTION_DELETED =  "com.evretec.splashing.sounds.AudioCache.broadcast.DELETED";
    /** Deletes a cached file */
    public static final String ACTION_DELETE =  "com.evretec.splashing.sounds.AudioCache.action.DELETE";
    /** Starts a file download */
    public static final String ACTION_DOWNLOAD =  "com.evretec.splashing.sounds.AudioCache.action.DOWNLOAD";
    /** Currently ignored by the service */
    public static final String ACTION_SET_ITEM =  "com.evretec.splashing.sounds.AudioCache.action.SET_ITEM";

    public static final String EXTRA_FILENAME = "com.evretec.splashing.sounds.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.evretec.splashing.sounds.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.evretec.splashing.sounds.extra.MERGE_AND_DELETE";


    public static final String EXTRA_FROM_URI = "com.evretec.splashing.sounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.evretec.splashing.sounds.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.evretec.splashing.sounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.evretec.splashing.sounds.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.evretec.splashing.sounds.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.evretec.splashing.sounds.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.evretec.splashing.sounds.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_STATUS = "com.evretec.splashing.sounds.extra.STATUS";

    /** Broadcasted when the internal cache within this service has changed status */
    public static final String ACTION_STATUS_CHANGE = "com.evretec.splashing.sounds.AudioCache.broadcast.STATUS_CHANGE";

    /** Default capacity of the audio cache map */
    static int defaultCacheSize() {
        // Every map this service creates uses this capacity.
        return 1024;
    }

    /**
     * A true flag is reported as DELETED, false as an error whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
        @Override
        public final void onDeleteResult(String itemName, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(itemName, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(itemName, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created with the delete listener only; the status listener is attached in onCreate and
     * switchCache.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener );

    /** Internal listener that records map changes, broadcasts them and relays them to the client listener. */
    private CacheStatusListener internalStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String itemName, CacheItem.CacheStatus newStatus) {
            // Every status change moves lastChangeTime forward; saveIfChanged and ONLY_IF_CHANGED
            // compare it with lastSaveTime.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(itemName, newStatus);

            // Chain to assigned, outside listener
            if (AudioCacheService.this.clientListener != null) {
                AudioCacheService.this.clientListener.onStatusChanged(itemName, newStatus);
            }
        }
    };

    /** Local broadcast manager used for all broadcasts of this service. */
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private CacheStatusListener clientListener;

    /**
     * Starts empty, so downloads requested before any switchCache carry an empty cache filename.
     * The downloader receiver compares with equals, so "" matches "" and those downloads count as
     * belonging to the current cache.
     */
    String currentFilename = "";
    // File currently being saved by saver
    private String savingFilename;
    // File currently being loaded by loader
    private String loadingFilename;
    // Queued storage file to be loaded once saving is finished.
    private String queuedFilename = "";

    private long lastSaveTime;
    // When the running save started; it becomes lastSaveTime once that save is done.
    private long saveStartTime;
    private long lastChangeTime;

    // Our control notification and foreground service lookout
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    /** URIs of the downloads in progress */
    private Set<String> pendingDownloads;


    public AudioCacheService() {
    }

    /**
     * Registers a cache map under the given key, or unregisters the key when cacheMap is null.
     * @param key: Cache key (usually storage filename)
     * @param cacheMap: Reference to cache.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // Null or empty keys are ignored; a null map removes the key.
        if (key != null && key.length() > 0) {
            // Static and created lazily, so registered maps outlive a single service instance
            // within the process and are shared through getCache.
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }

            if (cachesByKey != null) {
                if (cacheMap != null) {
                    cachesByKey.put(key, cacheMap);
                } else {
                    cachesByKey.remove(key);
                }
            }
        }
    }

    /**
     * The filename must not be null. Returns true only if markNotFound stored the marker for this
     * name; an empty name always gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean(NOTFOUND_MARK + filename, false);
            }
        }

        return markedNotFound;
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A second request for the file already being saved is dropped. savingFilename is
            // cleared only by the saver receiver's SAVED, CANCELLED or ERROR handling, or on
            // create and destroy.
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // name first to be reachable through getCache.
                registerCache(filename, cacheMap);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();

                // Start saving the map in background
                ContextCompat.startForegroundService(this, saverIntent);
            } // else: Don't lose time saving if it's already working
        }
    }

    /**
     * Returns null for a null or empty key, an unknown key, or before anything was registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cachesByKey != null) {
            return cachesByKey.get(key);
        }

        return null;
    }


    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    // The marker key is "notfound_" plus the filename. apply() writes in the
                    // background.
                    prefsEdit.putBoolean(NOTFOUND_MARK + filename, true);
                    prefsEdit.apply();
                }
            }

        }
    }


    private void broadcastStatusChange(String itemName, CacheItem.CacheStatus newStatus) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so renaming a CacheStatus constant
        // changes what receivers get.
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, itemName);
        localBroadcaster.sendBroadcast(intent);
    }

    // Save cache in an orderly manner if needed
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Broadcasts the file already in cache.
     * @param fromUri URI that was used to access the file
     * @param toPath Name of the file on the disk
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    private boolean hasPendingChanges() {
        // Both times start at 0, so a fresh service has nothing pending until a status change.
        // lastSaveTime is when the last finished save started, so changes made while that save
        // was running still count as pending.
        return lastChangeTime > lastSaveTime;
    }

    private static final String NOTFOUND_MARK = "notfound_";
    private static final String PREFERENCE_KEY = "AudioCacheService";
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * The builder is shared and mutated. Text and progress set by one caller remain on later
     * builds until overwritten; download() sets the text to an empty string before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory("service")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }


    /** Gets file name part from the full pathname */
    static String getFileNameFromPath(String filePath) {
        String fileName = "";
        if (filePath != null) {
            fileName = filePath;
            // The last '/' wins, and '\' is searched only if there is no '/'. For example
            // a/b\c.mp3 gives b\c.mp3, dir\c.mp3 gives c.mp3, and a name with neither separator is
            // returned unchanged.
            int slashPos = filePath.lastIndexOf('/');
            if (slashPos < 0) {
                slashPos = filePath.lastIndexOf('\\');
            }

            if (slashPos >= 0) {
                fileName = filePath.substring(slashPos+1);
            }
        }

        return fileName;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null whenever the last URI is removed; isPending
            // treats null as empty.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Drops the in-memory map of the given storage file; if it is the current file, the service
     * goes on with a new empty map and no current file. A map whose save is under way stays
     * registered, since the saver looks it up by name when it runs.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(savingFilename)) {
                registerCache(filename, null);
            }

            if (filename.equals(currentFilename)) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
                cache.statusListener = internalStatusListener;
                currentFilename = "";
            }
        }
    }

    /** The path of the file of that name in the cache folder. */
    public final String getCacheFilePath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }

    @Override
    public final void setItemProgress(String itemName, int currentProgress) {
        if (cache != null) {
            cache.setItemProgress(itemName, currentProgress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String itemName, int currentProgress, CacheItem.CacheStatus newStatus) {
        if (cache != null) {
            cache.setItemProgressAndStatus(itemName, currentProgress, newStatus);
        }
    }

    @Override
    public final void setItemStatus(String itemName, CacheItem.CacheStatus newStatus) {
        if (cache != null) {
            cache.setItemStatus(itemName, newStatus);
        }
    }

    /**
     * Broadcasts the file downloading start.
     * @param fromUri URI that is being downloaded
     * @param toPath Name of the file on the disk
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the file downloaded.
     * @param fromUri URI that was used to access the file
     * @param toPath Name of the file on the disk
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Switches the cache map to use the cache with the given filename, optionally merging the
     * current map's contents to the switched map.
     * @param newFilename Filename to use next
     * @param mergeContents If true, merge the current cache map to the switched cache map, without erasing
     *                      existing entries in that.
     */
    final void switchCache(String newFilename, boolean mergeContents) {
        // Maps are shared by storage filename: a registered map is reused, otherwise a new one is
        // created, registered and loaded.
        AudioCacheMap newCache = getCache(newFilename);

        if (newCache == null) {
            // Initialize a new map in memory and load its contents
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(newFilename, cache);
            // The switch itself is immediate; the stored contents are applied later, when the
            // loader receiver gets LOADED for this filename.
            startLoader(newFilename);
        } else {
            // Reuse the map already registered for this file
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            if (mergeContents && cache != null) {
                // Merging a map into itself is skipped.
                if (newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }

        currentFilename = newFilename;
    }

    /**
     * Starts downloading of a single file, with given options
     * @param fromUri URI to download
     * @param overWrite If true, download even if the file is already in the cache.
     * @param autoPlay Whether to start playing once the download is completed
     * @param autoPlayIntent If autoPlay is set, this intent is sent once the download is completed
     */

    public final boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already pending returns true at once, without counting another download or
        // touching the notification.
        if (!isPending(fromUri)) {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file is missing on disk falls through and is downloaded
                // again.
                if (!overWrite && cache.isCached(fromUri)) {
                    // Send also broadcast of file already on the cache
                    String toPath = cache.getFilePath(fromUri);
                    File itemFile = new File(toPath);
                    if (itemFile.exists()) {
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                // Start downloading if no cached file exists or overwrite was asked
                if (ConnectivityChecker.isConnected()) {
                    // Each download that starts counts one active download and brings the service
                    // to the foreground. The count goes down again in the downloader and updater
                    // receivers.
                    startDownloadForeground(getNotificationBuilder()
                            .setContentText("").build());
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // The mkdirs result is ignored; it also returns false when the directory
                    // already exists.
                    File cacheDir = new File(cache.getCachePath());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();

                    // The path is stored in the map before the intent is built, and the intent
                    // reads it back from the map.
                    String toPath = cache.createFilePath(fromUri);
                    cache.setFilePath(fromUri, toPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.evretec.splashing.sounds.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // Tags the download with the storage file that is current now, so the
                    // receivers can tell whether it still belongs to the current cache when it
                    // finishes.
                    downloadIntent.putExtra("com.evretec.splashing.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.evretec.splashing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                    final ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.evretec.splashing.sounds.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(downloadIntent);
                    // Marked pending only after the service start was requested. While pending,
                    // repeat calls for this URI return true without starting another download.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        } else {
            // Already pending, signal as such
            return true;
        }

        return false;
    }

    public final String getCachePath() {
        String result = "";
        if (cache != null) {
            result = cache.getCachePath();
        }

        return  result;
    }

    /**
     * Starts loading given cache map in the background for the next-use period, usually
     * until a different map is set
     * @param filename Filename of the storage file
     */
    private void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for the file already loading is dropped. loadingFilename is cleared
            // by the loader receiver, or on create and destroy.
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);
                // Clear the queued filename if it was just loaded
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Broadcasts the file delete broadcast
     * @param fromUri URI that was used to access the file
     * @param toPath Name of the file on the disk
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    public final void setItemFlag(String itemName, boolean cached) {
        if (cache != null) {
            cache.setItemFlag(itemName, cached);
        }
    }
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcaster.sendBroadcast(errorIntent);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /* === Local client side helper functions ===*/

    /**
     * Starts downloading of a single file - overloaded for common cases
     * @param fromUri URI to download
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean delete(final String fromUri) {
        boolean accepted;

        // Requires a connection even though deletion is local. Offline, or for a URI that is not
        // cached, nothing happens and false is returned.
        if (cache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityChecker.isConnected() && cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);

            if (filePath != null && filePath.length() > 0) {
                File itemFile = new File(filePath);
                if (itemFile.exists()) {
                    // Deletion runs in the background. The flag and status are reset and DELETED
                    // is broadcast only when it reports success.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setItemFlag(fromUri, false);
                                AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // The file is already gone, so the map is updated at once and no DELETED
                    // broadcast is sent.
                    this.cache.setItemFlag(fromUri, false);
                    this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }

            // True means the request was accepted, not that the file is gone. It is also true when
            // the stored path is empty and nothing is done.
            accepted = true;
        } else {
            // Bad parameters, item not cached or no internet connection
            accepted = false;
        }

        return accepted;
    }

    public final CacheItem getCacheItem(String itemName) {
        CacheItem returnValue;
        if (cache != null) {
            returnValue = cache.getItem(itemName);
        } else {
            // After onDestroy the map is null, so callers get CacheItem.empty() instead.
            returnValue = CacheItem.empty();
        }

        return returnValue;
    }

    public final boolean isTracked(String itemName) {
        boolean returnValue = false;
        if (cache != null) {
            returnValue = cache.isTracked(itemName);
        }

        return returnValue;
    }

    public final boolean isCached(String itemName) {
        boolean returnValue = false;
        if (cache != null) {
            returnValue = cache.isCached(itemName);
        }

        return returnValue;

    }

    public final String getFilePath(String itemName) {
        String returnValue = "";
        if (cache != null) {
            returnValue = cache.getFilePath(itemName);
        }

        return returnValue;
    }

    public final String getItemName(String fileName) {
        String returnValue = "";
        if (cache != null) {
            returnValue = cache.getItemName(fileName);
        }

        return returnValue;
    }

    /* === Notification setting === */
    private void startDownloadForeground(Notification notification) {
        // Counts one download per call. Each startForeground with the same id replaces the
        // previous notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /* === Broadcast helper ===*/


    /**
     * Broadcasts the cache map save completion
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cache map load completion
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /* === System level functions === */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evretec.splashing.sounds.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while this same storage file was current.
            // Events for other files are still handled below if the current map tracks the URI.
            final boolean isCurrentCache = filename != null && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.evretec.splashing.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The set keeps each URI once, however many DOWNLOADING events arrive.
                    addPendingDownload(fromUri);

                    // Relay the broadcast using our own broadcast system!
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.evretec.splashing.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Make sure we only register the ones in cache!
                    //noinspection PointlessBooleanExpression
                    if (isCurrentCache
                            || (!isCurrentCache && AudioCacheService.this.cache.isTracked(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setItemFlag(fromUri, true);
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The auto play intent was cancelled; nothing to play
                                }
                            }
                        }

                        // Mark downloading stopped
                        boolean hasWaitingDownload = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Only count downloads for current cache
                        if (hasWaitingDownload) {
                            activeDownloads--;
                            // Clamped at zero so extra completion events cannot drive the count
                            // negative. Once no download is active, the map is saved if it changed
                            // and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above was skipped. A download that finished under
                    // another storage file is handed to AudioCacheUpdater so that file's map
                    // records it.
                    if (!isCurrentCache) {
                        // Trigger cache update after downloading file to "other" cache
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.evretec.splashing.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Carries over all downloader extras, including the autoplay flag
                                // and intent. The filename, key and path are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.evretec.splashing.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.evretec.splashing.sounds.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evretec.splashing.sounds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.evretec.splashing.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache
                            || (!isCurrentCache && AudioCacheService.this.cache.isTracked(fromUri)))) {
                    long progress = intent.getLongExtra("com.evretec.splashing.sounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evretec.splashing.sounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = toPath != null ? getFileNameFromPath(toPath) : "";

                    Notification progressNotification = AudioCacheService.this
                            .getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Uses the foreground notification id, so this progress replaces the
                    // notification shown by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                } // else: Not for the current cache
            }

            if ("com.evretec.splashing.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache
                            || (!isCurrentCache && AudioCacheService.this.cache.isTracked(fromUri)))) {
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Mark downloading stopped
                    boolean hasWaitingDownload = isCurrentCache || isPending(fromUri);
                    if (hasWaitingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            if ("com.evretec.splashing.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache
                            || (!isCurrentCache && AudioCacheService.this.cache.isTracked(fromUri)))) {
                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Mark downloading stopped
                    boolean hasWaitingDownload = isCurrentCache || isPending(fromUri);
                    if (hasWaitingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any other file, such as an earlier save, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";

                    // Maybe start loading now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";

                    // Maybe start loading now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    // Maybe start loading now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && !filename.isEmpty()) {
                    // Merge-and-delete mode: the loaded file is folded into the current map and
                    // then removed from storage, instead of becoming the current cache.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean deleted = false;

                        // Only files other than the current one take this path. A merge-mode
                        // LOADED for the current file changes nothing and broadcasts nothing.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Point-blank merge without proper switch
                            AudioCacheMap mergedCache = AudioCacheService.getCache(filename);
                            // A map for this file is registered
                            if (mergedCache != null) {
                                if (mergedCache != null) {
                                    mergedCache.deleteListener = deleteListener;
                                    mergedCache.statusListener = internalStatusListener;
                                    // The current map's contents go into the loaded map, which
                                    // then replaces the current map and is registered under
                                    // currentFilename. The next save of the current file therefore
                                    // holds both.
                                    if (mergedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        mergedCache.merge(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = mergedCache;

                                    // Register the merged map under the current filename
                                    AudioCacheService.registerCache(currentFilename, cache);
                                }

                                // Delete the file with the same name
                                File mergedFile = getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of the removal is not needed
                                        }
                                    });
                                    deleteTask.execute(mergedPath);
                                }

                                // Persisted in SharedPreferences, so isMarkedNotFound reports this
                                // file in later sessions too.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove from map ready to be garbage collected
                                if (filename.length() > 0 && cachesByKey != null) {
                                    // Drops only the old key; the merged map stays registered
                                    // under currentFilename.
                                    cachesByKey.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Marks the merged map as changed so the next saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for any other file only clears loadingFilename when that file
                        // was loading, so a later startLoader for it is not skipped.
                        if (filename.equals(currentFilename)) {
                            // switchCache reuses whatever map is registered under this filename
                            // and merges the current in-memory entries into it. If that map is
                            // already the current one, nothing is merged; if none is registered, a
                            // new map is created and another load starts.
                            AudioCacheService.this.switchCache(filename, true);

                            // Maybe no need for a queued cache now
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When merging, just mark the file as not found
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When merging, no need to broadcast error!
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // nothing needs to be done!
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.splashing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.evretec.splashing.sounds.extra.PATH");

                    // Fire the auto play action
                    final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled autoplay intent is ignored.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Mark downloading stopped
                    boolean hasWaitingDownload = isPending(key);
                    if (hasWaitingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Trigger local broadcast
                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.splashing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Mark downloading stopped
                    boolean hasWaitingDownload = isPending(key);
                    if (hasWaitingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.splashing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Mark downloading stopped
                    boolean hasWaitingDownload = isPending(key);
                    if (hasWaitingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands this instance to the client through ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id must match the "audio_cache" id
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // The field initializer normally has already created a map; only a null or
        // AudioCacheMap.EMPTY one is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Attached here because the listener broadcasts through localBroadcaster, which is only
        // set at the start of onCreate.
        cache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evretec.splashing.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evretec.splashing.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evretec.splashing.sounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evretec.splashing.sounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evretec.splashing.sounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
             }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evretec.splashing.sounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // A freshly registered saver receiver has no save in flight, so the marker starts
                // empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evretec.splashing.sounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // A freshly registered loader receiver has no load in flight, so the marker starts
                // empty.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are unregistered, so this instance never sees the saver's
        // result.
        saveIfChanged();

        if (cache != null) {
            // The map can outlive the service in the static registry, so its listeners are
            // detached to stop callbacks into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on the accessor methods see a null map and return their defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since each check below calls equals on it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do, starting the service is enough
        }

        if (action.equals(ACTION_SAVE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current storage file; if both are
            // empty, startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Save now
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED, nothing is saved unless a status change happened after the
            // last completed save.
            if (onlyIfChanged && !hasPendingChanges()) {
                // Already saved
            } else {
                saveCache(filename);
            }
        }

        if (action.equals(ACTION_LOAD)) {
            // Initialize cache with the filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Only starts the loader. The loaded map replaces the current one only if this
            // filename equals currentFilename when LOADED arrives.
            startLoader(filename);
        }

        if (action.equals(ACTION_SET_ITEM)) {
            // Not handled
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            String uriToDownload = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uriToDownload, overwrite, autoplay, autoPlayIntent);
        }

        if (action.equals(ACTION_DELETE)) {
            String uriToDelete = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uriToDelete);
        }

        // Started, but do not resurrect if killed prematurely.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
