package com.evretec.splashing.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's activities, by their index in activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The label of the activity at that index; the app's label for an index out of range. */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
