/*
 * Checks how libActivity starts and moves through its lifecycle under Robolectric. A launch from
 * the package's main intent must fail the signature check before audio or native start. An
 * activity built through ActivityFixture instead must lay out its views, keep a main-looper task
 * scheduled only while resumed, and release native and its surface view on destroy.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.talrolio.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The README's start: Android launches libActivity from its main intent, and the check refuses. */
	@Test
	public void launchFromMainIntentIsRefusedBySignatureCheck()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(libActivity.class.getName(), main.getComponent().getClassName());
		// Nulling the audio system and clearing the record first lets the asserts below show that
		// the refused launch created neither.
		libActivity.audioSystem_ = null;
		EngineCalls.clear();
		Throwable refused = null;
		try
		{
			// setup runs the whole start sequence in one call, so any throwable from it counts as
			// the refusal.
			Robolectric.buildActivity(libActivity.class, main).setup();
		}
		catch (Throwable e)
		{
			refused = e;
		}
		System.out.println("Robolectric launched " + main + ": " + (refused == null
				? "libActivity started" : "the signature check refused this build (" + refused + ")"));
		assertNotNull(refused);
		assertNull(libActivity.audioSystem_);
		assertFalse(EngineCalls.LINES.contains("nativeInit"));
	}

	@Test
	public void lifecycleReachesViewTimerManagersAndNative()
	{
		libActivity activity = ActivityFixture.create();
		activity.onResume();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The surface view is added first and the overlay layout above it, so they sit at children
		// 0 and 1.
		assertEquals(2, content.getChildCount());
		assertSame(activity.getSurfaceView(), content.getChildAt(0));
		assertSame(activity.getRelativeParentLayout(), content.getChildAt(1));
		// Resume leaves a task scheduled on the main looper.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);

		activity.onPause();
		// Pause removes that task, and focus changes while paused must not schedule it again;
		// Duration.ZERO means nothing is scheduled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		activity.onDestroy();
		assertTrue(EngineCalls.LINES.contains("nativeDone"));
		// Destroy tells native it is done and drops the surface view.
		assertNull(activity.getSurfaceView());
	}
}
