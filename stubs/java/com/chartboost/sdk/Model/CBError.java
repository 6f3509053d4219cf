// Stand-in for Chartboost's CBError (no registry serves the SDK in a form this build can use).
// The stand-in fills every request, so it has no impression error to give.
package com.chartboost.sdk.Model;

public class CBError {

	public enum CBImpressionError {
	}
}
