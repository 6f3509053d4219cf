// Stand-in for Vungle's AdConfig: keeps the settings it is given.
package com.vungle.publisher;

/**
 * Each setter only records its value; unlike Vungle's class, these settings never affect the
 * played ad.
 */
public class AdConfig {

	private boolean incentivized_;
	private boolean soundEnabled_;
	private Orientation orientation_;
	private boolean backButtonImmediatelyEnabled_;

	public void setIncentivized(boolean incentivized)
	{
		incentivized_ = incentivized;
	}

	public void setSoundEnabled(boolean enabled)
	{
		soundEnabled_ = enabled;
	}

	public void setOrientation(Orientation orientation)
	{
		orientation_ = orientation;
	}

	public void setBackButtonImmediatelyEnabled(boolean enabled)
	{
		backButtonImmediatelyEnabled_ = enabled;
	}
}
