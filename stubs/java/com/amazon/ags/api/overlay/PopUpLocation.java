// Stand-in for Amazon GameCircle's com.amazon.ags.api.overlay.PopUpLocation.
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    TOP_CENTER, BOTTOM_CENTER
}
