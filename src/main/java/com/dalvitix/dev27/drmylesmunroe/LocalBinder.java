package com.dalvitix.dev27.drmylesmunroe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client in the same process the service itself. The reference is weak, so a
 * binder kept by the system does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
