// Stand-in for Amazon mobile ads' banner AdLayout: a blank view that every request fills,
// reporting to its listener on the main looper.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	private AdListener listener_;

	public AdLayout(Activity activity)
	{
		super(activity);
	}

	public void setListener(AdListener listener)
	{
		listener_ = listener;
	}

	public void loadAd(AdTargetingOptions options)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener_.onAdLoaded(AdLayout.this, new AdProperties());
			}
		});
	}
}
