/*
 * Runs the game activity under Robolectric and checks how input reaches its particles and how the
 * renderer draws them. start builds the activity and finds its view, and touch, drag, tap, press,
 * select and tilt feed input through the view, the activity, the options menu and the shadow
 * sensor manager. particles, energy, radii and colours snapshot the shared static particle list.
 * await and awaitTick poll until the logic thread has moved on. Every test calls start first,
 * since end tears down the controller that start sets.
 */
package es.s013.SeenGone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Drives SeenGone as Robolectric starts it. The logic runs on its own thread over the static
 * SeenGoneState, so each test ends its activity and waits by polling.
 */
@RunWith(RobolectricTestRunner.class)
public class SeenGoneTest
{
	private ActivityController<SeenGone> controller;
	private SeenGone activity;
	private SeenGoneView view;

	private void start()
	{
		controller = Robolectric.buildActivity(SeenGone.class).setup();
		activity = controller.get();
		view = (SeenGoneView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void end()
	{
		// Takes the activity through pause, stop and destroy in Android's lifecycle order before
		// the next test builds a new one.
		controller.pause().stop().destroy();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 2 ms; if 10 seconds pass with the condition still false, the assert fails
		// the test with "timed out".
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(2);
		}
	}

	/**
	 * Returns once a whole logic tick has run after the call. Each tick first lowers the overlay's
	 * alpha: the second drop comes from a tick begun after the call, and the third shows it ended.
	 */
	private static void awaitTick() throws InterruptedException
	{
		// Raised to 1 first so there is room for three drops, whatever the overlay had faded to.
		SeenGoneState.overlayAlpha = 1.0f;
		for (int i = 0; i < 3; i++)
		{
			// Copied on each pass so the wait compares against the value seen just before it.
			float alpha = SeenGoneState.overlayAlpha;
			await(() -> SeenGoneState.overlayAlpha < alpha);
		}
	}

	/**
	 * Pauses the game and gives a tick already under way time to end.
	 */
	private void pause() throws InterruptedException
	{
		controller.pause();
		Thread.sleep(100);
	}

	private void touch(int action, float x, float y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags the first particle 30 pixels right and lifts the finger once the push shows. */
	private void drag() throws InterruptedException
	{
		// Kept as the object so the wait below sees the logic thread move this particle.
		Particle first = SeenGoneState.particles.get(0);
		float x = first.x;
		touch(MotionEvent.ACTION_DOWN, first.x, first.y);
		touch(MotionEvent.ACTION_MOVE, first.x + 30, first.y);
		// The finger moved 30 px right, so x rising by more than 10 px is taken as the push having
		// landed.
		await(() -> first.x > x + 10);
		touch(MotionEvent.ACTION_UP, first.x, first.y);
	}

	private void tap()
	{
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		touch(MotionEvent.ACTION_UP, 1, 1);
	}

	private void press(int keyCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void select(String title)
	{
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle()))
			{
				assertNotNull(item.getIcon());
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** x, y, speedX, speedY and radius of every particle, read between two ticks. */
	private static float[] particles()
	{
		// Holding the Vector's own monitor also stalls its synchronized methods, so size and
		// contents stay in step while the values are copied.
		synchronized (SeenGoneState.particles)
		{
			float[] values = new float[SeenGoneState.particles.size() * 5];
			int i = 0;
			for (Particle p : SeenGoneState.particles)
			{
				values[i++] = p.x;
				values[i++] = p.y;
				values[i++] = p.speedX;
				values[i++] = p.speedY;
				values[i++] = p.radius;
			}
			return values;
		}
	}

	private static float energy()
	{
		float[] values = particles();
		float sum = 0;
		for (int i = 0; i < values.length; i += 5)
		{
			// A plain sum of squared speeds, with no mass or half factor: speeds (3, 4) and (0, 1)
			// give 25 + 1 = 26.
			sum += values[i + 2] * values[i + 2] + values[i + 3] * values[i + 3];
		}
		return sum;
	}

	private static int[] radii()
	{
		int[] radii = new int[SeenGoneState.particles.size()];
		for (int i = 0; i < radii.length; i++)
		{
			radii[i] = SeenGoneState.particles.get(i).radius;
		}
		return radii;
	}

	private static Set<Integer> colours()
	{
		Set<Integer> colours = new HashSet<Integer>();
		for (Particle p : SeenGoneState.particles)
		{
			colours.add(p.color);
		}
		return colours;
	}

	private static Sensor addOrientationSensor()
	{
		// Each test that tilts adds this sensor before start, so the sensor exists before the
		// activity is built.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(sensor);
		return sensor;
	}

	private void tilt(Sensor sensor, float pitch, float roll)
	{
		// Orientation values are azimuth, pitch and roll in degrees; azimuth stays 0 and the
		// timestamp is fixed at 1.
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 0, pitch, roll })
						.setTimestamp(1).build());
	}

	@Test
	public void startBreaksTheLogoIntoParticles()
	{
		start();
		Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_mobile);

		assertEquals(logo.getWidth(), SeenGoneState.overlayBitmap.getWidth());
		assertEquals(logo.getHeight(), SeenGoneState.overlayBitmap.getHeight());
		int w = SeenGoneState.overlayWidth, h = SeenGoneState.overlayHeight;
		// Scaled to fit, with one side filling the canvas: for a logo twice as tall as wide, a
		// drawn width of 200 needs a height near 400, within the 0.01 ratio slack.
		assertTrue(w <= SeenGoneState.canvasWidth && h <= SeenGoneState.canvasHeight);
		assertTrue(w == SeenGoneState.canvasWidth || h == SeenGoneState.canvasHeight);
		assertEquals((float) logo.getWidth() / logo.getHeight(), (float) w / h, 0.01f);

		Set<Integer> logoColours = new HashSet<Integer>();
		for (int x = 0; x < logo.getWidth(); x++)
		{
			for (int y = 0; y < logo.getHeight(); y++)
			{
				logoColours.add(logo.getPixel(x, y));
			}
		}
		Vector<Particle> particles = SeenGoneState.particles;
		assertTrue(particles.size() > 0 && particles.size() <= 15);
		for (int i = 0; i < particles.size(); i++)
		{
			assertTrue(particles.get(i).radius <= SeenGoneState.maxRadius);
			assertTrue(i == 0 || particles.get(i).radius <= particles.get(i - 1).radius);
			assertTrue(logoColours.contains(particles.get(i).color));
		}
	}

	@Test
	public void dragPushesTheParticlesUnderTheFinger() throws Exception
	{
		start();
		// With no input yet, a whole tick must leave every position, speed and radius exactly as
		// it was.
		float[] still = particles();
		awaitTick();
		assertArrayEquals(still, particles(), 0);

		drag();
		awaitTick();
		float pushed = energy();
		awaitTick();
		awaitTick();
		// Two more ticks must not add energy; the 0.01% margin absorbs float rounding.
		assertTrue(energy() <= pushed * 1.0001f);
	}

	@Test
	public void tiltOfMoreThanOneDegreeMakesTheParticlesDrift() throws Exception
	{
		Sensor orientation = addOrientationSensor();
		start();
		tap();

		// Exactly 1 degree of pitch and roll sits at the threshold, and every speed must still be
		// exactly 0 after a tick.
		tilt(orientation, 1.0f, -1.0f);
		awaitTick();
		float[] values = particles();
		for (int i = 0; i < values.length; i += 5)
		{
			assertEquals(0, values[i + 2], 0);
			assertEquals(0, values[i + 3], 0);
		}

		// A 10 degree roll must give the first particle a negative x speed.
		tilt(orientation, 0, 10);
		Particle first = SeenGoneState.particles.get(0);
		await(() -> first.speedX < 0);

		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		pause();
		// Pausing must unregister every sensor listener, and resuming must register at least one
		// again.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void steadyTiltKeepsTheParticlesOnTheCanvas() throws Exception
	{
		Sensor orientation = addOrientationSensor();
		start();
		tap();
		tilt(orientation, 45, 45);
		// Waits until some particle's centre is within its radius plus 1 of the left or top edge,
		// meaning it has run into a wall.
		await(() -> {
			float[] values = particles();
			for (int i = 0; i < values.length; i += 5)
			{
				if (values[i] <= values[i + 4] + 1 || values[i + 1] <= values[i + 4] + 1)
				{
					return true;
				}
			}
			return false;
		});
		// Ten more ticks must keep every centre inside the canvas, edges included.
		for (int tick = 0; tick < 10; tick++)
		{
			awaitTick();
			float[] values = particles();
			for (int i = 0; i < values.length; i += 5)
			{
				assertTrue(values[i] >= 0 && values[i] <= SeenGoneState.canvasWidth);
				assertTrue(values[i + 1] >= 0 && values[i + 1] <= SeenGoneState.canvasHeight);
			}
		}
	}

	@Test
	public void dpadShrinksAndGrowsEveryParticleOnce() throws Exception
	{
		start();
		tap();
		int[] radii = radii();
		// On a device the first D-pad press leaves touch mode and gives the view focus.
		view.requestFocus();

		// One press shrinks each radius by 2 with a floor of 1, so 5 becomes 3 and 2 becomes 1.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		awaitTick();
		int[] shrunk = radii();
		for (int i = 0; i < radii.length; i++)
		{
			assertEquals(Math.max(1, radii[i] - 2), shrunk[i]);
		}

		// One up press must grow every radius back to its value from before the down press.
		press(KeyEvent.KEYCODE_DPAD_UP);
		awaitTick();
		assertArrayEquals(radii, radii());
	}

	@Test
	public void radiusStaysBetweenOneAndMaxRadius() throws Exception
	{
		start();
		tap();
		// A step of twice maxRadius is more than any radius can take, so every radius must clamp
		// to maxRadius; the negative step below must clamp to 1.
		SeenGoneState.radiusChange = 2 * SeenGoneState.maxRadius;
		awaitTick();
		for (Particle p : SeenGoneState.particles)
		{
			assertEquals(SeenGoneState.maxRadius, p.radius);
		}
		SeenGoneState.radiusChange = -2 * SeenGoneState.maxRadius;
		awaitTick();
		for (Particle p : SeenGoneState.particles)
		{
			assertEquals(1, p.radius);
		}
	}

	@Test
	public void takePictureBreaksThePhotoIntoParticles()
	{
		start();
		select("Take a picture");
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

		Vector<Particle> before = new Vector<Particle>(SeenGoneState.particles);
		// A cancelled result with no data must leave the list equal to the copy taken before.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(before, SeenGoneState.particles);

		int red = Color.rgb(230, 80, 80), cyan = Color.rgb(80, 230, 230);
		// A 40 by 20 photo, red on the left half and cyan on the right.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(red);
		for (int x = 20; x < 40; x++)
		{
			for (int y = 0; y < 20; y++)
			{
				photo.setPixel(x, y, cyan);
			}
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Particles must take only the two photo colours, and the overlay bitmap built from this
		// wide photo must come out taller than wide.
		assertEquals(Set.of(red, cyan), colours());
		assertTrue(SeenGoneState.overlayBitmap.getHeight() > SeenGoneState.overlayBitmap.getWidth());

		// A photo that fits the particle grid is used as it comes, here immutable.
		Bitmap small = Bitmap.createBitmap(new int[] { Color.WHITE, Color.WHITE }, 1, 2, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", small));
		assertEquals(Set.of(Color.WHITE), colours());
	}

	@Test
	public void quitFinishesTheActivity()
	{
		start();
		select("Quit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseHoldsTheParticlesAndResumeMovesThemAgain() throws Exception
	{
		start();
		drag();

		pause();
		float[] held = particles();
		Thread.sleep(100);
		assertArrayEquals(held, particles(), 0);

		controller.resume();
		// The drag left the particles moving, so after resume the snapshot must change.
		await(() -> !Arrays.equals(held, particles()));
	}

	@Test
	public void rendererDrawsTheOverlayThenEachParticle() throws Exception
	{
		start();
		// The mock also implements GL11, which is where the crop-rect calls verified below live.
		GL10 gl = mock(GL10.class, withSettings().extraInterfaces(GL11.class));
		// Paused first so no tick changes the shared state while the renderer is called by hand.
		pause();
		view.mRenderer.onSurfaceCreated(gl, null);
		// The particle texture, then logo_mobile padded from 64 by 96 to 64 by 128.
		verify((GL11) gl).glTexParameteriv(eq(GL10.GL_TEXTURE_2D), eq(GL11Ext.GL_TEXTURE_CROP_RECT_OES),
				aryEq(new int[] { 0, 32, 32, -32 }), eq(0));
		// A crop rect is u, v, width, height; starting at v = 128 with a negative height flips the
		// 64 by 128 image vertically.
		verify((GL11) gl).glTexParameteriv(eq(GL10.GL_TEXTURE_2D), eq(GL11Ext.GL_TEXTURE_CROP_RECT_OES),
				aryEq(new int[] { 0, 128, 64, -128 }), eq(0));
		assertEquals(1.0f, SeenGoneState.overlayAlpha, 0);

		long shown = System.currentTimeMillis();
		controller.resume();
		Thread.sleep(1000);
		pause();
		float alpha = SeenGoneState.overlayAlpha;
		// The overlay fades by 0.004 a second.
		assertTrue(alpha < 1.0f && alpha >= 1.0f - 0.004f * (System.currentTimeMillis() - shown) / 1000);
		view.mRenderer.onDrawFrame(gl);

		InOrder frame = inOrder(gl);
		// The overlay is drawn first at the current alpha, placed and scaled to its drawn size.
		frame.verify(gl).glColor4f(1.0f, 1.0f, 1.0f, alpha);
		frame.verify(gl).glTranslatef(SeenGoneState.overlayX, SeenGoneState.overlayY, 0.0f);
		frame.verify(gl).glScalef(SeenGoneState.overlayWidth, SeenGoneState.overlayHeight, 1.0f);
		for (Particle p : SeenGoneState.particles)
		{
			// Then each particle follows in list order at 1 - alpha, so particles show more as the
			// overlay fades; a radius 6 particle is scaled to 12 by 12.
			frame.verify(gl).glColor4f(p.colorR, p.colorG, p.colorB, 1.0f - alpha);
			frame.verify(gl).glTranslatef(p.x, p.y, 0);
			frame.verify(gl).glScalef(p.radius * 2, p.radius * 2, 1.0f);
		}
		controller.resume();
	}
}
