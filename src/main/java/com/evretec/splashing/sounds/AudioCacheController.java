package com.evretec.splashing.sounds;

/** Sets the status and progress of the records of an audio cache. */
public interface AudioCacheController {
    void setItemProgress(String itemName, int currentProgress);

    void setItemProgressAndStatus(String itemName, int currentProgress, CacheItem.CacheStatus newStatus);

    void setItemStatus(String itemName, CacheItem.CacheStatus newStatus);
}
