package com.evretec.splashing.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows nothing and leaves the
 * ad layout empty.
 */
final class BannerAds {
    private BannerAds() {
    }

    static void show(Activity activity, LinearLayout adLayout) {
    }

    static void onRestart() {
    }
}
