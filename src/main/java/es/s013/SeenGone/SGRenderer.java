/*
 * Keeps a clear colour that setColor replaces and fills every frame with it at full alpha. On each
 * surface resize it sets the viewport and passes the new size to the parent view.
 */
package es.s013.SeenGone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * Clears each frame to the colour the parent view's last touch gave.
 */
class SGRenderer implements GLSurfaceView.Renderer
{
	private float mRed, mGreen, mBlue;

	private SGView mParentView;

	public void setParentView(SGView parentView)
	{
		mParentView = parentView;
	}

	public void setColor(float r, float g, float b)
	{
		mRed = r;
		mGreen = g;
		mBlue = b;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		gl.glViewport(0, 0, w, h);
		// setParentView must have been called first, or this call has no view to reach.
		mParentView.setDimensions(w, h);
	}

	public void onDrawFrame(GL10 gl)
	{
		gl.glClearColor(mRed, mGreen, mBlue, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
