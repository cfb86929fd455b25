package com.evretec.splashing.sounds;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of an audio cache, by item uri: status, cached flag, file path and progress. The
 * files live in one fixed folder on the external storage. Past its capacity the map drops its
 * oldest record, deletes that record's file and tells the delete listener.
 */
public class AudioCacheMap {
    /** Told when a record's file was removed because the map went past its capacity. */
    public interface DeleteListener {
        void onDeleteResult(String itemName, String filePath, boolean deleted);
    }

    /** A map that tracks nothing; its createFilePath and getCachePath are those of every map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "SplashingSounds/AudioCache";

    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    // Insertion order: the first record is the oldest.
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>();

    private static final class Record {
        boolean cached;
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        String filePath = "";
        int progress;

        Record copy() {
            Record r = new Record();
            r.cached = cached;
            r.status = status;
            r.filePath = filePath;
            r.progress = progress;
            return r;
        }
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem.CacheStatus getStatus(String itemName) {
        Record r = records.get(itemName);
        return r != null ? r.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isCached(String itemName) {
        Record r = records.get(itemName);
        return r != null && r.cached;
    }

    public synchronized boolean isTracked(String itemName) {
        return itemName != null && records.containsKey(itemName);
    }

    /** A copy of the item's record, or CacheItem.empty() when the item is not tracked. */
    public synchronized CacheItem getItem(String itemName) {
        Record r = records.get(itemName);
        if (r == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.cached = r.cached;
        item.status = r.status;
        item.fileName = AudioCacheService.getFileNameFromPath(r.filePath);
        item.progress = r.progress;
        return item;
    }

    /** The item whose file has this name (or path), or "" when there is none. */
    public synchronized String getItemName(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            String name = AudioCacheService.getFileNameFromPath(fileName);
            for (Map.Entry<String, Record> e : records.entrySet()) {
                String path = e.getValue().filePath;
                if (path.equals(fileName) || (path.length() > 0 && AudioCacheService.getFileNameFromPath(path).equals(name))) {
                    return e.getKey();
                }
            }
        }
        return "";
    }

    public synchronized String getFilePath(String itemName) {
        Record r = records.get(itemName);
        return r != null ? r.filePath : "";
    }

    public void setFilePath(String itemName, String filePath) {
        synchronized (this) {
            record(itemName).filePath = filePath != null ? filePath : "";
        }
        evict();
    }

    /** The path of the item's file in the cache folder; the same uri always gives the same path. */
    public String createFilePath(String itemName) {
        String name = itemName != null ? itemName : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String last = name.substring(0, end);
        if (last.endsWith("/")) {
            last = last.substring(0, last.length() - 1);
        }
        last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (last.length() == 0) {
            last = "audio";
        }
        // The hash of the whole uri keeps files of the same name from different places apart.
        String fileName = Integer.toHexString(name.hashCode()) + "_" + last;
        return new File(getCachePath(), fileName).getPath();
    }

    /** The cache folder: a fixed folder of the app on the external storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    public void setItemStatus(String itemName, CacheItem.CacheStatus newStatus) {
        setItem(itemName, null, -1, newStatus);
    }

    public void setItemFlag(String itemName, boolean cached) {
        setItem(itemName, cached, -1, null);
    }

    public void setItemProgress(String itemName, int currentProgress) {
        setItem(itemName, null, currentProgress, null);
    }

    public void setItemProgressAndStatus(String itemName, int currentProgress, CacheItem.CacheStatus newStatus) {
        setItem(itemName, null, currentProgress, newStatus);
    }

    /** Adds the records of the other map that this map does not track; its own records stay. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, Record>> entries;
        synchronized (other) {
            entries = new ArrayList<>();
            for (Map.Entry<String, Record> e : other.records.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Record> e : entries) {
                if (!records.containsKey(e.getKey())) {
                    records.put(e.getKey(), e.getValue());
                }
            }
        }
        evict();
    }

    // A change of the cached flag or of the status is told to the status listener; progress alone is not.
    private void setItem(String itemName, Boolean cached, int progress, CacheItem.CacheStatus status) {
        if (itemName == null || itemName.length() == 0) {
            return;
        }
        boolean changed = false;
        CacheItem.CacheStatus current;
        synchronized (this) {
            boolean added = !records.containsKey(itemName);
            Record r = record(itemName);
            if (cached != null && r.cached != cached) {
                r.cached = cached;
                changed = true;
            }
            if (progress >= 0) {
                r.progress = progress;
            }
            if (status != null && r.status != status) {
                r.status = status;
                changed = true;
            }
            changed |= added;
            current = r.status;
        }
        evict();
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(itemName, current);
        }
    }

    private Record record(String itemName) {
        Record r = records.get(itemName);
        if (r == null) {
            r = new Record();
            records.put(itemName, r);
        }
        return r;
    }

    // Drops the oldest records past the capacity; a dropped record's file is deleted and the
    // delete listener told whether that worked.
    private void evict() {
        while (true) {
            String itemName;
            String filePath;
            synchronized (this) {
                if (capacity <= 0 || records.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, Record>> it = records.entrySet().iterator();
                Map.Entry<String, Record> oldest = it.next();
                it.remove();
                itemName = oldest.getKey();
                filePath = oldest.getValue().filePath;
            }
            if (filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(itemName, filePath, deleted);
                    }
                }
            }
        }
    }

    /** The records as JSON, oldest first: the format of the cache files. */
    synchronized String toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Record> e : records.entrySet()) {
            Record r = e.getValue();
            JSONObject item = new JSONObject();
            item.put("uri", e.getKey());
            item.put("cached", r.cached);
            item.put("status", r.status.name());
            item.put("path", r.filePath);
            item.put("progress", r.progress);
            items.put(item);
        }
        return new JSONObject().put("items", items).toString();
    }

    /** Adds the records of a cache file's JSON, as toJson writes them. */
    synchronized void putJson(String json) throws JSONException {
        JSONArray items = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Record r = record(item.getString("uri"));
            r.cached = item.optBoolean("cached");
            r.status = CacheItem.CacheStatus.valueOf(item.optString("status", "NONE"));
            r.filePath = item.optString("path", "");
            r.progress = item.optInt("progress");
        }
    }
}
