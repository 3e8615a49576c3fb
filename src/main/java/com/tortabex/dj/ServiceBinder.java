/*
 * A generic Binder that returns the object it was given at construction; a client in the same
 * process casts the IBinder from onBind to reach the service directly.
 */
package com.tortabex.dj;

import android.os.Binder;

/**
 * Hands the bound service to a client in the same process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
