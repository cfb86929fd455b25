package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated menu-item helper of the support library that no registry serves.
 * The refresh item's action view is its spinner: b expands it to show the spinner, a collapses
 * it back to the plain item.
 */
public class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
