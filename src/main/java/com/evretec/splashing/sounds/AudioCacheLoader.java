/*
 * As an IntentService it handles load requests one at a time on a worker thread. onHandleIntent
 * picks the outcome, parses the file through read and AudioCacheMap.putJson, and registers the map
 * before it broadcasts. AudioCacheUpdater also uses read, to load a cache file it holds no map
 * for.
 */
package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a cache file of the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED; or FILE_NOT_FOUND or ERROR.
 * Each broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evretec.splashing.sounds.AudioCacheLoader.broadcast.";
    public static final String BROADCAST_LOADED = PREFIX + "LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request sends no broadcast at all.
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A missing or empty name is reported as ERROR, not FILE_NOT_FOUND.
        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else if (!getFileStreamPath(filename).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // The map is registered only once the whole file has parsed. Malformed JSON, or a
                // status name unknown to CacheStatus.valueOf (IllegalArgumentException), leaves
                // the registry as it was and reports ERROR.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.putJson(read(this, filename));
                AudioCacheService.registerCache(filename, map);
                result = BROADCAST_LOADED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(result, request));
    }

    /** The text of a cache file of the app's private files. */
    static String read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The buffer is sized to the file's length at this moment, and read fills it completely or
        // until the stream ends.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // For example, a 10-byte file read as 6 and then 4 bytes stops at offset 10.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
