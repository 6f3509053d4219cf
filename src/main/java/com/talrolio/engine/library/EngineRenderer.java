package com.talrolio.engine.library;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

/**
 * Runs on the GL thread: surface events and each frame go to native code. A frame first lets the
 * activity step time, input and adverts, then draws, then sleeps out the frame budget.
 */
public class EngineRenderer implements GLSurfaceView.Renderer {

	private libActivity activity_;

	public EngineRenderer(libActivity activity)
	{
		activity_ = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		nativeSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		nativeSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		activity_.update();
		nativeDrawFrame();
		activity_.sleepIfFrameCapped();
	}

	/**
	 * Uploads the bitmap to a new texture and returns its name. Must run on the GL thread.
	 */
	public int convertBitmapToGLTexture(Bitmap bitmap)
	{
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return textures[0];
	}

	private static native void nativeSurfaceCreated();

	private static native void nativeSurfaceChanged(int width, int height);

	private static native void nativeDrawFrame();
}
