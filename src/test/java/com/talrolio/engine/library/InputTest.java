/*
 * Checks that touch, key, accelerometer and orientation input reach the native side only through
 * the queues the activity drains. Events dispatched to the surface view leave no native line until
 * activity.update() runs, and orientation degrees wait for the render thread. The touch helper
 * builds multi-pointer MotionEvents whose pointer ids equal their index. Expected lines print the
 * action code, the pointer id and the coordinates. A further check covers which device models
 * isXperia accepts and which of those xperiaAreXOkeysSwapped marks.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import com.talrolio.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	// pointers as (x, y) pairs; pointer i has id i
	private static MotionEvent touch(int action, float... xy)
	{
		// An odd number of values drops the last one, because count rounds down.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i < count; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, meta and button state are 0, x and y precision are 1,
		// and device id, edge flags, source and flags are 0. Only the action and the pointers
		// matter here.
		return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAndKeysReachNativeInOrderOnPoll()
	{
		libActivity activity = ActivityFixture.create();
		activity.onResume();
		EngineGLSurfaceView view = activity.getSurfaceView();
		// The lines recorded during setup are cleared, so only the dispatched input is compared.
		EngineCalls.clear();
		// Pointer index 1 shifted into the action's index bits (1 << 8 = 256) marks the second
		// pointer as the one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// Nothing reaches native at dispatch time; the events wait in a queue.
		assertTrue(EngineCalls.LINES.isEmpty());

		// Worked: POINTER_DOWN becomes code 5 for pointer 1 and MOVE (2) for pointer 0. POINTER_UP
		// becomes 6 and 2 in the same way. Plain DOWN and UP are 0 and 1, and key code 96 is
		// BUTTON_A, with true for down.
		activity.update();
		assertEquals(Arrays.asList(
				"nativeTouch 0 0 10 20",
				"nativeTouch 2 0 10 20", "nativeTouch 5 1 30 40",
				"nativeTouch 2 0 11 21", "nativeTouch 2 1 31 41",
				"nativeTouch 2 0 11 21", "nativeTouch 6 1 31 41",
				"nativeTouch 1 0 11 21",
				"nativeKey 96 true", "nativeKey 96 false"), EngineCalls.LINES);
	}

	@Test
	public void accelerometerReachesNativeOnlyWhileResumed()
	{
		libActivity activity = ActivityFixture.create();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Setup runs again now that the shadow sensor manager lists an accelerometer.
		libActivity.inputManager_.setup();
		SensorEvent reading = SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0.5f, -9.5f, 2}).build();

		activity.onResume();
		EngineCalls.clear();
		shadowOf(sensors).sendSensorEventToListeners(reading);
		// The reading sent after onPause must be dropped, so exactly one line appears after
		// update.
		activity.onPause();
		shadowOf(sensors).sendSensorEventToListeners(reading);
		activity.update();
		assertEquals(Arrays.asList("nativeAccelerometer 0.5 -9.5 2"), EngineCalls.LINES);
	}

	@Test
	public void xperiaPlayAnswers()
	{
		ActivityFixture.create();
		// The model is a static build value, so each case overwrites it before asking.
		ShadowBuild.setModel("SO-01D");
		assertTrue(libActivity.isXperia());
		assertTrue(libActivity.xperiaAreXOkeysSwapped());
		ShadowBuild.setModel("R800i");
		assertTrue(libActivity.isXperia());
		assertFalse(libActivity.xperiaAreXOkeysSwapped());
		ShadowBuild.setModel("Pixel 5");
		ShadowBuild.setDevice("redfin");
		assertFalse(libActivity.isXperia());
		assertFalse(libActivity.xperiaAreXOkeysSwapped());
	}

	@Test
	public void newOrientationDegreesReachNativeOnTheRenderThreadOnce() throws Exception
	{
		libActivity activity = ActivityFixture.create();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// native sets it up again: the replaced listener hears no more
		activity.setupOrientationCheck();
		activity.setupOrientationCheck();
		activity.onResume();
		// holds the render thread: the degrees must wait for it, not reach native on this thread
		CountDownLatch gate = new CountDownLatch(1);
		activity.runOnRenderThread(() -> { try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
		// -g on the y axis: the device is upside down, at 180 degrees
		SensorEvent upsideDown = SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -9.8f, 0}).build();
		shadowOf(sensors).sendSensorEventToListeners(upsideDown);
		// Two identical readings must produce a single line.
		shadowOf(sensors).sendSensorEventToListeners(upsideDown);
		// The render thread is still held by the gate, so it cannot have passed the degrees on
		// yet.
		assertFalse(EngineCalls.LINES.contains("nativeSetOrientationDegrees 180"));
		gate.countDown();
		// lines() queues its own task behind the released one, so this check runs after the
		// degrees were delivered.
		assertEquals(Arrays.asList("nativeSetOrientationDegrees 180"), OnlineGoogleTest.lines("nativeSetOrientationDegrees"));
		// ORIENTATION_UNKNOWN must add no further line.
		activity.orientationListener_.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(Arrays.asList("nativeSetOrientationDegrees 180"), OnlineGoogleTest.lines("nativeSetOrientationDegrees"));
	}
}
