// Stand-in for Google Mobile Ads' InterstitialAd: every valid request is filled with a blank ad;
// shown, the blank ad opens and is dismissed at once. Callbacks come on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private String adUnitId_;
	private AdListener listener_;
	private volatile boolean loaded_ = false;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId)
	{
		adUnitId_ = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		listener_ = listener;
	}

	public boolean isLoaded()
	{
		return loaded_;
	}

	/** A request without an ad unit id is invalid. */
	public void loadAd(AdRequest request)
	{
		final boolean valid = adUnitId_ != null && !adUnitId_.isEmpty();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded_ = valid;
				if (valid)
					listener_.onAdLoaded();
				else
					listener_.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	/** The loaded ad is used up by showing it. */
	public void show()
	{
		if (!loaded_)
			return;
		loaded_ = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener_.onAdOpened();
				listener_.onAdClosed();
			}
		});
	}
}
