/*
 * Wraps a service in a Binder through a weak reference, so clients can reach the service without
 * the binder keeping it alive.
 */
package com.valtavio.BibleNIVStudyFree;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds a weak reference to the service, which the
 * client reads through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check it, as
        // SetRingtoneService does before its cast.
        serviceReference = new WeakReference<T>(service);
    }
}
