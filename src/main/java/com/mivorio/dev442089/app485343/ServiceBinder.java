/*
 * Holds the service weakly, so a binder kept by a client does not keep the service alive;
 * serviceRef.get() can return null.
 */
package com.mivorio.dev442089.app485343;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder the services return from onBind; bound clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
