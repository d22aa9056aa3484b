/*
 * Binder that holds the service it was made with; a client in the same process that receives it
 * can call getService for a direct reference to that service.
 */
package com.dalrerix.songoffline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, so that a bound client of the same process can
 * reach the service itself.
 * @param <T> is the type of the service.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * Gets the bound service.
	 * @return the returned value is the service that created this binder.
	 */
	public T getService() {
		return service;
	}
}
