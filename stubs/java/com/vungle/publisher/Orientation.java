// Stand-in for Vungle's Orientation (no registry serves the SDK in a form this build can use).
package com.vungle.publisher;

public enum Orientation {
	autoRotate
}
