package com.evretec.splashing.sounds;

import android.app.Service;

/**
 * The LocalBinder a service returns from onBind for itself.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
