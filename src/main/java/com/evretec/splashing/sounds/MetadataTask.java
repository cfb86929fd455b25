/*
 * On a background task, builds a status-page url from the stream url and reads the whole response
 * as UTF-8 text for StreamMetadata.parse. The result, parsed or empty, goes to the callback given
 * at construction.
 */
package com.evretec.splashing.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the stream's host and port, path /7.html) and reports its
 * statistics; any failure reports StreamMetadata.empty().
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;
    private final Callback callback;

    public interface Callback {
        void onComplete(StreamMetadata result);
    }

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers serve the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A reply other than 200 gives the empty metadata without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return StreamMetadata.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        callback.onComplete(result);
    }
}
