/*
 * An OpenGL surface view that builds its SGRenderer, links the renderer back to this view and
 * turns each touch into a renderer colour update.
 */
package es.s013.SeenGone;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class SGView extends GLSurfaceView
{
	SGRenderer mRenderer;

	protected int mWidth, mHeight;

	public SGView(Context context)
	{
		super(context);
		mRenderer = new SGRenderer();

		this.setRenderer(mRenderer);

		mRenderer.setParentView(this);
	}

	public void setDimensions(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public boolean onTouchEvent(final MotionEvent event)
	{
		// Coordinates are copied now because the runnable runs later on the GL thread.
		final float x = event.getX();
		final float y = event.getY();
		// Ejecutar en el hilo GL
		queueEvent(new Runnable()
		{
			public void run()
			{
				// Position becomes fractions of the view size, with a fixed third value of 1. For
				// example, x 240 on a 480-wide view gives 0.5.
				mRenderer.setColor(x / getWidth(), y / getHeight(), 1.0f);
			}
		});
		return true;
	}
}
