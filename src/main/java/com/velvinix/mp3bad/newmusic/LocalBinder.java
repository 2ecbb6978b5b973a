/*
 * Wraps a service in a binder so a client bound in the same process can reach the service object.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder both AudioService and AudioCacheService return from onBind: it hands the service to its client. */
public class LocalBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        // A weak reference, so a client that still holds the binder does not keep the service
        // object from being collected; get() may return null.
        serviceRef = new WeakReference<>(service);
    }
}
