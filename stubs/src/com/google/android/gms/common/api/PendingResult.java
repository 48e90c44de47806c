// Stand-in for Google Play services PendingResult: makes its result when it is delivered and
// hands it to the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

	protected abstract R result();

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result());
			}
		});
	}

	public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
		// The result is made on this machine at once, so the time limit is never reached.
		setResultCallback(callback);
	}
}
