package com.tp.inappbilling.core;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveEvent<T> extends MutableLiveData<T> {

	public static final Companion companion = new Companion();

	/**
	 * Set on each setValue call and cleared by the first wrapped observer to see it, so each value
	 * reaches at most one observer once.
	 */
	private final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
		if (hasActiveObservers()) {
			Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
		}

		super.observe(owner, new Observer<T>() {

			public final void onChanged(T t) {
				if (pending.compareAndSet(true, false)) {
					observer.onChanged(t);
				}
			}
		});
	}

	@Override
	public void setValue(T t) {
		pending.set(true);
		super.setValue(t);
	}

	public static final class Companion {
		private Companion() {}
	}
}
