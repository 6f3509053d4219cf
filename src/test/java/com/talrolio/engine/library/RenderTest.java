/*
 * Drives libActivity's render path under Robolectric, with the native engine replaced by
 * EngineCalls, which records each native call as a line of text. Each test starts from resumed(),
 * then calls a static libActivity entry point or the surface view's renderer and checks the
 * recorded lines, GL texture names, dialog results or decor-view flags. Touch input and alert
 * choices do not reach native at once but wait for the render thread, so the assertions on them
 * come after onDrawFrame runs or after that thread is released.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.talrolio.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

	private static libActivity resumed()
	{
		// Clearing the record after onResume keeps the calls that resume itself makes out of each
		// test's assertions.
		libActivity activity = ActivityFixture.create();
		activity.onResume();
		EngineCalls.clear();
		return activity;
	}

	private static byte[] png()
	{
		// A 3 by 2 image, so every decoder must report width 3 and height 2, as the texture tests
		// assert.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void frameStepsTimeInputNativeCapAndQuit()
	{
		libActivity activity = resumed();
		EngineRenderer renderer = activity.getSurfaceView().GetRenderer();
		// Moving the last frame time back by 100 ms makes this frame's time step at least 0.1 s,
		// which is checked on timePassed_ below.
		ReflectionHelpers.setField(activity, "lastTimeCount_", System.currentTimeMillis() - 100);
		activity.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// The touch is queued, not sent: native sees it only when the next frame runs.
		assertTrue(EngineCalls.LINES.isEmpty());
		libActivity.setFrameRateLock(20);
		long start = System.currentTimeMillis();
		renderer.onDrawFrame(null);
		// With the lock set, onDrawFrame waits before it returns, so the frame lasts at least 40
		// ms.
		assertTrue(System.currentTimeMillis() - start >= 40);
		assertTrue(activity.timePassed_ >= 0.1f);
		// Queued input is handed to native before the frame is drawn, so the touch line comes
		// first.
		assertEquals(2, EngineCalls.LINES.size());
		assertTrue(EngineCalls.LINES.get(0).startsWith("nativeTouch "));
		assertEquals("nativeDrawFrame", EngineCalls.LINES.get(1));

		assertFalse(activity.isFinishing());
		libActivity.exitGame();
		// exitGame only asks to quit, and the quit takes effect on the next frame, which finishes
		// the activity.
		renderer.onDrawFrame(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadedTextureBecomesGLTexture()
	{
		resumed();
		int[] before = new int[1];
		GLES20.glGenTextures(1, before, 0);
		int[] sizes = new int[2];
		// The texture created must get the GL name right after the one just generated, and sizes
		// is filled with the PNG's width and height.
		assertEquals(before[0] + 1, libActivity.convertLoadedTextureToGLTexture(0, png(), sizes));
		assertArrayEquals(new int[] {3, 2}, sizes);
	}

	@Test
	public void pixelsAndStringTexturesReachNative()
	{
		resumed();
		// opaque: 3 (legacy graphics, the only mode on Arm, decodes every PNG as opaque, so 4 is not seen here)
		assertTrue(libActivity.convertLoadedTextureToPixels(png()));
		assertTrue(libActivity.createTextureFromString("Hello", "bold", 24));
		assertEquals("nativeTextureData 6 3 2 3", EngineCalls.LINES.get(0));
		String[] s = EngineCalls.LINES.get(1).split(" ");
		assertEquals("nativeTextureFromStringCallback", s[0]);
		int w = Integer.parseInt(s[2]), h = Integer.parseInt(s[3]), bw = Integer.parseInt(s[4]), bh = Integer.parseInt(s[5]);
		// The text's width and height must fit inside the buffer, which is at least 8 on each
		// side.
		assertTrue(w <= bw && h <= bh && bw >= 8 && bh >= 8);
		// A power of two has one bit set, so x & (x - 1) is 0; for 64 that is 64 & 63 = 0.
		assertEquals(0, bw & (bw - 1));
		assertEquals(0, bh & (bh - 1));
		// The byte count is four bytes for each pixel of the whole buffer: a 64 by 16 buffer gives
		// 4096.
		assertEquals(bw * bh * 4, Integer.parseInt(s[1]));
	}

	@Test
	public void alertChoiceReachesNativeOnGLThread() throws Exception
	{
		libActivity activity = resumed();
		libActivity.launchAlertWithThreeOptions("Title", "Body", "No", "Maybe", "Yes");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The button order sets the option numbers: negative is 0, neutral is 1 and positive is 2.
		int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
		for (int i = 0; i < 3; i++)
		{
			// holds the GL thread: the choice must wait for it, not run on the main thread
			CountDownLatch gate = new CountDownLatch(1);
			activity.runOnRenderThread(() -> { try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
			dialog.getButton(buttons[i]).performClick();
			// Running the main looper's pending work shows that the click alone does not call
			// native while the render thread is held.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(EngineCalls.LINES.contains("nativeHandleAlertOption " + i));
			gate.countDown();
			// Polls up to 200 times at 10 ms each, about 2 s, for the released render thread to
			// deliver the choice.
			for (int t = 0; t < 200 && !EngineCalls.LINES.contains("nativeHandleAlertOption " + i); t++)
			{
				Thread.sleep(10);
			}
			assertEquals("nativeHandleAlertOption " + i, EngineCalls.LINES.get(EngineCalls.LINES.size() - 1));
		}
	}

	@Test
	public void systemUiModesSetAndReapplied()
	{
		libActivity activity = resumed();
		View decor = activity.getWindow().getDecorView();
		libActivity.systemChangeToFullscreenImmersive();
		int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
		decor.setSystemUiVisibility(0);
		// updateUI puts back the last chosen mode after something else has reset the flags.
		activity.getSurfaceView().updateUI();
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

		libActivity.systemUILowProfile(true);
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		activity.getSurfaceView().updateUI();
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
		libActivity.systemUILowProfile(false);
		// Turning low profile off leaves no flag set at all.
		assertEquals(0, decor.getSystemUiVisibility());
	}
}
