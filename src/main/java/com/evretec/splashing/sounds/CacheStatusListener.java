package com.evretec.splashing.sounds;

/** Told of every change of a record of an AudioCacheMap. */
public interface CacheStatusListener {
    void onStatusChanged(String itemName, CacheItem.CacheStatus newStatus);
}
