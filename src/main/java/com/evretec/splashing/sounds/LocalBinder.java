package com.evretec.splashing.sounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound client reads the service itself through serviceRef.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
