// Stand-in for Amazon mobile ads' AdTargetingOptions: the game sets no targeting.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
