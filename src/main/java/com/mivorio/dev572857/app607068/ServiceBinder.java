package com.mivorio.dev572857.app607068;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients through a reference that may be empty. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a bound client does not keep the service alive. get() may return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
