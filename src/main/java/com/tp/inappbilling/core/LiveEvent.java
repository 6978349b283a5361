package com.tp.inappbilling.core;

import android.util.Log;

import androidx.lifecycle.o;
import androidx.lifecycle.v;
import androidx.lifecycle.w;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveEvent<T> extends v<T> {

	public static final Companion companion = new Companion();

	/**
	 * Set on each n call and cleared by the first wrapped observer to see it, so each value
	 * reaches at most one observer once.
	 */
	private final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void h(o owner, final w<? super T> observer) {
		if (g()) {
			Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
		}

		super.h(owner, new w() {

			public final void a(Object t) {
				if (pending.compareAndSet(true, false)) {
					observer.a(t);
				}
			}
		});
	}

	@Override
	public void n(T t) {
		pending.set(true);
		super.n(t);
	}

	public static final class Companion {
		private Companion() {}
	}
}
