/*
 * Generic local binder. getService returns the exact instance given to the constructor, so the
 * client calls it directly with no IPC.
 */
package com.mivorio.dev710560.app829175;

import android.os.Binder;

// Binder for a service in the same process: it hands the service itself to the bound client
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
