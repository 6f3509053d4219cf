// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (served Flurry versions lack
// init(Context, String)): only the members libActivity calls. It keeps one line per call in
// CALLS for tests to read and logs it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String line)
	{
		Log.i(TAG, line);
		CALLS.add(line);
	}

	public static void setLogEnabled(boolean enabled)
	{
		record("setLogEnabled " + enabled);
	}

	public static void init(Context context, String apiKey)
	{
		record("init " + apiKey);
	}

	public static void logEvent(String event)
	{
		record("logEvent " + event);
	}

	public static void logEvent(String event, Map<String, String> params)
	{
		record("logEvent " + event + " " + params);
	}
}
