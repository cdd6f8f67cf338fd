/*
 * Touches an SGView inside a Robolectric activity, then calls its renderer with a mock GL. It
 * checks that the touch became the clear colour and that a resize reached the view's stored width
 * and height.
 */
package es.s013.SeenGone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.MotionEvent;

@RunWith(RobolectricTestRunner.class)
public class SGViewTest
{
	@Test
	public void touchSetsTheClearColourAndSurfaceSizeReachesTheView() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SGView view = new SGView(activity);
		view.layout(0, 0, 200, 400);

		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
		// The GL thread runs its queue in order, so once this runs the touch's event has too.
		CountDownLatch ran = new CountDownLatch(1);
		view.queueEvent(ran::countDown);
		assertTrue(ran.await(10, TimeUnit.SECONDS));

		GL10 gl = mock(GL10.class);
		// Called on the test thread with a mock, so no real surface is needed to see the colour.
		view.mRenderer.onDrawFrame(gl);
		// Red and green match x over width and y over height: 50 / 200 = 0.25 and 300 / 400 =
		// 0.75.
		verify(gl).glClearColor(0.25f, 0.75f, 1.0f, 1.0f);

		view.mRenderer.onSurfaceChanged(gl, 120, 80);
		verify(gl).glViewport(0, 0, 120, 80);
		assertEquals(120, view.mWidth);
		assertEquals(80, view.mHeight);
	}
}
