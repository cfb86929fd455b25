package com.evretec.splashing.sounds;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a uri's track: from its cached copy when the cache holds one, else from the
 * uri itself (an http(s) url or a file path).
 */
public class CacheFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final Callback callback;

    public CacheFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        String cachedPath = AudioCacheMap.EMPTY.createFilePath(uri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (cachedPath != null && new File(cachedPath).exists()) {
                retriever.setDataSource(cachedPath);
            } else if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onComplete(result);
    }
}
