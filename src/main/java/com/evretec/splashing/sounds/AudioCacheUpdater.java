package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the map of a cache file other than the service's current one:
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY (the item) and PATH (its file) marks the item
 * cached and DOWNLOADED in that file's map (the registered one, else the file's contents), saves
 * the file and broadcasts SAVED, or ERROR, with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.evretec.splashing.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.evretec.splashing.sounds.AudioCacheUpdater.broadcast.";
    public static final String BROADCAST_SAVED = PREFIX + "SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evretec.splashing.sounds.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.evretec.splashing.sounds.extra.KEY";
    public static final String EXTRA_PATH = "com.evretec.splashing.sounds.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (getFileStreamPath(filename).exists()) {
                        map.putJson(AudioCacheLoader.read(this, filename));
                    }
                }
                map.setFilePath(key, path);
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(result, request));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
