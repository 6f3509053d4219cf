package com.talrolio.engine.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Touch and key events (UI thread) and accelerometer readings are copied into a queue where they
 * arrive; poll() (render thread, once a frame) hands them to native in order.
 */
public class InputManager {

	private static final String TAG = "inputManager";

	private static final int EVENT_TOUCH = 0;
	private static final int EVENT_KEY = 1;
	private static final int EVENT_ACCELEROMETER = 2;

	private static final class QueuedEvent
	{
		final int type_;
		final int code_;		// touch action or key code
		final int pointerId_;
		final boolean down_;	// key went down
		final float x_;
		final float y_;
		final float z_;

		QueuedEvent(int type, int code, int pointerId, boolean down, float x, float y, float z)
		{
			type_ = type;
			code_ = code;
			pointerId_ = pointerId;
			down_ = down;
			x_ = x;
			y_ = y;
			z_ = z;
		}
	}

	private final ConcurrentLinkedQueue<QueuedEvent> queue_ = new ConcurrentLinkedQueue<QueuedEvent>();
	private Context context_;
	private SensorManager sensorManager_ = null;
	private Sensor accelerometer_ = null;

	private final SensorEventListener sensorListener_ = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			queue_.add(new QueuedEvent(EVENT_ACCELEROMETER, 0, 0, false, event.values[0], event.values[1], event.values[2]));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public InputManager(Context context, libActivity activity)
	{
		context_ = context;
	}

	public void setup()
	{
		sensorManager_ = (SensorManager) context_.getSystemService(Context.SENSOR_SERVICE);
		accelerometer_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Log.i(TAG, "accelerometer " + accelerometer_);
	}

	public void resume()
	{
		sensorManager_.registerListener(sensorListener_, accelerometer_, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause()
	{
		sensorManager_.unregisterListener(sensorListener_);
	}

	public void close()
	{
		pause();
		queue_.clear();
	}

	public void queueTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		for(int i = 0; i < event.getPointerCount(); i++)
		{
			// POINTER_DOWN/UP belong to the pointer at the action index; the others only move.
			int pointerAction = action;
			if((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
					&& i != event.getActionIndex())
			{
				pointerAction = MotionEvent.ACTION_MOVE;
			}
			queue_.add(new QueuedEvent(EVENT_TOUCH, pointerAction, event.getPointerId(i), false, event.getX(i), event.getY(i), 0));
		}
	}

	public void queueKeyEvent(KeyEvent event)
	{
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		queue_.add(new QueuedEvent(EVENT_KEY, event.getKeyCode(), 0, down, 0, 0, 0));
	}

	public void poll()
	{
		QueuedEvent event;
		while((event = queue_.poll()) != null)
		{
			switch(event.type_)
			{
			case EVENT_TOUCH:
				nativeTouch(event.code_, event.pointerId_, event.x_, event.y_);
				break;
			case EVENT_KEY:
				nativeKey(event.code_, event.down_);
				break;
			case EVENT_ACCELEROMETER:
				nativeAccelerometer(event.x_, event.y_, event.z_);
				break;
			}
		}
	}

	/**
	 * Sony Ericsson's Xperia Play: models R800i/R800a/R800at/R800x, the Japanese SO-01D, and the
	 * "zeus" (GSM) / "zeusc" (CDMA) devices.
	 */
	public static boolean isXperia()
	{
		String model = Build.MODEL;
		return model.startsWith("R800") || model.equals("SO-01D") || model.equals("zeus")
				|| Build.DEVICE.startsWith("zeus");
	}

	/**
	 * Circle confirms and cross cancels on Japanese-region Xperia Plays: the docomo SO-01D model.
	 */
	public static boolean xperiaAreXOkeysSwapped()
	{
		return isXperia() && Build.MODEL.equals("SO-01D");
	}

	static native void nativeTouch(int action, int pointerId, float x, float y);

	static native void nativeKey(int keyCode, boolean down);

	static native void nativeAccelerometer(float x, float y, float z);
}
