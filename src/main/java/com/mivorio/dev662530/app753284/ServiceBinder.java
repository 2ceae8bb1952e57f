/*
 * Lets a local service give bound clients a reference to itself without the binder keeping the
 * service alive.
 */
package com.mivorio.dev662530.app753284;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself.
 */
public class ServiceBinder<T> extends Binder
{

	public final WeakReference<T> reference;

	public ServiceBinder(T service)
	{
		reference = new WeakReference<T>(service);
	}

}
