package com.evretec.splashing.sounds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content view on create, and keeps the instance
 * retained across a configuration change known to the subclass.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells which theme family the app runs with. */
    public static class ThemeHelper {
        /** True when the app theme's name contains the given name, case aside. */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchPrimaryColor, int alternateColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
