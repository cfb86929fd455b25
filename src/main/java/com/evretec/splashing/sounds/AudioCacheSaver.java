package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file of the app's
 * private files, and broadcasts SAVED, or ERROR (the request's extras echoed). It is started in
 * the foreground, so it shows a notification on the "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evretec.splashing.sounds.AudioCacheSaver.broadcast.";
    public static final String BROADCAST_SAVED = PREFIX + "SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, workNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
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

    /** Writes the map to a cache file of the app's private files, as JSON. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] data = map.toJson().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** The notification of a cache worker in the foreground, on AudioCacheService's channel. */
    static Notification workNotification(Context context, int textId) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
