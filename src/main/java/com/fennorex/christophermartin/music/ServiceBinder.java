package com.fennorex.christophermartin.music;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; it hands the service back to bound clients.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        super();
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
