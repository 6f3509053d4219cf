// Stand-in for Vungle's VunglePub: after init a blank video ad is playable; playing it starts,
// is viewed to its (zero-length) end and ends. Callbacks come on the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {

	private static final VunglePub instance_ = new VunglePub();

	private final AdConfig globalAdConfig_ = new AdConfig();
	private EventListener listener_;

	public static VunglePub getInstance()
	{
		return instance_;
	}

	public void init(Context context, String applicationKey)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener_.onAdPlayableChanged(true);
			}
		});
	}

	public AdConfig getGlobalAdConfig()
	{
		return globalAdConfig_;
	}

	public void setEventListeners(EventListener listener)
	{
		listener_ = listener;
	}

	public void playAd(AdConfig config)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener_.onAdStart();
				listener_.onVideoView(true, 0, 0);
				listener_.onAdEnd(true);
			}
		});
	}
}
