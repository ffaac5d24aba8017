package amo.billing;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * This LiveData only calls the observer if there's an explicit call to setValue() or call().
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
	/**
	 * Set by each setValue and cleared by the first wrapper that delivers, so one update reaches
	 * at most one observer.
	 */
	private final AtomicBoolean pending = new AtomicBoolean(false);
	
	@Override
	public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
		
		// Every observer shares the same flag, so only the first wrapper to run consumes each
		// value.
		if (hasActiveObservers()) {
			Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
		}
		// Observe the internal MutableLiveData
		super.observe(owner, new Observer<T>() {
			@Override
			public void onChanged(T t) {
				// Blocks the replay of the last value that LiveData normally sends when a new
				// observer subscribes.
				if (pending.compareAndSet(true, false)) {
					observer.onChanged(t);
				}
			}
		});
	}
	
	@Override
	@MainThread
	public void setValue(@Nullable T t) {
		// Only setValue arms the flag. postValue, as used by BillingClientLifecycle, reaches here
		// through setValue on the main thread.
		pending.set(true);
		super.setValue(t);
	}
	//Used for cases where T is Void, to make calls cleaner.
	@MainThread
	public void call() {
		setValue(null);
	}
}
