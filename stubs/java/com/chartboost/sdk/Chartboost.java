// Stand-in for Chartboost's SDK: every cache request is filled with a blank interstitial per
// location; shown, the blank ad is displayed and then dismissed and closed. Back while it shows
// closes it. Callbacks come on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static final Set<String> cached_ = Collections.synchronizedSet(new HashSet<String>());
	private static ChartboostDelegate delegate_;
	private static volatile String showing_;	// location of the ad on screen, or null

	private static final Runnable dismiss_ = new Runnable() {
		public void run() {
			if (showing_ == null)
				return;
			String location = showing_;
			showing_ = null;
			delegate_.didDismissInterstitial(location);
			delegate_.didCloseInterstitial(location);
		}
	};

	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
		cached_.clear();
		showing_ = null;
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		delegate_ = delegate;
	}

	public static void setImpressionsUseActivities(boolean useActivities) {}

	// Blank ads hold nothing that follows the activity's life.
	public static void onCreate(Activity activity) {}

	public static void onStart(Activity activity) {}

	public static void onPause(Activity activity) {}

	public static void onResume(Activity activity) {}

	public static boolean onBackPressed()
	{
		if (showing_ == null)
			return false;
		new Handler(Looper.getMainLooper()).post(dismiss_);
		return true;
	}

	public static void cacheInterstitial(final String location)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cached_.add(location);
				delegate_.didCacheInterstitial(location);
			}
		});
	}

	public static boolean hasInterstitial(String location)
	{
		return cached_.contains(location);
	}

	public static void showInterstitial(final String location)
	{
		if (!cached_.remove(location))
			return;
		showing_ = location;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				delegate_.didDisplayInterstitial(location);
				dismiss_.run();
			}
		});
	}
}
