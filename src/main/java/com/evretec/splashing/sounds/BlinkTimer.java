package com.evretec.splashing.sounds;

/** Holds the tick that makes the current-time label blink. */
final class BlinkTimer {
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
