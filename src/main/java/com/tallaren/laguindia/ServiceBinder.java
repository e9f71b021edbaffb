package com.tallaren.laguindia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service itself.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
