package com.talrolio.engine.library;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Robolectric's ShadowVisualizer leaves the static getCaptureSizeRange() to the instrumented native,
 * which answers null; a device answers its capture sizes (Android's are 128 to 1024 bytes).
 */
@Implements(Visualizer.class)
public class ShadowVisualizerCaptureRange extends ShadowVisualizer {

	@Implementation
	protected static int[] getCaptureSizeRange()
	{
		return new int[] {128, 1024};
	}
}
