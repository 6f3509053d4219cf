// Stand-in for AppLovin's SDK entry point (served only as an AAR). There is no ad network to
// mediate here, so starting it has nothing to do.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	public static void initializeSdk(Context context) {}
}
