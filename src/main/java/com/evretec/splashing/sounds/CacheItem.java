package com.evretec.splashing.sounds;

/**
 * One record of an AudioCacheMap: whether the item's file is cached, its status, the name of its
 * file in the cache folder and the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    int progress;

    /** The record of an item the cache does not track. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
