// Stand-in for Amazon mobile ads' AdProperties: a blank ad has none.
package com.amazon.device.ads;

public class AdProperties {

	AdProperties() {}
}
