package com.talrolio.engine.library;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's GL view. Touch and key events go to the InputManager, except Back and Menu, which
 * are left to the activity. The chosen system-UI mode is kept and applied again by updateUI,
 * since Android drops it when the bars are touched.
 */
public class EngineGLSurfaceView extends GLSurfaceView {

	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private libActivity activity_;
	private EngineRenderer renderer_;
	private volatile int systemUiFlags_ = View.SYSTEM_UI_FLAG_VISIBLE;

	public EngineGLSurfaceView(Context context, libActivity activity, boolean useGL2)
	{
		super(context);
		activity_ = activity;
		setEGLContextClientVersion(useGL2 ? 2 : 1);
		if(libActivity.canPreserveGLcontext())
		{
			setPreserveEGLContextOnPause(true);
		}
		renderer_ = new EngineRenderer(activity);
		setRenderer(renderer_);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public EngineRenderer GetRenderer()
	{
		return renderer_;
	}

	/**
	 * Called from native code on any thread.
	 */
	public void changeToFullscreenImmersive()
	{
		setSystemUiMode(IMMERSIVE_FLAGS);
	}

	/**
	 * Called from native code on any thread.
	 */
	public void setDimUI(boolean dim)
	{
		setSystemUiMode(dim ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private void setSystemUiMode(int flags)
	{
		systemUiFlags_ = flags;
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUI();
			}
		});
	}

	/**
	 * UI thread only.
	 */
	public void updateUI()
	{
		activity_.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags_);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		libActivity.inputManager_.queueTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			return super.onKeyDown(keyCode, event);
		}
		libActivity.inputManager_.queueKeyEvent(event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			return super.onKeyUp(keyCode, event);
		}
		libActivity.inputManager_.queueKeyEvent(event);
		return true;
	}
}
