/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service
 * reachable.
 */
package com.zennerel.oreoandroid8.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
