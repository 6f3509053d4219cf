// Stand-in for Amazon mobile ads' AdRegistration: keeps the app key and the logging choice.
package com.amazon.device.ads;

public class AdRegistration {

	private static String appKey_;
	private static boolean logging_;

	public static void setAppKey(String appKey)
	{
		appKey_ = appKey;
	}

	public static void enableLogging(boolean enable)
	{
		logging_ = enable;
	}
}
