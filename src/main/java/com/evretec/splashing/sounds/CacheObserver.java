package com.evretec.splashing.sounds;

/** Something that watches the audio cache for the screen. */
interface CacheObserver {
}
