package com.mivorio.dev137436.app223576;

import android.os.Binder;

// The binder that a local service hands a bound client, which gets the service back from it.
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(final T service)
	{
		// The client gets this very object back, so the binder serves only clients in the same
		// process.
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
