package com.evretec.splashing.sounds;

/** How the audio is played: streamed from its source, or from the cache. */
public enum PlayerType {
    STREAM,
    CACHE
}
