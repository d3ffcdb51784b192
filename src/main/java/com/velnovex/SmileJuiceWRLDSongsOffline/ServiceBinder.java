/*
 * Holds one service object; a client in the same process casts the received IBinder and calls
 * getService to reach it.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, handing the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
