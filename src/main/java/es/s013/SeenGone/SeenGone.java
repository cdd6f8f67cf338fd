/*
 * Activity that locks portrait orientation, sizes the shared SeenGoneState and a SeenGoneLogic to
 * the display, loads a start bitmap into both and shows a SeenGoneView. Touches passed to
 * sendMotionEvent move the logic cursor, start and stop its movement and also move the view's
 * cursor. Orientation readings tilt the logic only while the activity is resumed. Pause and resume
 * are forwarded to the view and the logic, and a camera thumbnail can replace the logic's bitmap.
 */
package es.s013.SeenGone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

public class SeenGone extends Activity
{
	private static final String tag = "SeenGone";
	private SeenGoneLogic mLogic;
	private SeenGoneView mView;
	private SensorManager mSensorManager;
	private int mWidth, mHeight;
	/**
	 * Last touch position, recorded on down and move events.
	 */
	private float mMotionX, mMotionY;

	private SeenGoneState mState;

	private static final int MENU_QUIT = 2;
	private static final int MENU_TAKE_PICTURE = 3;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Fijamos el tamanho de la pantalla
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();

		Context context = getApplicationContext();
		Resources res = context.getResources();

		// Derived values are updated only after both canvas dimensions are set, so they match this
		// display.
		SeenGoneState.init();
		SeenGoneState.canvasWidth = width;
		SeenGoneState.canvasHeight = height;
		SeenGoneState.updateDerivedValues();

		mLogic = new SeenGoneLogic();
		mLogic.setCanvasSize(width, height);
		Bitmap startBitmap = BitmapFactory.decodeResource(res,
				R.drawable.logo_mobile);

		// Fijamos el overlay
		SeenGoneState.setOverlayBitmap(startBitmap);

		// The logic gets the same bitmap as the overlay and is started before the view exists.
		mLogic.useBitmap(startBitmap);
		mLogic.doStart();

		mView = new SeenGoneView(context, this);

		this.setContentView(mView);
		mView.setFocusableInTouchMode(true);

		// Registrar los eventos del sensor (movimiento)
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Registered in onResume and removed in onPause.
	 */
	private SensorEventListener mSensorListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			switch (event.sensor.getType())
			{
			case Sensor.TYPE_ORIENTATION:
				// read the new values.
				float x = event.values[1];
				float y = event.values[2];
				float sensitivity = 1.0f;
				if ((Math.abs(x) > sensitivity) || (Math.abs(y) > sensitivity))
				{
					mLogic.setOrientation(x, y);
				}
				break;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	/**
	 * Forwards a touch event to the logic and the view.
	 */
	public void sendMotionEvent(MotionEvent event)
	{
		int action = event.getAction();
		float fx = event.getX();
		float fy = event.getY();

		// On a down event the cursor is placed before movement starts, so movement begins at the
		// touched point. An up event only stops movement.
		if (action == MotionEvent.ACTION_DOWN)
		{
			mMotionX = fx;
			mMotionY = fy;

			mLogic.setCursorPosition((int) fx, (int) fy);
			mLogic.startMovement();
		} else if (action == MotionEvent.ACTION_MOVE)
		{
			mLogic.setCursorPosition((int) fx, (int) fy);

			mMotionX = fx;
			mMotionY = fy;
		} else if (action == MotionEvent.ACTION_UP)
		{
			mLogic.stopMovement();
		}

		// The view cursor follows every action, including up and any other action.
		mView.setCursorPosition(fx, fy);
	}

	protected void onPause()
	{
		super.onPause();

		// pause the simulation
		mView.onPause();

		mLogic.doPause();
		// Unregistering stops sensor delivery while the activity is paused.
		mSensorManager.unregisterListener(mSensorListener);
	}

	protected void onResume()
	{
		super.onResume();
		// resume the simulation
		mView.onResume();

		mLogic.doUnpause();

		// SENSOR_DELAY_FASTEST asks for readings as often as the hardware allows.
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// TODO Store state

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu.NONE is 0, so the items get orders 0 and 1 and "Take a picture" comes first.
		int base = Menu.NONE;

		menu.add(Menu.NONE, MENU_TAKE_PICTURE, base++, "Take a picture")
				.setIcon(R.drawable.ic_menu_camera);
		menu.add(Menu.NONE, MENU_QUIT, base++, "Quit").setIcon(
				R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case MENU_QUIT:
			// Acabar la aplicacion
			this.finish();
			handled = true;
			break;

		case MENU_TAKE_PICTURE:
			// Cargar nueva imagen desde la camara
			takePicture();

			handled = true;
			break;
		}
		// Returning false for unknown items leaves them to the default handling.
		return handled;
	}

	public void onScreenResize(int w, int h)
	{
		// Only the logic is resized here; SeenGoneState keeps the size set in onCreate.
		mLogic.setCanvasSize(w, h);
	}

	protected void takePicture()
	{
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The menu id doubles as the request code that onActivityResult matches.
		startActivityForResult(i, MENU_TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// See which child activity is calling us back.
		switch (requestCode)
		{
		case MENU_TAKE_PICTURE:
			if (resultCode == RESULT_OK)
			{
				// The camera returns a thumbnail bitmap in the extras
				Bundle extras = data.getExtras();
				// The camera puts a small bitmap under the "data" extra. It replaces the logic's
				// bitmap but not the overlay set in onCreate.
				Bitmap image = (Bitmap) extras.get("data");

				mLogic.useBitmap(image);
			}

			break;
		default:
			break;
		}
	}

}
