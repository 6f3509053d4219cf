// Stand-in for Google Mobile Ads' AdListener (no registry serves the SDK in a form this build can use).
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLoaded() {}

	public void onAdOpened() {}
}
