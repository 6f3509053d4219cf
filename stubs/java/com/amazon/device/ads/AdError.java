// Stand-in for Amazon mobile ads' AdError (no registry serves the SDK in a form this build can use).
package com.amazon.device.ads;

public class AdError {

	private final String code_;
	private final String message_;

	AdError(String code, String message)
	{
		code_ = code;
		message_ = message;
	}

	public String getCode()
	{
		return code_;
	}

	public String getMessage()
	{
		return message_;
	}
}
