// Stand-in for Google Mobile Ads' AdRequest: a request with nothing in it but the ask.
package com.google.android.gms.ads;

public class AdRequest {

	/** Error code for a request that can't be served (no ad unit id). */
	static final int ERROR_CODE_INVALID_REQUEST = 1;

	private AdRequest() {}

	public static class Builder {

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
