/*
 * Wraps a service in a binder that does not keep it alive; clients call serviceRef.get() and must
 * handle null.
 */
package com.evravel.djopusterbaruoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
