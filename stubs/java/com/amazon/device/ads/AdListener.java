// Stand-in for Amazon mobile ads' AdListener.
package com.amazon.device.ads;

public interface AdListener {

	void onAdCollapsed(AdLayout layout);

	void onAdExpanded(AdLayout layout);

	void onAdFailedToLoad(AdLayout view, AdError error);

	void onAdLoaded(AdLayout layout, AdProperties properties);
}
