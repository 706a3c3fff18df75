/*
 * Binder that carries one service instance, so a client bound in the same process can call the
 * service directly.
 */
package com.velsaza.iqmusic;

import android.os.Binder;

/**
 * The Binder handed to a bound client, giving it the service itself.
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
