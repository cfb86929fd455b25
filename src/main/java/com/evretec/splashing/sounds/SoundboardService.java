package com.evretec.splashing.sounds;

/**
 * The AudioService the soundboard screen binds; its actions have their own prefix.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.evretec.splashing.sounds.soundboard.action.";
    }
}
