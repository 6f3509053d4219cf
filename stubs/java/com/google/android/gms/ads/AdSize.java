// Stand-in for Google Mobile Ads' AdSize: the two banner sizes the game uses.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);

	private final int width_;
	private final int height_;

	private AdSize(int width, int height)
	{
		width_ = width;
		height_ = height;
	}
}
