// Stand-in for Google Mobile Ads' banner AdView: a blank view that every request fills,
// reporting to its listener on the main looper. A request without an ad unit id is invalid.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId_;
	private AdSize adSize_;
	private AdListener listener_;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		adUnitId_ = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		adSize_ = adSize;
	}

	public void setAdListener(AdListener listener)
	{
		listener_ = listener;
	}

	public void loadAd(AdRequest request)
	{
		final boolean valid = adUnitId_ != null && !adUnitId_.isEmpty();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener_ == null)
					return;
				if (valid)
					listener_.onAdLoaded();
				else
					listener_.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	/** A destroyed view reports nothing more. */
	public void destroy()
	{
		listener_ = null;
	}
}
