package com.talrolio.engine.library;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was in place before.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "engine_library";

	private final Thread.UncaughtExceptionHandler previousHandler_;

	public DefaultUncaughtExceptionHandler()
	{
		previousHandler_ = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
		if(previousHandler_ != null)
		{
			previousHandler_.uncaughtException(thread, ex);
		}
	}
}
